// Stand-in for the audio engine's fingerprint file generator (outside code that no registry serves).
package com.taldatix.ext;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Fingerprints the pulled audio and writes it, with its reference and info, to a fingerprint file
 * when the run ends.
 */
public class BeatgridGenerator extends BeatgridCapture {
    private final String path;
    private final String reference;
    private final List<BeatgridMapping> info;
    private final boolean compressed;

    BeatgridGenerator(BeatgridAudioFormat format, Beatgrid.SampleCallback source, String path, String reference,
                      List<BeatgridMapping> info, boolean compressed) {
        super(format, source);
        this.path = path;
        this.reference = reference;
        this.info = info;
        this.compressed = compressed;
    }

    @Override
    boolean onFrame() {
        return true;
    }

    void write() throws IOException {
        TaldaTix media = new TaldaTix(reference, info.size(), info, duration());
        try (DataOutputStream out = BeatgridFingerprint.create(path, BeatgridFingerprint.FILE_MAGIC, compressed)) {
            new BeatgridFingerprint(media, Arrays.copyOf(times, count), Arrays.copyOf(hashes, count)).write(out);
        }
    }
}
