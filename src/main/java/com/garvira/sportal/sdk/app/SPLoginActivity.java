/*
 * Drives an SPAuthModel from the intent's extras without a form. onCreate connects to the gateway,
 * and the stage callbacks send the sign-in once and finish the activity. The error and busy
 * callbacks show a message box or a waiting popup. The verify page is the only page added, and
 * onActivityResult passes a 360ID token result to it.
 */
package com.garvira.sportal.sdk.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.garvira.comm.view.SPPopupWaiting;
import com.garvira.sportal.entry.SPAuthServerInfo;
import com.garvira.sportal.gateway.GatewayErrorText;
import com.garvira.sportal.sdk.LibSecIDSDKLite;
import com.garvira.sportal.sdk.auth.SPAuthModel;
import com.garvira.sportal.sdk.auth.SPAuthViewKit;

/**
 * The SDK's own sign-in UI: signs in to the gateway and with the credentials given in the intent,
 * shows the code page when a second step is due, and finishes with RESULT_OK once signed in.
 */
public class SPLoginActivity extends Activity implements SPAuthModel.OnAuthModelCallback
{
	public static final String EXTRA_VPN_HOST		= "vpn_host";
	public static final String EXTRA_VPN_PORT		= "vpn_port";
	public static final String EXTRA_AUTH_SERVER	= "auth_server";
	public static final String EXTRA_USERNAME		= "auth_username";
	public static final String EXTRA_PASSWORD		= "auth_password";

	private SPAuthModel			mModel;
	private SPLoginPageHolder	mVerifyPage;
	private SPPopupWaiting		mWaiting;
	private boolean				mSignInSent = false;

	@Override
	protected void onCreate(Bundle saveInst)
	{
		super.onCreate(saveInst);
		FrameLayout frame = new FrameLayout(this);
		setContentView(frame);

		mModel = new SPAuthModel(this, this, true);
		mVerifyPage = new SPLoginPageVerify();
		mVerifyPage.attach(this, mModel);
		frame.addView(mVerifyPage.rootView());
		mModel.addPage(mVerifyPage);

		Intent intent = getIntent();
		// The port defaults to 443 when the intent carries none.
		mModel.vpnConnect(intent.getStringExtra(EXTRA_VPN_HOST), intent.getIntExtra(EXTRA_VPN_PORT, 443));
	}

	@Override
	public void onAuthModelStageChanged(SPAuthModel model, int stage)
	{
		if (stage == 1)
		{
			// Back from the code page there is no form page to show, so the sign-in ends.
			if (mSignInSent)
			{
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
			// mSignInSent is set before vpnAuth is called, so a later stage 1 can never send the
			// intent's credentials a second time.
			mSignInSent = true;
			Intent intent = getIntent();
			mModel.setAuthServer(intent.getStringExtra(EXTRA_AUTH_SERVER));
			mModel.vpnAuth(intent.getStringExtra(EXTRA_USERNAME), intent.getStringExtra(EXTRA_PASSWORD), "", null);
		}
		else if (stage == 10)
		{
			// Stage 10 ends the activity as signed in.
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void onAuthModelError(SPAuthModel model, int errcode, String errmsg)
	{
		// The model's own message is used first. An empty message falls back to the text for the
		// code, which starts with the code when GatewayErrorText.withErrorCode is set.
		SPAuthViewKit.showMsgBox(this, "登录失败", TextUtils.isEmpty(errmsg) ? GatewayErrorText.getErrMsg(errcode) : errmsg);
	}

	@Override
	public void onAuthModelBusy(SPAuthModel model, boolean busy, String msgtext)
	{
		// Any open popup is closed first so at most one is shown, and no new popup opens once the
		// activity is finishing.
		if (mWaiting != null)
		{
			mWaiting.close(-1);
			mWaiting = null;
		}
		if (busy && !isFinishing())
		{
			mWaiting = SPPopupWaiting.popup(this, msgtext, null, null);
		}
	}

	@Override
	public void onAuthModelAuthChanged(SPAuthModel model, SPAuthServerInfo newauth)
	{
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful 360ID generate-token result that carries data fills the verify page's
		// SecID fields.
		if (requestCode == LibSecIDSDKLite.REQUEST_CODE_GEN_TOKEN && resultCode == RESULT_OK && data != null)
		{
			mVerifyPage.setSecIDToken(data.getStringExtra(LibSecIDSDKLite.KEY_SECID_USERNAME),
					data.getStringExtra(LibSecIDSDKLite.KEY_TOTP_TOKEN));
		}
	}
}
