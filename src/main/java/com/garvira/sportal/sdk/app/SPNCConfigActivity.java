/*
 * Acts as a transparent activity that asks the user whether to reconnect NC and then restarts it.
 * onCreate applies a translucent theme with an empty transparent view and shows the confirm box
 * 200 ms later. The cancel and neutral buttons just finish the activity. Confirming runs
 * ConnectTask: a waiting dialog appears on the main thread, then NC is stopped, the task pauses
 * two seconds, and NC is started again from SPNCServiceManagement.mNCData. When the background
 * work ends, the dialog is dismissed and the activity finishes.
 */
package com.garvira.sportal.sdk.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.garvira.comm.app.SPResourseKit;
import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.comm.view.SPPopupClosedListener;
import com.garvira.comm.view.SPPopupMsgBox;
import com.garvira.comm.view.SPPopupWaiting;
import com.garvira.sportal.sdk.vpn.SPNCServiceManagement;

public class SPNCConfigActivity extends Activity
{
	@Override
	protected void onCreate(Bundle saveInst)
	{
		super.onCreate(saveInst);

		// The theme is set before setContentView, so the translucent style applies to the content.
		setTheme(SPResourseKit.getStyleId(this, "AppTheme.SPortal.Translucent"));
		View view = new View(this);
		view.setBackgroundResource(android.R.color.transparent);
		setContentView(view);

		// Posting on the view delays the dialog until after the view has been set up.
		view.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					confirm();
				}
			}
			, 200);
	}

	private void confirm()
	{
		SPPopupMsgBox.msgbox(this
				, "NC配置"	//	title
				, "重新连接"	//	msg
				, new SPPopupClosedListener()
				{
		            public void onDismissNegative(DialogInterface dialog)
		            {
		                super.onDismissNegative(dialog);
	                    finish();
		            }

		            public void onDismissNeutral(DialogInterface dialog)
		            {
		                super.onDismissNeutral(dialog);
	                    finish();
		            }

		            public void onDismissPositive(DialogInterface dialog)
		            {
		                super.onDismissPositive(dialog);
	                    // The activity stays open here, and ConnectTask finishes it once the
	                    // restart is done.
	                    new ConnectTask().execute();
		            }
				}
				, "重新连接" //	btn1
				, "取消"     //	btn2
				, ""           //	btn3
			);
	}

	private class ConnectTask extends AsyncTask<String, String, String>
    {
		private AlertDialog dialog;

		@Override
        protected void onPreExecute()
        {
			// The dialog is created in onPreExecute on the main thread, so it exists when
			// doInBackground uses its context.
			dialog = SPPopupWaiting.popup(SPNCConfigActivity.this, "请稍候", null, "").dialog();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result)
        {
        	dialog.dismiss();
    		finish();
            super.onPostExecute(result);
        }

		@Override
		protected String doInBackground(String... params)
		{
			SPNCServiceManagement.stopNC(SPNCConfigActivity.this);
			// Two seconds pass between stopping and starting NC.
			SPSystemUtil.sleepEx(2000L);
			SPNCServiceManagement.startNC(dialog.getContext(), SPNCServiceManagement.mNCData);

			return	null;
		}
    }
}
