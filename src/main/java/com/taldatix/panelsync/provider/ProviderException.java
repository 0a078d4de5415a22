package com.taldatix.panelsync.provider;

/**
 * Exception thrown by providers.
 *
 */
public class ProviderException extends RuntimeException {

    /**
     * Unchecked, so providers can throw it, or ProviderFailureException, without declaring it.
     */
    public ProviderException() {
    }

    public ProviderException(String message) {
        super(message);
    }

    public ProviderException(Throwable cause) {
        super(cause);
    }

    public ProviderException(String message, Throwable cause) {
        super(message, cause);
    }
}
