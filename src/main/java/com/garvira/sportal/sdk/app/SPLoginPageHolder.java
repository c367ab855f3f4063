package com.garvira.sportal.sdk.app;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garvira.comm.app.SPResourseKit;
import com.garvira.sportal.sdk.auth.SPAuthModel;

/**
 * Base of the login pages. A page is shown while the model's stage equals its index().
 */
public abstract class SPLoginPageHolder implements View.OnClickListener
{
	protected Activity		mActivity;
	protected SPAuthModel	mAuthModel;
	protected View			mRootView;
	/** filled from a 360ID generate_token result */
	protected EditText		mSecIDUnameText;
	protected EditText		mSecIDTokenText;
	/** the page's submit button */
	protected Button		mSubmitBtn;

	public abstract int index();

	protected abstract String layoutResName(Context ctx);

	protected abstract void onInflatedView();

	public abstract void setPageActived(boolean actived);

	/** Inflates the page's layout for the activity and the model. */
	public void attach(Activity activity, SPAuthModel model)
	{
		mActivity = activity;
		mAuthModel = model;
		mRootView = SPResourseKit.inflateByName(activity, layoutResName(activity));
		onInflatedView();
	}

	public View rootView()
	{
		return mRootView;
	}

	protected View findSubView(String idName)
	{
		return SPResourseKit.findViewByName(mRootView, idName);
	}

	/** Puts a 360ID token result into the page's SecID fields. */
	public void setSecIDToken(String username, String token)
	{
		if (mSecIDUnameText != null && username != null && username.length() > 0)
			mSecIDUnameText.setText(username);
		if (mSecIDTokenText != null && token != null)
			mSecIDTokenText.setText(token);
	}

	@Override
	public void onClick(View v)
	{
	}
}
