package com.taldatix.panelsync;

/**
 * State categories that listeners can filter on.
 */
public enum DiagnosticsType {
    BATTERY,
    HEADSET,
    CONNECTIVITY,
    SCREEN
}
