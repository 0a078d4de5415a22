package org.quanodor.appkit;

/**
 * Application loader type declared for the manifest.
 */
public interface ManifestLoader extends Loader {
}
