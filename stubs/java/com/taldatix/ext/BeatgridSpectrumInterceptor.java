// Stand-in for the audio engine's spectrum hook (outside code that no registry serves).
package com.taldatix.ext;

import java.nio.ByteBuffer;

/**
 * Receives the power bins of each analysis frame as native-order floats; -1 ends the run.
 */
public interface BeatgridSpectrumInterceptor {
    int intercept(long apiContext, ByteBuffer data);
}
