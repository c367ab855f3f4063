/*
 * Builds and shows a message popup on top of SPPopup and returns it. msgbox() passes no content
 * view and up to three button texts. popup() is the one-button form with no listener.
 * onClosePopup() adds nothing here.
 */
package com.garvira.comm.view;

import android.content.Context;

/**
 * Message popup with up to three buttons; the listener hears which one closed it.
 */
public class SPPopupMsgBox extends SPPopup
{
    public static SPPopupMsgBox msgbox(Context context, CharSequence title, CharSequence msg, SPPopupClosedListener listener
                                     , CharSequence textYes, CharSequence textNo, CharSequence textCancel)
    {
        SPPopupMsgBox dlg = new SPPopupMsgBox(listener);
        dlg.build(context, title, msg, null, textYes, textNo, textCancel);
        // The dialog is shown before it is returned, so callers get a popup that is already
        // visible.
        dlg.mDialog.show();
        return dlg;
    }

    /** One OK button. */
    public static SPPopupMsgBox popup(Context context, CharSequence title, CharSequence msg)
    {
        return msgbox(context, title, msg, null, "确定", null, null);
    }

    protected SPPopupMsgBox(SPPopupClosedListener listener) {
        super(listener);
    }

    @Override
    protected void onClosePopup(int which) {
    }
}
