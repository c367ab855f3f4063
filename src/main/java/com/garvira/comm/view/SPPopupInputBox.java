/*
 * Modal text prompt built from a vertical layout with a 240dp-wide EditText and an optional
 * checkbox, shown with OK and Cancel buttons. When the dialog closes, onClosePopup passes the
 * callback the typed text, which is null unless OK was pressed, together with the checkbox state.
 */
package com.garvira.comm.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garvira.comm.utils.SPViewUtil;

public class SPPopupInputBox extends SPPopup
{
    public interface SPInputBoxCallback {
        public void OnInputBoxText(String text, boolean checked);
    }

    private SPInputBoxCallback mCallback;
    private LinearLayout mRootView;
    private EditText mEditText;
    private CheckBox mCheckBox;
    
    public static SPPopupInputBox inputBox(Context context, CharSequence title, CharSequence chkTitle, SPInputBoxCallback callback) {
        // Plain text input, the title as hint, and an empty starting text.
        return inputBox(context, title, InputType.TYPE_CLASS_TEXT, chkTitle, null, null, callback);
    }
    
    public static SPPopupInputBox inputBox(Context context, CharSequence title, int inputType, CharSequence chkTitle, CharSequence hint, CharSequence text, SPInputBoxCallback callback)
    {
        SPPopupInputBox dlg = new SPPopupInputBox(callback);
        
        dlg.mRootView = new LinearLayout(context);
        int padding = (int)SPViewUtil.dp2px(context, 16);
        dlg.mRootView.setPadding(padding, padding, padding, padding);
        dlg.mRootView.setOrientation(LinearLayout.VERTICAL);
        dlg.mRootView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        
        dlg.mEditText = new EditText(context);
        dlg.mEditText.setInputType(inputType);
        // With no hint given, the title doubles as the hint.
        dlg.mEditText.setHint(hint == null ? title : hint);
        dlg.mEditText.setText(text == null ? "" : text);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)SPViewUtil.dp2px(context, 240), LinearLayout.LayoutParams.WRAP_CONTENT);
        dlg.mRootView.addView(dlg.mEditText, layoutParams);
        
        // The checkbox is always created so onClosePopup can read it, but it is added to the
        // layout only when chkTitle has text. When it is not shown it stays unchecked, so checked
        // is false.
        dlg.mCheckBox = new CheckBox(context);
        if( !TextUtils.isEmpty(chkTitle) ) {
            dlg.mCheckBox.setText(chkTitle);
            layoutParams = new LinearLayout.LayoutParams((int)SPViewUtil.dp2px(context, 240), LinearLayout.LayoutParams.WRAP_CONTENT);
            dlg.mRootView.addView(dlg.mCheckBox, layoutParams);
        }
        
        // Only OK and Cancel; the null neutral text leaves that button out.
        dlg.build(context, title, null, dlg.mRootView, "确定", "取消", null).show();
        return dlg;
    }
    
    protected SPPopupInputBox(SPInputBoxCallback c) {
        super(null);
        mCallback = c;
    }

    @Override
    protected void onClosePopup(int which)
    {
        String text = null;
        if( which == DialogInterface.BUTTON_POSITIVE ) {
            // Only OK reads the field. Cancel gives null, so a caller can tell a cancel from empty
            // input.
            text = mEditText.getText().toString();
        }
        if( mCallback != null ) {
            mCallback.OnInputBoxText(text, mCheckBox.isChecked());
        }
    }
}
