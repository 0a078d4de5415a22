package com.taldatix.panelsync.mediarewards.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A text button with no fill or border, only the theme's press ripple, for the action rows of the
 * help list.
 */
public class TransparentButton extends AppCompatButton {

    public TransparentButton(Context context) {
        this(context, null);
    }

    public TransparentButton(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.borderlessButtonStyle);
    }
}
