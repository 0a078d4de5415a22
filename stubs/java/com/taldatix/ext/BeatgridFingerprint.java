// Part of the stand-in for the audio engine (outside code that no registry serves): a media with its
// fingerprint, and the engine's own file formats for it.
package com.taldatix.ext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A media and its sub-fingerprints: the start time in milliseconds and the 32-bit hash of each
 * analysis frame. A fingerprint file (.cas) holds one, a registry database (.cad) many; both start
 * with a magic number and a compression flag, and gzip the rest when the flag is set.
 */
final class BeatgridFingerprint {
    static final int FILE_MAGIC = 0x42474650;
    static final int DATABASE_MAGIC = 0x42474442;

    final TaldaTix media;
    final int[] times;
    final int[] hashes;

    BeatgridFingerprint(TaldaTix media, int[] times, int[] hashes) {
        this.media = media;
        this.times = times;
        this.hashes = hashes;
    }

    /**
     * The frame that starts within half a hop of the given time, or -1.
     */
    int frameAt(int time) {
        int low = 0, high = times.length - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            if (times[mid] < time - BeatgridCapture.HOP_MS / 2) low = mid + 1;
            else if (times[mid] > time + BeatgridCapture.HOP_MS / 2) high = mid - 1;
            else return mid;
        }
        return -1;
    }

    static DataOutputStream create(String path, int magic, boolean compressed) throws IOException {
        OutputStream file = new FileOutputStream(path);
        DataOutputStream header = new DataOutputStream(file);
        header.writeInt(magic);
        header.writeBoolean(compressed);
        header.flush();
        return new DataOutputStream(new BufferedOutputStream(compressed ? new GZIPOutputStream(file) : file));
    }

    static DataInputStream open(String path, int magic) throws IOException {
        InputStream file = new BufferedInputStream(new FileInputStream(path));
        DataInputStream header = new DataInputStream(file);
        if (header.readInt() != magic) {
            file.close();
            throw new IOException("Not a " + (magic == FILE_MAGIC ? "fingerprint file" : "registry database") + ": " + path);
        }
        return new DataInputStream(header.readBoolean() ? new GZIPInputStream(file) : file);
    }

    void write(DataOutputStream out) throws IOException {
        out.writeUTF(media.getReference());
        out.writeInt(media.getInfo().size());
        for (BeatgridMapping mapping : media.getInfo()) {
            out.writeUTF(mapping.getKey());
            out.writeUTF(mapping.getValue());
        }
        out.writeInt(media.getDuration());
        out.writeInt(times.length);
        for (int i = 0; i < times.length; i++) {
            out.writeInt(times[i]);
            out.writeInt(hashes[i]);
        }
    }

    static BeatgridFingerprint read(DataInputStream in) throws IOException {
        String reference = in.readUTF();
        List<BeatgridMapping> info = new ArrayList<>();
        for (int i = in.readInt(); i > 0; i--) {
            info.add(new BeatgridMapping(in.readUTF(), in.readUTF()));
        }
        int duration = in.readInt();
        int[] times = new int[in.readInt()], hashes = new int[times.length];
        for (int i = 0; i < times.length; i++) {
            times[i] = in.readInt();
            hashes[i] = in.readInt();
        }
        return new BeatgridFingerprint(new TaldaTix(reference, info.size(), info, duration), times, hashes);
    }

    static BeatgridFingerprint readFile(String path) throws IOException {
        try (DataInputStream in = open(path, FILE_MAGIC)) {
            return read(in);
        }
    }
}
