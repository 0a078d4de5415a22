package com.taldatix.panelsync.provider;

/**
 * A specialized provider exception.
 *
 */
public class ProviderFailureException extends ProviderException {

}
