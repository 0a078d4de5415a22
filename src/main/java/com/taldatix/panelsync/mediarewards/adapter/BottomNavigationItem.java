package com.taldatix.panelsync.mediarewards.adapter;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;

/**
 * {@link BottomNavigationItem} is a class which extends {@link AHBottomNavigationItem} and
 * has new attributes telling whether bottom navigation item should expand or not
 */
public class BottomNavigationItem extends AHBottomNavigationItem {

    /**
     * {@link #expandable} specifies if bottom navigation item list should expand or not
     */
    private boolean expandable;

    /**
     * {@link #drawableHeaderRes} represents bottom navigation item list header image
     */
    private Integer drawableHeaderRes;

    /**
     * drawableHeaderRes is a boxed Integer, so it can be null when an item has no list header
     * image. expandable is independent of it.
     */
    public BottomNavigationItem(@StringRes int titleRes, @DrawableRes int iconRes, @ColorRes int color, boolean expandable, @DrawableRes Integer drawableHeaderRes) {
        super(titleRes, iconRes, color);

        this.expandable = expandable;
        this.drawableHeaderRes = drawableHeaderRes;
    }

    /**
     * {@link #isExpandable()} specifies if item list should expand or not
     *
     * @return If item list should expand or not
     */
    public boolean isExpandable() {
        return expandable;
    }

    /**
     * {@link #getDrawableHeaderRes()} gets resource header id for item list
     *
     * @return List header resource id
     */
    public Integer getDrawableHeaderRes() {
        // May be null when no header image was given.
        return drawableHeaderRes;
    }
}
