package org.quanodor.appkit.plugin;

/**
 * Lifecycle type for registrations.
 */
public enum RegistrationLifecycle
{
    CREATE,

    /**
     * This is the default lifecycle of every registration annotation in this package.
     */
    SERVICE
}
