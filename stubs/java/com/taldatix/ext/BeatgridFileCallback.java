// Stand-in for the audio engine's archive file callback (outside code that no registry serves).
package com.taldatix.ext;

/**
 * Called with the path of each file archived or extracted; returning false stops the work.
 */
public interface BeatgridFileCallback {
    boolean fileCallback(long ctx, String name);
}
