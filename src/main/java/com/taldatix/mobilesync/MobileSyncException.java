/*
 * Unchecked root exception for the library. Because it extends RuntimeException, the MobileSync
 * factories can wrap any Throwable in it without throws clauses, and subclasses such as the
 * extension exception offer the same four constructor forms.
 */
package com.taldatix.mobilesync;

/**
 * The {@link MobileSyncException} class is a base class for further MobileSync-related exception types.
 */

public class MobileSyncException extends RuntimeException {

    //******************************************************************************************************************
    // constructors
    //******************************************************************************************************************

    public MobileSyncException() {
        super();
    }

    public MobileSyncException(String message) {
        super(message);
    }

    public MobileSyncException(Throwable throwable) {
        super(throwable);
    }

    public MobileSyncException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
