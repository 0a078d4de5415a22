package org.quanodor.appkit;

/**
 * Unchecked exception type for runtime errors, as reported by AppKitHandle.getError and
 * RuntimeCallback.onError.
 */
public class AppKitException extends RuntimeException {

    public AppKitException() {
        super();
    }

    /**
     * Construct object with message.
     *
     * @param message exception message.
     */
    public AppKitException(final String message) {
        super(message);
    }

    /**
     * Construct object with throwable cause.
     *
     * @param cause throwable.
     */
    public AppKitException(final Throwable cause) {
        super(cause);
    }

    /**
     * Construct object with throwable cause.
     *
     * @param message exception message.
     * @param cause throwable.
     */
    public AppKitException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
