package com.taldatix.panelsync;

import org.quanodor.appkit.AppKitException;

/**
 * Wraps a cause as an AppKitException and adds no message of its own.
 */
public class BackgroundException extends AppKitException {
    public BackgroundException(Throwable cause) {
        super(cause);
    }
}
