package org.quanodor.appkit;

/**
 * AppKit delegate.
 */
public interface AppKitDelegate {

    /**
     * Called on start with the runtime.
     *
     * @param runtime handle.
     */
    void onStart(AppKitRuntime runtime);

}
