package com.taldatix.mobilesync.impl;

/**
 * Defines the diagnostics type.
 */
public enum DiagnosticsType {
    /**
     * Battery level and pluged state changes.
     */
    BATTERY,
    /**
     * Headset pluged state changes.
     */
    HEADSET,
    /**
     * Connectivity state changes.
     */
    CONNECTIVITY;
}
