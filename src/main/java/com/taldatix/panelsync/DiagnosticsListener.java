package com.taldatix.panelsync;

public interface DiagnosticsListener {
    /**
     * Called with the type that changed, on the registering thread.
     */
    void onDiagnostics(Diagnostics diagnostics, DiagnosticsType type);
}
