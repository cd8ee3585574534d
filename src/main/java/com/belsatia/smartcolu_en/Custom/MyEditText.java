package com.belsatia.smartcolu_en.Custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that reports the Back key pressed while typing, before the soft keyboard closes.
 */
public class MyEditText extends EditText {

    public interface OnBackPressListener {
        void onBackPress();
    }

    OnBackPressListener mOnBackPressListener;

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBackPressListener(OnBackPressListener listener) {
        mOnBackPressListener = listener;
    }

    /**
     * Back reaches the view here first while the keyboard is up. The key then goes on as usual.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if(mOnBackPressListener != null) {
                mOnBackPressListener.onBackPress();
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
