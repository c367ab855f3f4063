package com.garvira.comm.view;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * Popup with a spinning progress bar, closed by its owner with close(); a cancel button shows
 * only when it has a text.
 */
public class SPPopupWaiting extends SPPopup
{
    public static SPPopupWaiting popup(Context context, CharSequence title, CharSequence msg, CharSequence textCancel)
    {
        SPPopupWaiting dlg = new SPPopupWaiting();
        dlg.build(context, title, msg, new ProgressBar(context), null, null, textCancel);
        dlg.mDialog.show();
        return dlg;
    }

    protected SPPopupWaiting() {
        super(null);
    }

    @Override
    protected void onClosePopup(int which) {
    }
}
