// Stand-in for the audio engine's live matcher (outside code that no registry serves).
package com.taldatix.ext;

import java.util.Collections;

/**
 * Matches the pulled audio against a registry about once a second, over the last four seconds. In
 * "live" mode (match.algorithm) each match is reported when found, with the capture position as
 * its live frame; otherwise matches of one reference at one shift are joined into a segment that is
 * reported when it ends.
 */
public class BeatgridMatcher extends BeatgridCapture {
    private final BeatgridRegistry registry;
    private final BeatgridMatchCallback callback;
    private final boolean live;
    private BeatgridRegistry.Hit segment;

    BeatgridMatcher(BeatgridAudioFormat format, Beatgrid.SampleCallback source, BeatgridRegistry registry,
                    BeatgridMatchCallback callback, boolean live) {
        super(format, source);
        this.registry = registry;
        this.callback = callback;
        this.live = live;
    }

    @Override
    boolean onFrame() {
        if (count % BeatgridRegistry.STEP != 0 || count < BeatgridRegistry.MIN_FRAMES) return true;
        BeatgridRegistry.Hit hit = registry.find(times, hashes, Math.max(0, count - BeatgridRegistry.WINDOW), count);
        if (live) {
            return hit == null || report(hit);
        }
        BeatgridRegistry.Hit joined = segment == null ? null : segment.join(hit, times, hashes);
        if (joined == null && segment != null && !report(segment)) return false;
        segment = joined != null ? joined : hit;
        return true;
    }

    /**
     * Reports the open segment once the run has ended.
     */
    void finish() {
        if (segment != null) report(segment);
        segment = null;
    }

    private boolean report(BeatgridRegistry.Hit hit) {
        long position = times[count - 1] + FRAME_MS;
        return callback.matchCallback(0L, Collections.singletonList(hit.toMatch(null, position, times)));
    }
}
