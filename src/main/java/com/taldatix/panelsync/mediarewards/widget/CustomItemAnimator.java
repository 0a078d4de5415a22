package com.taldatix.panelsync.mediarewards.widget;

import androidx.recyclerview.widget.DefaultItemAnimator;

/**
 * Item animator for the details and timeline grids. Their cards are rebound on every rewards or
 * timeline update; without change animations a rebound card is redrawn in place instead of
 * cross-fading, so the grid does not flicker.
 */
public class CustomItemAnimator extends DefaultItemAnimator {

    public CustomItemAnimator() {
        setSupportsChangeAnimations(false);
    }
}
