package org.quanodor.appkit.provider;

/**
 * Interface that must be implemented by all providers.
 *
 */
public interface Provider
{
    /**
     * Provider initialization method.
     *
     * @param context The context for the provider.
     */
    void init( ProviderContext context );
}
