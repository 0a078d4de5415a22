// Stand-in for the audio engine's media callback (outside code that no registry serves).
package com.taldatix.ext;

/**
 * Called once per media an engine call reports; returning false stops the enumeration.
 */
public interface TaldaTixCallback {
    boolean mediaCallback(long ctx, TaldaTix media);
}
