/*
 * Builds the gesture screen and drives it as a small state machine over four steps: verify, draw
 * the old gesture, draw a new one, and repeat the new one. In verify mode, popup shows the screen
 * over an activity as a PopupWindow or a full-screen dialog, locks orientation and starts
 * fingerprint auth. Success from the gesture widget or the fingerprint callback goes through
 * onVerified, which dismisses the screen and notifies the listener. In setup mode popup does
 * nothing, so the view is reached through rootView. The static _popupInstance tracks the shown
 * verify holder, so clearPopup and replacePopup can reach it.
 */
package com.garvira.sportal.sdk.gesture;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.garvira.PLog;
import com.garvira.comm.app.SPResourseKit;
import com.garvira.comm.utils.SPFingerprintCallback;
import com.garvira.comm.utils.SPFingerprintUtil;
import com.garvira.comm.utils.SPViewUtil;
import com.garvira.comm.view.SPPopup;

public class SPGestureHolder implements 
	SPGestureWidget.GPCallback,
	SPFingerprintCallback,
	View.OnClickListener{
	
	/**
	 * Verify is used in verify mode with a saved gesture. Old is the setup-mode check before
	 * replacing it. The two new steps set a gesture and confirm it.
	 */
	private static final int STEP_INPUT_VERIFY 		= 0;
	private static final int STEP_INPUT_OLD 		= 1;
	private static final int STEP_INPUT_NEW_FIRST 	= 2;
	private static final int STEP_INPUT_NEW_SECOND 	= 3;

	private View mRootView;
	private View mBackView;
	private TextView mHintText;
	private SPGestureWidget mGPWidget;
	private View mFPIcon, mFPConfigBtn;
	private Toast mToast;
	/**
	 * The first drawing, kept until the repeat is compared against it.
	 */
	private String mFirstPassw;
	private int mStep;
	private boolean mIsVerify;
	private OnGestureListener mListener;
	private Activity mActivity;
	// -2 marks that no orientation was saved
	private int mOrientation = -2;
	private PopupWindow mPopup = null;
	private AlertDialog mDialog = null;
	/**
	 * Failed verify attempts, raised by onVerified(false).
	 */
	private int mFailTimes;
	
	/**
	 * The verify-mode holder on screen, or null; set in popup and cleared in dismissPopup.
	 */
	private static SPGestureHolder _popupInstance = null;
	
	public static SPGestureHolder build(Context context, boolean verify, OnGestureListener listener) {

		return new SPGestureHolder(context, verify, listener);
	}
	
	public static void clearPopup() {
		if (_popupInstance != null) {
			_popupInstance.dismissPopup();
		}
	}
	
	public static void replacePopup(Activity activity, boolean verify, OnGestureListener listener) {
		
		// A new verify popup appears if one is already showing or verify is asked; popup itself
		// dismisses the old one first.
		if (_popupInstance != null || verify) {
			build(activity, true, listener).popup(activity);
		}
	}
	
	/**
	 * Any Throwable from the fingerprint helpers, including a missing class, becomes false or a
	 * no-op in these wrappers.
	 */
	private static boolean fpIsAvailable(Context context) {
		
		try {
			return SPFingerprintUtil.isAvailable(context);
		}
		catch (Throwable ex){
			return false;
		}
	}
	
	private static boolean fpIsHardwareDetected(Context context) {
		
		try {
			return SPFingerprintUtil.isHardwareDetected(context);
		}
		catch (Throwable ex){
			return false;
		}
	}
	
	private static void fpAuthenticate(Context context, SPFingerprintCallback callback) {
		try {
			SPFingerprintUtil.authenticate(context, callback);
		}catch(Throwable e){}
	}
	
	private static void fpRequestPermission(Activity activity) {
		try {
			SPFingerprintUtil.requestPermission(activity);
		}catch(Throwable e){}
	}
	
	private static void fpCancel() {
		try {
			SPFingerprintUtil.cancel();
		}catch(Throwable e){}
	}
	
	private SPGestureHolder(Context context, boolean verify, OnGestureListener listener) {
		
		mListener = listener;
		mIsVerify = verify;
		// Without a saved gesture, both modes begin by setting a new one.
		mStep = SPGestureData.hasPassword(context) ? (mIsVerify ? STEP_INPUT_VERIFY : STEP_INPUT_OLD) : STEP_INPUT_NEW_FIRST;
		mFirstPassw = "";
		mFailTimes = 0;
		
		mRootView = SPResourseKit.inflateByName(context, "sportal_gesture");
		mFPIcon = SPResourseKit.findViewByName(mRootView, "sportal_fp_icon");
		mFPConfigBtn = SPResourseKit.findViewByName(mRootView, "sportal_fp_config");
		View titlebar = SPResourseKit.findViewByName(mRootView, "sportal_guesture_title_bar");

		if (!mIsVerify) {
			titlebar.setVisibility(View.VISIBLE);
			mBackView = SPResourseKit.findViewByName(titlebar, "sportal_guesture_btn_back");
			mBackView.setOnClickListener(this);
			mFPIcon.setVisibility(View.GONE);
			mFPConfigBtn.setVisibility(View.GONE);

			View box = SPResourseKit.findViewByName(mRootView, "sportal_guesture_box");
			if (SPViewUtil.isLandscape(context)) {
				box.setPadding(4, 4, 4, 4);
			}
			else {
				Point ssize = SPViewUtil.screenSize(context);
				// Centres a square gesture area in portrait. E.g. a 1920x1080 screen, a 72 px
				// status bar and 96 dp = 288 px give (1920-1080-72-288)/2 = 240 px top and bottom.
				int padding = (ssize.y - ssize.x - SPViewUtil.getStatusBarHeight(context) - (int) SPViewUtil.dp2px(context, 96)) / 2;
				box.setPadding(0, padding, 0, padding);
			}
		}
		else {
			titlebar.setVisibility(View.GONE);
			if (!SPGestureData.hasPassword(context)) {
				mFPIcon.setVisibility(View.GONE);
				mFPConfigBtn.setVisibility(View.GONE);
			}
			else if (fpIsAvailable(context)) {
				mFPIcon.setVisibility(View.VISIBLE);
				mFPConfigBtn.setVisibility(View.GONE);
			}
			else {
				mFPIcon.setVisibility(View.GONE);
				if (fpIsHardwareDetected(context)) {
					mFPConfigBtn.setVisibility(View.VISIBLE);
					mFPConfigBtn.setOnClickListener(this);
				}
				else {
					mFPConfigBtn.setVisibility(View.GONE);
				}
			}
		}
		mToast = null;
		
		mGPWidget = new SPGestureWidget(context, this);
		ViewGroup container = (ViewGroup) SPResourseKit.findViewByName(mRootView, "sportal_guesture_container");
		mGPWidget.setParentViewGroup(container);
		
		mHintText = (TextView) SPResourseKit.findViewByName(mRootView, "sportal_guesture_hint");
		updateHintText();
	}
	
	public View rootView() {
		return mRootView;
	}
	
	@SuppressLint("InlinedApi")
	public void popup(Activity activity){
		
		// Only verify mode shows anything.
		if (mIsVerify) {
			clearPopup();
			_popupInstance = this;
			mActivity = activity;
			// Saved so dismissPopup can restore it.
			mOrientation = mActivity.getRequestedOrientation();

			// Before API 18 there is no SCREEN_ORIENTATION_LOCKED, so the current landscape or
			// portrait value is fixed instead.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				int o = SPViewUtil.isLandscape(mActivity) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				mActivity.setRequestedOrientation(o);
			}
			else {
				mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
			}
	
			Window window = mActivity.getWindow();
			
			int padding = 0;
			final Point ssize = SPViewUtil.screenSize(mActivity);
			final Rect statusRect = new Rect(0, 0, 0, 0);
			// Without FLAG_FULLSCREEN, the top of the visible frame gives the status bar height;
			// otherwise it stays 0.
			if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
				window.getDecorView().getWindowVisibleDisplayFrame(statusRect);
			}
			ssize.y -= statusRect.top;
			// In portrait a square is centred with 48 dp taken out. E.g. height 1848 after the
			// status bar, width 1080 and 48 dp = 144 px give (1848-1080-144)/2 = 312.
			if (ssize.y > ssize.x) {
				padding = (ssize.y - ssize.x - (int) SPViewUtil.dp2px(mActivity, 48)) / 2;
			}
			else {
				padding = (int) SPViewUtil.dp2px(mActivity, 12);
			}
			mRootView.setPadding(0, padding, 0, padding);
			
			try {
				fpRequestPermission(activity);
				// Fingerprint auth starts only when there is a gesture to fall back on; results
				// arrive in onFPAuthSucceeded and onFPAuthFailed.
				if (SPGestureData.hasPassword(activity) && fpIsAvailable(activity)) {
					fpAuthenticate(activity, this);
				}
				
				// Below API 23 a PopupWindow is shown from a runnable posted to the content view.
				// From API 23 a non-cancelable full-screen dialog is used.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					final View token = window.getDecorView().findViewById(android.R.id.content);
					token.post(new Runnable() {
							@Override
							public void run() {
								mPopup = new PopupWindow(mRootView, ssize.x, ssize.y, true);
								mPopup.showAtLocation(token, Gravity.START | Gravity.TOP, 0, statusRect.top);
							}
						});
				}
				else {
					AlertDialog.Builder builder = new AlertDialog.Builder(mRootView.getContext(), SPPopup.themeFS());
					builder.setView(mRootView);
					builder.setCancelable(false);
					mDialog = builder.create();
					mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					mDialog.setCanceledOnTouchOutside(false);
					
					WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
					// The size comes from the measured screen minus the status bar, and is applied
					// after show().
					lp.copyFrom(mDialog.getWindow().getAttributes());
					lp.width = ssize.x;
					lp.height = ssize.y;
					mDialog.show();
					mDialog.getWindow().setAttributes(lp);
					mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));					
				}
			}
			catch(Exception e){}
		}
	}

	@Override
	public void onClick(View v) {
		
		if (v == mBackView && mListener != null) {
			try {mListener.OnGestureClose(false);}
			catch(Exception e){}
		}
		else if (v == mFPConfigBtn) {
			try {
				// Tries the fingerprint settings action first; if starting it throws, general
				// settings open instead.
				v.getContext().startActivity(new Intent("android.settings.fingerprint_settings"));
			}
			catch(Exception ex) {
				try {v.getContext().startActivity(new Intent(Settings.ACTION_SETTINGS));}
				catch(Exception e){}
			}
		}
	}
	
	private void updateHintText() {
		
		// One hint per step, and the verify hint mentions fingerprint only when it is usable.
		if (mStep == STEP_INPUT_NEW_SECOND) {
			mHintText.setText("请再次绘制新手势");
		}
		else if (mStep == STEP_INPUT_NEW_FIRST) {
			mHintText.setText("请绘制新手势");
		}
		else {
			if (mIsVerify) {
				mHintText.setText(fpIsAvailable(mHintText.getContext()) ? "请绘制手势或指纹解锁" : "请绘制手势解锁");
			}
			else {
				mHintText.setText("请绘制旧手势");
			}
		}
	}
	
	@Override
	public void OnGestureCode(String codes, SPGestureWidget widget) {
		
		// When the repeat matches, the gesture is saved. On a mismatch the user starts over at the
		// first drawing.
		if (mStep == STEP_INPUT_NEW_SECOND) {
			if (codes.equals(mFirstPassw)) {
				// Saving and closing wait for the 200 ms clear with the right state.
				widget.clearWithState(SPGestureWidget.POINT_STATE_RIGHT, 200, new Runnable(){
					public void run() {
						SPGestureData.setPassword(mRootView.getContext(), mFirstPassw);
						toastMsg("设置手势成功");
						// onVerified returns false in setup mode, so setup closes here. It closes
						// through the listener, or by pressing back on the hosting activity when
						// there is no listener.
						if (!onVerified(true)) {
							if (mListener != null) {
								try {mListener.OnGestureClose(true);}
								catch(Exception e){}
							}
							else if (mRootView.getContext() instanceof Activity) {
								((Activity)mRootView.getContext()).onBackPressed();
							}
						}
					}
				});
			}
			else {
				mStep = STEP_INPUT_NEW_FIRST;
				toastMsg("两次手势不匹配");
				widget.clearWithState(SPGestureControl.POINT_STATE_WRONG, 500, null);
			}
		}
		else if (mStep == STEP_INPUT_NEW_FIRST) {
			// Needs more than 3 characters in codes before it is accepted as a first drawing.
			if (codes.length() > 3) {
				mFirstPassw = codes;
				mStep = STEP_INPUT_NEW_SECOND;
				widget.clearWithState(SPGestureWidget.POINT_STATE_RIGHT, 200, null);
			}
			else {
				toastMsg("手势至少需要4个点");
				widget.clearWithState(SPGestureControl.POINT_STATE_WRONG, 500, null);
			}
		}
		else {
			if (SPGestureData.validatePassword(mRootView.getContext(), codes)) {
				// In setup mode, a correct old gesture leads on to the two new-gesture steps.
				if (!mIsVerify) {
					mStep = STEP_INPUT_NEW_FIRST;
				}
				widget.clearWithState(SPGestureWidget.POINT_STATE_RIGHT, 200, new Runnable(){
						public void run() {
							onVerified(true);
						}
					});
			}
			else {
				toastMsg("手势验证失败");
				widget.clearWithState(SPGestureControl.POINT_STATE_WRONG, 500, new Runnable(){
						public void run() {
							onVerified(false);
						}
					});
			}
		}
		// Runs at once with the new step, before the delayed clear callbacks.
		updateHintText();
	}

	@Override
	public void onFPAuthFailed(CharSequence errmsg) {
		
		if (mIsVerify) {
			toastMsg("指纹验证失败");
		}
	}

	@Override
	public void onFPAuthSucceeded() {
		
		// Ignored in setup mode or when no gesture is stored; the scan is cancelled before
		// unlocking.
		if (mIsVerify && SPGestureData.hasPassword(mRootView.getContext())) {
			try {fpCancel();}catch(Throwable e){}
			onVerified(true);
		}
	}
	
	private boolean onVerified(boolean success) {
		
		// Only verify mode acts, and the return value tells callers whether it did.
		if (mIsVerify) {
			if (success) {
				// Zeroed so the next absence is timed from its own start.
				SPGestureData.setLastTime(0);
				dismissPopup();
				
				if (mListener != null) {
					// Empty text cancels any toast that is showing before the close is reported.
					toastMsg("");
					try {mListener.OnGestureClose(true);}
					catch(Exception e){}
				}
			}
			else {
				++mFailTimes;
			}
		}
		
		return mIsVerify;
	}
	
	private void dismissPopup() {
		fpCancel();
		if (mPopup != null) {
			try{mPopup.dismiss();}
			catch(Exception ex){PLog.v(ex);}
		}
		else if (mDialog != null) {
			try{mDialog.dismiss();}
			catch(Exception ex){PLog.v(ex);}
		}
		// Restored only when popup saved a value.
		if (mActivity != null && mOrientation != -2) {
			mActivity.setRequestedOrientation(mOrientation);
		}
		mActivity = null;
		mOrientation = -2;
		_popupInstance = null;
	}
	
	private void toastMsg(String msg) {
		// One Toast is reused, so a new message replaces the last one instead of queuing.
		if (mToast == null) {
			mToast = Toast.makeText(mRootView.getContext(), "", Toast.LENGTH_SHORT);
		}
		if (TextUtils.isEmpty(msg)) {
			mToast.cancel();
		}
		else{
			mToast.setText(msg);
			mToast.setDuration(Toast.LENGTH_SHORT);
			mToast.show();
		}
	}
	
    /**
     * success is true after a verify or setup succeeds, or when startVerify has nothing to verify;
     * it is false from the back button.
     */
    public interface OnGestureListener{
    	void OnGestureClose(boolean success);
    }
}
