package com.taldatix.panelsync;

import org.quanodor.appkit.AppKitException;

/**
 * AppKitException for an invalid PanelSync state.
 */
public class PanelSyncStateException extends AppKitException {
    public PanelSyncStateException() {
        super();
    }

    public PanelSyncStateException(String msg) {
        super(msg);
    }
}
