package com.taldatix.panelsync;

/**
 * Causes to which a rejection can be attributed.
 */
public enum RejectReason {
    OTHER,
    PERMISSION,
    SLEEP,
    OFFLINE,
    PLAYBACK,
    BLUETOOTH,
    HEADSET,
    BACKGROUND
}
