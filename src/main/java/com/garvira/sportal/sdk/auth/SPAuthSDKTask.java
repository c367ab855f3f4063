/*
 * Runs an SDK VPN login on top of SPAuthModel. vpnAuth stores the login properties and asks the
 * model to connect; the model's stage callbacks then submit the credentials (stage 1), set up a
 * second verification step (stage 2) or report success (stage 10). Code-sending requests go
 * through GatewayBroker with this object as the response callback. mState records whether a code
 * is awaited or already sent, so vpnVerifyCode knows whether to send one or submit one. Results
 * and errors reach the caller through OnVPNLoginCallback; errors are sent as message 256.
 */
package com.garvira.sportal.sdk.auth;

import android.content.Context;
import android.text.TextUtils;

import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.entry.SPAuthServerInfo;
import com.garvira.sportal.entry.SPLiteBundle;
import com.garvira.sportal.entry.SPMsgRspEmpty;
import com.garvira.sportal.gateway.GatewayBroker;
import com.garvira.sportal.gateway.GatewayErrorText;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.sdk.SPVPNClient;

import java.util.Locale;
import java.util.Properties;

public class SPAuthSDKTask implements GatewayBroker.BrokerCallback, SPAuthModel.OnAuthModelCallback {
	
	private static final int STATE_INIT = 0;
	private static final int STATE_CONNECTED = 1;
	private static final int STATE_AUTHEN_ONE = 2;	//waiting user input phone code for multi-step auth
	private static final int STATE_SENT_CODE = 3;
	
	private static final int STATE_FINISHED = 4;
	private static final int STATE_ERROR = 10;
	
	/**
	 * One of the STATE_ constants; set by vpnAuth and the model callbacks, and read by
	 * vpnVerifyCode.
	 */
	private int mState;

	private Context mContext;

	private SPAuthModel mModel;
	private GatewayBroker mPendingTask;
	
	private Properties mParams;
	private SPVPNClient.OnVPNLoginCallback mCallback;

	public SPAuthSDKTask(Context ctx, SPVPNClient.OnVPNLoginCallback callback){
		if (null != ctx){
			mContext = ctx.getApplicationContext();
		}
		setCallback(callback);
		mPendingTask = null;
		// The model reports its stages and errors back to this object; mContext stays null when
		// ctx was null.
		mModel = new SPAuthModel(mContext, this, false);
		mState = STATE_INIT;
	}
	
	public void setCallback(SPVPNClient.OnVPNLoginCallback callback){
		// A null callback keeps the one already set.
		if (null != callback) {
			this.mCallback = callback;
		}
	}
	

    /************************************ handling vpn message **************************************/
	@Override
	public void onGatewayBrokerRsp(GatewayRsp msgrsp) {
		// The request has ended either way, so isPending stops counting it. Only a nonzero errcode
		// is reported; a successful send produces no message here.
		mPendingTask = null;
		
		if (msgrsp.errcode != 0) {
			//user level error...
			fireErrorMessage(msgrsp.errcode, msgrsp.errmsg);
		}
	}

	public boolean isPending() {
		// True while this object's own gateway request or the model's own request is still
		// outstanding.
		return (mPendingTask != null || mModel.hasPendingTask());
	}
	

	public void abort() {
		if (mPendingTask != null) {
			mPendingTask.abort();
			mPendingTask = null;
		}
		
		// The model is told to abort even when this object had no request of its own.
		mModel.vpnAbort();
	}
	
	public void vpnAuth(String vpn_host, int vpn_port, Properties param){
		// the actual login is started once the model reports the connected stage
		mState = STATE_INIT;
		// Stage 1 later reads auth_server, auth_username, auth_password, sdcard_pin and every
		// extra_ key from these properties.
		mParams = param;
		mModel.vpnConnect(vpn_host, vpn_port);
	}

	public void vpnVerifyCode(String username, String targetphone, String vcode){
		
		username = SPStringUtil.opt(username);
		targetphone = SPStringUtil.opt(targetphone);
		vcode = SPStringUtil.opt(vcode);
		
		// For sub_type 16 the code is submitted straight away whatever the state, using the
		// model's username when none is given.
		if (mModel.currentAuthServer().sub_type == 16) {
			mModel.vpnAuth(username.length()>0?username:mModel.getUsername(), "", vcode, null);
		} else if (targetphone.length() > 0 && mState == STATE_AUTHEN_ONE) {

			GatewayReq req = new GatewayReq("sac_code_send");
			if (mModel.currentAuthServer().sub_type == 9){
				req.data.put("code_type", "sms");
			}else if (mModel.currentAuthServer().sub_type == 14){
				req.data.put("code_type", "email");
			}else{
				// Any other sub_type has no code channel here, so nothing is sent, the state is
				// unchanged and no message is fired.
				return ;
			}
			
			// Stored on the server info, where the stage 2 handler reads it as vcode_target.
			mModel.currentAuthServer().vcode_target = targetphone;
			req.data.put("code_target", targetphone);

			mPendingTask = mModel.vpnRequest(req, this);
			// As at stage 2, the next call submits the code instead of sending another one.
			mState = STATE_SENT_CODE;

		} else if (vcode.length() > 0 && mState == STATE_SENT_CODE){

			mModel.vpnAuth(mModel.getUsername(), "", vcode, null);
		} else {
			// Reached when no branch matches, for example when a code arrives before any code was
			// sent.
			fireLoginMessage(256, "[02000404]无效的认证会话", 10);
		}
	}
	
	private void fireLoginMessage(final int msgid, final String msgtext, long delay){
		if (mCallback == null) {
			return;
		}
		// The callback runs on the main thread after the given delay, and any exception it throws
		// is swallowed.
		SPIntentUtil.runOnMainThread(new Runnable() {
			public void run() {
				try {
					mCallback.onVPNLoginMessage(msgid, msgtext);
				} catch (Exception e) {}
			}
		}, delay);
	}
	
	private void fireErrorMessage(int errcode, String errmsg){
		if (TextUtils.isEmpty(errmsg)) {
			fireLoginMessage(256, GatewayErrorText.getErrMsg(errcode), 10);
		}else if (GatewayErrorText.withErrorCode) {
			// For example, errcode 0x0F0000F1 with text "X" gives "[0F0000F1]X".
			fireLoginMessage(256, String.format(Locale.getDefault(), "[%08X]%s", errcode, errmsg), 10);
		}else{
			fireLoginMessage(256, errmsg, 10);
		}
	}


	@Override
	public void onAuthModelBusy(SPAuthModel model, boolean busy, String msgtext) {
	}

	@Override
	public void onAuthModelError(SPAuthModel model, int errcode, String errmsg) {
		
		// STATE_ERROR makes vpnVerifyCode's state checks fail until vpnAuth resets the state.
		mState = STATE_ERROR;
		fireErrorMessage(errcode, errmsg);
	}

	@Override
	public void onAuthModelStageChanged(SPAuthModel model, int stage) {
		
		if (stage == 1){
			
			
			mState = STATE_CONNECTED;

			// The server is chosen by its name from the properties before its sub_type is read.
			mModel.setAuthServer(mParams.getProperty("auth_server"));
			SPAuthServerInfo authsvr = mModel.currentAuthServer();
			String vcode = "";
			String username = mParams.getProperty("auth_username");
			String password = mParams.getProperty("auth_password");
			String sdcardpin = mParams.getProperty("sdcard_pin");
			SPLiteBundle extras = new SPLiteBundle();
			// Each property named extra_... is copied with its name unchanged and its value
			// trimmed, so "extra_a" = " b " becomes "extra_a" = "b".
			for (Object key : mParams.keySet()){
				String name = key.toString();
				if (name.startsWith("extra_")){
					extras.put(name, mParams.getProperty(name, "").trim());
				}
			}
			// This path needs an external card path and a successful setSSLSMX call; either
			// failure reports an error and returns without submitting any credentials.
			if (authsvr.sub_type == 5 && mModel.portalInfo.smxCertEnable){
				String tfcard_path = SPFileUtil.getExtSdCardPath(mContext);
				if (tfcard_path == null) {
					onAuthModelError(null, 0x0F0000F1, "没有发现国密TF卡"); 
					return;
				}
				SPMsgRspEmpty rsp = SPLibBridge.setSSLSMX(mModel.portalInfo.smxAlgCipher, mModel.portalInfo.smxContainer, mModel.portalInfo.smxApp, sdcardpin);
				if (rsp.errcode != 0){
					onAuthModelError(null, 0x0F0000F1, "初始化国密TF卡失败"); 
					return;
				}

				//use sdcard pin
				username = "";
				password = sdcardpin;
				
			}else if (authsvr.sub_type == 19){
				// For sub_type 19 the sdcard_pin value is sent as the verification code.
				vcode = sdcardpin;
			}
			
			mModel.vpnAuth(username, password, vcode, extras);
			
		}else if (stage == 2){
			
			mState = STATE_AUTHEN_ONE;
			
			SPAuthServerInfo authsvr = mModel.currentAuthServer();
			if (authsvr.sub_type == 16) {
				
				//state notify and waiting
				fireLoginMessage(36, "", 10);
			}else if (authsvr.sub_type == 12) {
				
				//state notify and waiting
				fireLoginMessage(35, "", 10);
			}else{
				int auth_msg = 0;
				String auth_msg_txt = SPStringUtil.opt(authsvr.vcode_target);
				String code_type = "";
				if (authsvr.sub_type == 9){
					// sub_type 9 with no stored target gives message 17 and the caller must supply
					// a target; with a target it gives 33 and the code is sent below.
					auth_msg = TextUtils.isEmpty(authsvr.vcode_target) ? 17 : 33;
					code_type = "sms";
				}else if (authsvr.sub_type == 14){
					auth_msg = TextUtils.isEmpty(authsvr.vcode_target) ? 18 : 34;
					code_type = "email";
				}else{
					// Only sub_types 9, 12, 14 and 16 are handled at stage 2.
					onAuthModelError(null, 0x0F0000E0, "不支持的多步认证"); 
					return;
				}
				
				if (!TextUtils.isEmpty(authsvr.vcode_target)){
					//send code to target
					GatewayReq req = new GatewayReq("sac_code_send");
					req.data.put("code_target", authsvr.vcode_target);
					req.data.put("code_type", code_type);

					mPendingTask = mModel.vpnRequest(req, this);
					mState = STATE_SENT_CODE;

				}
				
				//state notify
				fireLoginMessage(auth_msg, auth_msg_txt, 10);
				

			}
			
		}else if (stage == 10){
			
			mState = STATE_FINISHED;

			// Success uses a 200 ms delay; every other message here uses 10.
			fireLoginMessage(0, "", 200);
		}
	}

	@Override
	public void onAuthModelAuthChanged(SPAuthModel model, SPAuthServerInfo newauth) {
		
	}
}
