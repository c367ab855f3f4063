/*
 * Base for modal AlertDialog popups that show orange message text and blue button labels. build()
 * wraps AlertDialog.Builder so the dialog it creates is kept in mDialog, cannot be cancelled by
 * Back or by touching outside, and reports onShow to this object. Every button click goes through
 * onClick, which dismisses the dialog and calls close(). close notifies the optional
 * SPPopupClosedListener according to the button, then hands the button code to the subclass's
 * onClosePopup. setTitle and setMessage change the dialog only after build() has created it and do
 * nothing before.
 */
package com.garvira.comm.view;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

public abstract class SPPopup implements DialogInterface.OnClickListener, DialogInterface.OnShowListener
{
    /**
     * Set by the overridden create() in build(); null until then.
     */
    protected AlertDialog mDialog = null;
    protected SPPopupClosedListener mListener = null;
    
    protected SPPopup(SPPopupClosedListener listener) {
        mListener = listener;
    }
    protected abstract void onClosePopup(int which);
    
    //================================================
    //	格式化输出
    //================================================
    /** 使用橙色输出 */
    public static CharSequence tintMessage(CharSequence msg) {
        // msg is joined into the HTML without escaping, so characters such as < or & inside it are
        // read as markup.
        return Html.fromHtml("<font color='#ff7900'>" + msg + "</font>");
    }
    
    /** 使用蓝色输出 */
    public static CharSequence tintButtonText(CharSequence text) {
        return Html.fromHtml("<font color='#13a0d6'>" + text + "</font>");
    }
    
    //================================================
    //	样式
    //================================================
    /** 使用一个白底黑字的主题 */
    public static int theme() {
        // Uses the Holo light alert theme below API 21 and the Material light alert theme from 21
        // on. The Material constants sit in @TargetApi helpers that are reached only on API 21 and
        // up.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AlertDialog.THEME_HOLO_LIGHT : themeL();
    }
    /** 使用一个全屏的主题 */
    public static int themeFS() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen : themeFSL();
    }
    
    @TargetApi(21)
    private static int themeL() {
        return android.R.style.Theme_Material_Light_Dialog_Alert;
    }
    @TargetApi(21)
    private static int themeFSL() {
        return android.R.style.Theme_Material_Light_NoActionBar_Fullscreen;
    }
    
    //================================================
    //	构造和布局
    //================================================
    protected AlertDialog.Builder build(Context context, CharSequence title, CharSequence message
                                      , View view, CharSequence textYes, CharSequence textNo, CharSequence textCancel)
    {
        // A button whose text is empty is left out. All buttons share this listener, so which
        // tells them apart.
        // show() creates through create() as well, so mDialog is always the dialog that shows.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, theme()) {
            @Override
            public AlertDialog create() {
                mDialog = super.create();
                // setCanceledOnTouchOutside exists only on the dialog, not on the Builder, so it
                // is set here on each dialog created.
                mDialog.setCanceledOnTouchOutside(false);
                mDialog.setOnShowListener(SPPopup.this);
                return mDialog;
            }
        };
        if( !TextUtils.isEmpty(title) ) {
            builder.setTitle(title);
        }
        if( !TextUtils.isEmpty(message) ) {
            builder.setMessage(tintMessage(message));
        }
        builder.setCancelable(false);
        if( view != null ) {
            builder.setView(view);
        }
        if( !TextUtils.isEmpty(textYes) ) {
            builder.setPositiveButton(tintButtonText(textYes), SPPopup.this);
        }
        if( !TextUtils.isEmpty(textNo) ) {
            builder.setNegativeButton(tintButtonText(textNo), SPPopup.this);
        }
        if( !TextUtils.isEmpty(textCancel) ) {
            builder.setNeutralButton(tintButtonText(textCancel), SPPopup.this);
        }
        // Creating a dialog now lets setTitle and setMessage work before show(). Items that
        // callers add to the returned builder afterwards appear only in the dialog that show()
        // creates later.
        builder.create();
        return builder;
    }
    
    public AlertDialog dialog() {
        return mDialog;
    }
    
    //================================================
    //	消息响应
    //================================================
    @Override
    public void onShow(DialogInterface dialog) {
        // 子类实现函数
    }
    
    public void close(int which)
    {
        // which is a button code or, for single-choice lists, an item index. Any other nonzero
        // value, including an item index, is reported as neutral, and 0 reports nothing.
        if( mListener != null ) {
            if( which == DialogInterface.BUTTON_POSITIVE ) {
                mListener.onDismissPositive(mDialog);
            } else if( which == DialogInterface.BUTTON_NEGATIVE ) {
                mListener.onDismissNegative(mDialog);
            } else if( which != 0 ) {
                mListener.onDismissNeutral(mDialog);
            }
        }
        
        // onClick has already dismissed the dialog, so this step matters when close() is called
        // directly.
        if( mDialog != null && mDialog.isShowing() ) {
            mDialog.dismiss();
        }
        
        // Runs after the listener and the dismiss, so a subclass can open a new popup from here.
        onClosePopup(which);
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        close(which);
    }
    
    //================================================
    //	更新
    //================================================
    public SPPopup setTitle(CharSequence title)
    {
        if( mDialog != null ) {
            mDialog.setTitle(title);
        }
        return this;
    }
    
    public SPPopup setMessage(CharSequence msg)
    {
        if( mDialog != null ) {
            mDialog.setMessage(tintMessage(msg));
        }
        return this;
    }
}
