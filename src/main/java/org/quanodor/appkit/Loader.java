package org.quanodor.appkit;

/**
 * Base application loader type.
 */
public interface Loader {
}
