/*
 * Pre-IME key hook that clears focus when the back key is released and still passes the event on,
 * so the system's usual back handling, such as closing the keyboard, goes ahead.
 */
package com.cyvirix.andlibs.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that drops its focus when the back key is released while the IME is shown.
 *
 */
public class LSSearchEditText extends EditText {

    public LSSearchEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public LSSearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public LSSearchEditText(Context context) {
        super(context);
    }


    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        boolean ret = false;
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){
            //뒤로가기 처리
            clearFocus();
            ret = false;
        }
        else {
            // Back key down and every other key get the default pre-IME handling.
            ret = super.onKeyPreIme(keyCode, event);
        }

        return ret;
    }
}
