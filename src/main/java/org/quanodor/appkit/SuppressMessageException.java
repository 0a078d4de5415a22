package org.quanodor.appkit;

/**
 * AppKitException subtype that is built only with or without a message, never with a cause.
 */
public class SuppressMessageException extends AppKitException {

    /**
     * Construct default object.
     */
    public SuppressMessageException() {
        super();
    }

    /**
     * Construct object with message.
     *
     * @param message exception message.
     */
    public SuppressMessageException(final String message) {
        super(message);
    }

}
