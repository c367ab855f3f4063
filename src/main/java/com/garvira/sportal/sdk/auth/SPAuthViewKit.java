/*
 * Provides dialog helpers for the login screens, plus the PIN step that prepares the key container
 * through SPLibBridge.setSSLSMX. An accepted PIN is kept in the static mem_pin and, when the user
 * asks for it, in the private file sdcard_pin.bin. verifySdcardPin tries the known PINs without
 * showing anything and opens a PIN prompt only when none is accepted. On success it passes the
 * accepted PIN to postTask and runs it.
 */
package com.garvira.sportal.sdk.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.Toast;

import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPRunnable;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.view.SPPopup;
import com.garvira.comm.view.SPPopupInputBox;
import com.garvira.comm.view.SPPopupMsgBox;
import com.garvira.sportal.entry.SPMsgRspEmpty;
import com.garvira.sportal.gateway.GatewayErrorText;
import com.garvira.sportal.jni.SPLibBridge;

import java.util.HashSet;
import java.util.Set;

public class SPAuthViewKit {
	
	public static void showMsgBox(Activity activity, String caption, String msg){
		showMsgBox(activity, caption, msg, null);
	}
	
	public static void showMsgBox(final Activity activity, String caption, String msg, final SPAuthPositiveTask task){
		// A finishing activity cannot show a dialog, so the text appears as a long Toast instead.
		if (activity.isFinishing()) {
			Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity, SPPopup.theme());
			// The message is HTML-escaped before it is wrapped in the colour tag, so markup inside
			// msg shows as plain text.
			builder.setTitle(caption).setMessage(Html.fromHtml("<font color='#ff7900'>" + TextUtils.htmlEncode(SPStringUtil.opt(msg)) + "</font>"));
			builder.setCancelable(true);
			if (task != null) {
				builder.setPositiveButton(Html.fromHtml("<font color='#13a0d6'>" + task.mText + "</font>"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, final int which) {
						
						dialog.dismiss();
						// The dialog is dismissed before the task runs.
						task.run();
					}
				});
			}
			
			// This button is always added and only closes the dialog.
			builder.setNegativeButton(Html.fromHtml("<font color='#13a0d6'>确定</font>"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which) {

					dialog.dismiss();
				}
			});
			AlertDialog dlg = builder.show();
			dlg.setCanceledOnTouchOutside(true);
		}
	}

	public static void clearCachedPin(Context ctx) {
		SPFileUtil.deletePrivateFile(ctx, "sdcard_pin.bin");
		mem_pin = null;
	}
	
	/**
	 * Last PIN accepted in this process, shared by every caller.
	 */
	private static String mem_pin = null;
	public static void verifySdcardPin(final Context context, String pin, final String cipher, final String container, final String app, final SPRunnable<String> postTask) {
		
		// try the in-memory, stored and default PINs before asking the user
		Set<String> pinset = new HashSet<String>();
		// The set removes duplicates, so each distinct PIN is tried only once; empty entries are
		// skipped by the length check.
		pinset.add(SPStringUtil.opt(mem_pin));
		pinset.add(SPStringUtil.opt(SPFileUtil.readObject(context, "sdcard_pin.bin")));
		pinset.add(SPStringUtil.opt(pin));
		for (String pininput : pinset){
			pin = SPStringUtil.opt(pininput);
			if (pin.length() > 0 && SPLibBridge.setSSLSMX(cipher, container, app, pin).errcode == 0){
				mem_pin = pin; 
				
				if (postTask != null) {
					postTask.setUserObject(pin);
					postTask.run();
				}
				return;
			}
		}

		// Every known PIN failed, so both the file and the memory copy are cleared before the user
		// is asked.
		clearCachedPin(context);
		SPPopupInputBox.inputBox(context, "请输入国密卡PIN码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "记住", null, null, new SPPopupInputBox.SPInputBoxCallback() {
			@Override 
			public void OnInputBoxText(String pin, boolean remember) {
				// Empty input is ignored without a message or another prompt.
				if (!TextUtils.isEmpty(pin)) {
					SPMsgRspEmpty rsp = SPLibBridge.setSSLSMX(cipher, container, app, pin);
					if (rsp.errcode != 0) {
						// Native error text is shown when present; otherwise the message is looked
						// up from the error code with a default text.
						String msgbox_msg = TextUtils.isEmpty(rsp.errmsg) ? GatewayErrorText.getErrMsg(rsp.errcode, "初始化国密TF加密卡失败") : ("初始化国密TF加密卡失败: " + rsp.errmsg);
						SPPopupMsgBox.popup(context, "错误", msgbox_msg);
					}else{
						mem_pin = pin;
						if (remember) {
							// The PIN is kept in memory either way, but it is written to the file
							// only when the remember option is checked.
							SPFileUtil.writeObject(context, "sdcard_pin.bin", pin);
						}
						
						if (postTask != null) {
							postTask.setUserObject(pin);
							postTask.run();
						}
						
					}
				}
			}
		});
	}



	
}
