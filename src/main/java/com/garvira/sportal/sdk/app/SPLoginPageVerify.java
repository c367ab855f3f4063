/*
 * Runs the login page that checks a one-time code, with a mode chosen by the current auth server's
 * sub_type: 9 sends an SMS code, 14 sends an email code, 16 uses a 360ID token, and any other
 * value takes a plain dynamic code. When the page is shown, setPageActived resets the widgets and,
 * for the SMS, email and token modes, presses the request or token button by itself after 100 ms.
 * A code request goes to the gateway as "sac_code_send", and onGatewayBrokerRsp handles the reply.
 * A successful send starts a 60-second countdown on the request button, driven by a Runnable that
 * re-posts itself on the main thread. Leaving the page aborts the pending request and stops the
 * countdown, and submitting hands the code to mAuthModel.vpnAuth.
 */
package com.garvira.sportal.sdk.app;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPViewUtil;
import com.garvira.sportal.entry.SPAuthServerInfo;
import com.garvira.sportal.gateway.GatewayBroker;
import com.garvira.sportal.gateway.GatewayErrorText;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.sdk.LibSecIDSDKLite;
import com.garvira.sportal.sdk.auth.SPAuthViewKit;

public class SPLoginPageVerify extends SPLoginPageHolder implements GatewayBroker.BrokerCallback
{
	public @Override int		index()
	{return 2;}

	protected @Override String	layoutResName(Context ctx)
	{return "sportal_page_login_valid";}

	protected @Override void onInflatedView()
	{
		mTargetPane		= findSubView("sportal_login_pane_target");
		mTargetImage	= (ImageView) findSubView("sportal_login_img_target");
		mTargetText		= (EditText) findSubView("sportal_login_edit_target");
		mCodeText		= (EditText) findSubView("sportal_login_edit_code");
		mRequestBtn		= (TextView) findSubView("sportal_login_btn_request");
		mSecTokenBtn	= (TextView) findSubView("sportal_login_btn_secid");
		mSubmitBtn		= (Button) findSubView("sportal_login_btn_validate");
		mBackBtn		= findSubView("sportal_login_img_back");

		// The SecID fields held by the base class point at the same two edit boxes, so code that
		// uses them reads and writes the username and code fields.
		mSecIDUnameText	= mTargetText;
		mSecIDTokenText	= mCodeText;

		SPViewUtil.disableAutoKB(mActivity, mCodeText);

		mRequestBtn.setOnClickListener(this);
		mSecTokenBtn.setOnClickListener(this);
		mSubmitBtn.setOnClickListener(this);
		mBackBtn.setOnClickListener(this);

		mRequestBtn.setVisibility(View.VISIBLE);
		mSecTokenBtn.setVisibility(View.GONE);
	}

	public @Override void onClick(View v)
	{
        if (v == mSubmitBtn)
		{
			// Only the token mode (16) sends a username. In the SMS and email modes the target box
			// holds a phone number or address that is used only to request the code, so an empty
			// username is sent with the code.
			String	uname = (mAuthModel.currentAuthServer().sub_type == 16) ? mTargetText.getText().toString().trim() : "";
			mAuthModel.vpnAuth(uname, "", mCodeText.getText().toString(), null);
		}
		else if (v == mRequestBtn)
		{
			String	target = SPStringUtil.opt(mTargetText.getText().toString());
			// An empty target sends nothing and leaves the button enabled.
			if (target.length() > 0)
			{
				// The button stays disabled until the gateway reports an error, the 60-second
				// countdown ends or the page is left, so a second code cannot be requested meanwhile.
				mRequestBtn.setEnabled(false);
				vpnRequestVerifyCode(target);
			}
		}
		else if (v == mSecTokenBtn)
		{
			LibSecIDSDKLite.generateToken(mActivity, "", 443, "");
		}
		else if (v == mBackBtn)
		{
			mAuthModel.goBack();
		}
	}

	public @Override void setPageActived(boolean actived)
	{
		if (actived)
		{
			SPAuthServerInfo	authsvr = mAuthModel.currentAuthServer();

			// Each mode starts from the inflated visibility, so what the last mode hid comes back.
			mTargetPane.setVisibility(View.VISIBLE);
			mRequestBtn.setVisibility(View.VISIBLE);
			mSecTokenBtn.setVisibility(View.GONE);

			// For SMS and email, a target supplied by the server is filled in and locked, and an
			// empty one lets the user type it. The image level marks the mode.
			if (authsvr.sub_type == 9)
			{
				mTargetPane.setVisibility(View.VISIBLE);
				mTargetText.setText(authsvr.vcode_target);
				mTargetText.setHint("请输入手机号");
				mCodeText.setHint("请输入短信验证码");

				SPViewUtil.setTextReadonly(mTargetText, !TextUtils.isEmpty(authsvr.vcode_target));

				mTargetImage.setImageLevel(1);
				// The automatic press goes through onClick, so when no target is filled in, no
				// code is requested.
				SPIntentUtil.runOnMainThread(new Runnable()
						{public void run()
							{onClick(mRequestBtn);}}
					, 100);
			}
			else if (authsvr.sub_type == 14)
			{
				mTargetPane.setVisibility(View.VISIBLE);
				mTargetText.setText(authsvr.vcode_target);
				mTargetText.setHint("请输入电子邮件地址");
				mCodeText.setHint("请输入电子邮件验证码");

				SPViewUtil.setTextReadonly(mTargetText, !TextUtils.isEmpty(authsvr.vcode_target));

				mTargetImage.setImageLevel(2);
				SPIntentUtil.runOnMainThread(new Runnable()
						{public void run()
							{onClick(mRequestBtn);}}
					, 100);
			}
			else if (authsvr.sub_type == 16)
			{
				// sub_token only changes the hint on the code field: 1 asks for password plus
				// token, 2 asks for prefix plus token, and other values ask for the token alone.
				if (authsvr.sub_token == 1)
					mCodeText.setHint("请输入密码+360ID动态口令");
				else if (authsvr.sub_token == 2)
					mCodeText.setHint("请输入前缀+360ID动态口令");
				else
					mCodeText.setHint("请输入360ID动态口令");

				mTargetText.setHint("请输入用户名");
				mTargetText.setText(mAuthModel.getUsername());

				mTargetImage.setImageLevel(0);
				// INVISIBLE hides the request button but keeps its space.
				mRequestBtn.setVisibility(View.INVISIBLE);
				mSecTokenBtn.setVisibility(View.VISIBLE);
				SPIntentUtil.runOnMainThread(new Runnable()
						{public void run()
							{onClick(mSecTokenBtn);}}
					, 100);
			}
			else
			{
				mCodeText.setHint("请输入动态口令");
				// This mode needs no target, so the pane is hidden but keeps its space in the
				// layout.
				mTargetPane.setVisibility(View.INVISIBLE);
			}
		}
		else
		{
			// When the page is left, clear the busy state, abort any outstanding code request and
			// cancel the countdown, so the request button is free again.
			mAuthModel.fireBusy(false, "");

			if (mPendingTask != null)
				mPendingTask.abort();
			mPendingTask = null;

			// Removing the callback breaks the countdown's re-posting chain. Clearing the field
			// makes the next successful send build a fresh Runnable.
			SPIntentUtil.removeMainCallbacks(mTimerTask);			mTimerTask = null;
			mRequestBtn.setText("发送");
			mRequestBtn.setEnabled(true);
		}
	}

	public @Override void onGatewayBrokerRsp(GatewayRsp msgrsp)
	{
		// The finished request is cleared first, so that leaving the page later does not abort it.
		mPendingTask = null;
		mAuthModel.fireBusy(false, "");

		// Only the reply to the code request is handled here. Any other reply just clears the busy
		// state.
		if ("sac_code_send".equals(msgrsp.msgid))
		{
			if (msgrsp.errcode == 0)
			{
				Toast.makeText(mActivity, "验证码已发送，请查收。", Toast.LENGTH_SHORT).show();
				scheduleTimerTask();
			}
			else
			{
				mRequestBtn.setEnabled(true);
				// The server's errmsg is shown when present, and otherwise the text that
				// GatewayErrorText maps from errcode.
				SPAuthViewKit.showMsgBox(mActivity, "提示", "获取验证码失败: "+ ((TextUtils.isEmpty(msgrsp.errmsg)) ? GatewayErrorText.getErrMsg(msgrsp.errcode) : msgrsp.errmsg));
			}
		}
	}

//  private Methods

    private void vpnRequestVerifyCode(String target)
    {
    	mAuthModel.fireBusy(true, "请求验证码");

        // sub_type picks the channel: 9 becomes "sms" and 14 becomes "email". Other modes return
        // before any request is sent.
        GatewayReq	req = new GatewayReq("sac_code_send");
        if (mAuthModel.currentAuthServer().sub_type == 9)
        {
			req.data.put("code_type", "sms");
        }
        else if (mAuthModel.currentAuthServer().sub_type == 14)
        {
			req.data.put("code_type", "email");
        }
        else
        {
        	return;
        }

		req.data.put("code_target", target);
		// The returned broker is kept so that setPageActived(false) can abort it.
		mPendingTask = mAuthModel.vpnRequest(req, this);
   }

	// timer task
	private Runnable	mTimerTask;
	/**
	 * Time of the last successful send. Each success resets it, so the countdown starts over at
	 * 60.
	 */
	private long		mCodeMS;
	private void scheduleTimerTask()
	{
		mCodeMS	= System.currentTimeMillis();

		// The Runnable is built once and reused for later sends until leaving the page clears it.
		if (mTimerTask == null)
		{
			mTimerTask = new Runnable()
				{
					public void run()
					{
						// Counts whole seconds. At 59.9 s, elapsed is 59 and the button shows 1.
						long elapsed = (System.currentTimeMillis() - mCodeMS) / 1000;
						if (elapsed < 60)
						{
							mRequestBtn.setText(String.valueOf(60 - elapsed));
							SPIntentUtil.runOnMainThread(this, 1000L);
						}
						else
						{
							mRequestBtn.setText("发送");
							mRequestBtn.setEnabled(true);
						}
					}
				};
		}
		SPIntentUtil.runOnMainThread(mTimerTask, 1L);
	}

	private View				mTargetPane;
	private ImageView			mTargetImage;
	private EditText			mTargetText;
	private EditText			mCodeText;
	private TextView			mRequestBtn;
	private TextView			mSecTokenBtn;
	private View				mBackBtn;
	private GatewayBroker		mPendingTask;
}
