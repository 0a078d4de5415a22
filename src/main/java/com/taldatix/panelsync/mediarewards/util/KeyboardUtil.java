package com.taldatix.panelsync.mediarewards.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Keeps the bottom of a screen above the soft keyboard. The window draws under a transparent
 * status bar, so the system does not resize it for the keyboard: while the keyboard is open the
 * content view gets a bottom padding of the keyboard's height instead.
 */
public class KeyboardUtil {

    private final View decorView;
    private final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener;

    public KeyboardUtil(Activity activity, View contentView) {
        this.decorView = activity.getWindow().getDecorView();
        this.onGlobalLayoutListener = () -> {
            Rect visible = new Rect();
            decorView.getWindowVisibleDisplayFrame(visible);
            // What of the screen lies below the visible frame is covered by the keyboard.
            int covered = decorView.getResources().getDisplayMetrics().heightPixels - visible.bottom;
            int padding = Math.max(covered, 0);
            if (contentView.getPaddingBottom() != padding) {
                contentView.setPadding(contentView.getPaddingLeft(), contentView.getPaddingTop(),
                        contentView.getPaddingRight(), padding);
            }
        };
    }

    /**
     * Called from onResume: every layout pass, the keyboard opening or closing included, updates
     * the padding.
     */
    public void enable() {
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    public void disable() {
        decorView.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
    }
}
