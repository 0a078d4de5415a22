package com.taldatix.panelsync.mediarewards.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Empty space at the foot of an overview tab, as tall as the bottom navigation (56 dp), so the
 * last content scrolls clear of the bar. With a single tab the bar is hidden, and the tab pulls the
 * filler up by the same 56 dp. Unlike a plain View, wrap_content gives that height and not all the
 * space that is left.
 */
public class OverviewFragmentSpaceFillerView extends View {

    private static final float BOTTOM_NAVIGATION_HEIGHT_DP = 56f;

    public OverviewFragmentSpaceFillerView(Context context) {
        super(context);
    }

    public OverviewFragmentSpaceFillerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                BOTTOM_NAVIGATION_HEIGHT_DP, getResources().getDisplayMetrics());
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }
}
