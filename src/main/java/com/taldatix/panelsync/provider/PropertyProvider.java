package com.taldatix.panelsync.provider;

import java.io.IOException;
import java.util.concurrent.Executor;

import org.quanodor.appkit.provider.Provider;

/**
 * Deletes session and user properties on the server. Each call is true when the server accepted it.
 */
public interface PropertyProvider extends Provider {

    boolean deleteAllSessionProperties() throws IOException;

    boolean deleteAllUserProperties() throws IOException;

    boolean deleteSessionProperties(Iterable<String> propertyKeys) throws IOException;

    boolean deleteUserProperties(Iterable<String> propertyKeys) throws IOException;

    Executor getInviteExecutor();
}
