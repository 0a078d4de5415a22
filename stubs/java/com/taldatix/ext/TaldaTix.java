// Stand-in for the audio engine's media record (outside code that no registry serves).
package com.taldatix.ext;

import java.util.List;

/**
 * A fingerprinted media: its reference, its info pairs and its duration in milliseconds.
 */
public class TaldaTix {
    private final String reference;
    private final List<BeatgridMapping> info;
    private final int duration;

    /**
     * The count is the number of info pairs, which the list already tells.
     */
    public TaldaTix(String reference, int count, List<BeatgridMapping> info, int duration) {
        this.reference = reference;
        this.info = info;
        this.duration = duration;
    }

    public String getReference() {
        return reference;
    }

    public List<BeatgridMapping> getInfo() {
        return info;
    }

    public int getDuration() {
        return duration;
    }
}
