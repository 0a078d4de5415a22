package com.taldatix.mobilesync;

/**
 * The {@link MobileSyncExtensionException} class is a generic exception that can be thrown when an internal exception
 * condition occurs in a custom extension.
 */

public class MobileSyncExtensionException extends MobileSyncException {

    //******************************************************************************************************************
    // constructors
    //******************************************************************************************************************

    public MobileSyncExtensionException() {
        // As a MobileSyncException, it passes through the MobileSync factories unwrapped, and
        // handlers catching MobileSyncException receive it too.
        super();
    }

    public MobileSyncExtensionException(String message) {
        super(message);
    }

    public MobileSyncExtensionException(Throwable throwable) {
        super(throwable);
    }

    public MobileSyncExtensionException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
