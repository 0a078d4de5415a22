// Stand-in for the audio engine's native handle type (outside code that no registry serves).
package com.taldatix.ext;

/**
 * A numbered handle to an object kept inside the engine.
 */
public class BeatgridNativeHandle {
    private final long reference;

    public BeatgridNativeHandle(long reference) {
        this.reference = reference;
    }

    public long getReference() {
        return reference;
    }
}
