package org.quanodor.appkit;

/**
 * Dynamically registered application loader.
 */
public interface DynamicLoader extends ManifestLoader {
}
