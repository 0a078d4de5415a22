package com.taldatix.panelsync.mediarewards.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.google.android.material.textfield.TextInputEditText;

/**
 * A text field of the sign-in forms that reports keys before the soft keyboard takes them. While
 * the keyboard is open the back key would only close it; the listener lets the form leave its
 * screen at once.
 */
public class KeyInterceptingTextInputEditText extends TextInputEditText {

    private InterceptingKeyListener interceptingKeyListener;

    public KeyInterceptingTextInputEditText(Context context) {
        super(context);
    }

    public KeyInterceptingTextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyInterceptingTextInputEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setInterceptingKeyListener(InterceptingKeyListener listener) {
        this.interceptingKeyListener = listener;
    }

    /**
     * The listener captures its fragment, so it is removed when the fragment is destroyed.
     */
    public void removeInterceptingKeyListener() {
        this.interceptingKeyListener = null;
    }

    /**
     * The key still goes on to the keyboard and the field after the listener has seen it.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (interceptingKeyListener != null) {
            interceptingKeyListener.onKey(keyCode, event);
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public interface InterceptingKeyListener {
        void onKey(int keyCode, KeyEvent event);
    }
}
