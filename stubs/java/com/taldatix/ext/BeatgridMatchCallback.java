// Stand-in for the audio engine's match callback (outside code that no registry serves).
package com.taldatix.ext;

import java.util.List;

/**
 * Called with each batch of matches; returning false stops the matching.
 */
public interface BeatgridMatchCallback {
    boolean matchCallback(long ctx, List<BeatgridMatch> matches);
}
