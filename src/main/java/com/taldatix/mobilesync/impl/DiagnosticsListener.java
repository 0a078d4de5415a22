package com.taldatix.mobilesync.impl;

/**
 * Defines a callback for device diagnostics change events.
 */
public interface DiagnosticsListener {
    /**
     * Called when the state of a diagnostics component changes.
     *
     * @param diagnostics The diagnostics instance.
     * @param type The diagnostics type that was changed.
     */
    default void onDiagnostics(Diagnostics diagnostics, DiagnosticsType type) {
    }
}
