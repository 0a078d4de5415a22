// Stand-in for the audio engine's match record (outside code that no registry serves).
package com.taldatix.ext;

/**
 * One match: the matched reference media and where the capture met it. Frames are milliseconds:
 * first/last frame in the reference, first/last sample frame in the capture, live frame the
 * capture position when a live match was found.
 */
public class BeatgridMatch {
    private final TaldaTix sourceMedia;
    private final TaldaTix media;
    private final float score;
    private final long totalFingerprintCount;
    private final long matchFingerprintCount;
    private final long mediaFingerprintCount;
    private final long liveFrame;
    private final long firstFrame;
    private final long lastFrame;
    private final long firstSampleFrame;
    private final long lastSampleFrame;

    BeatgridMatch(TaldaTix sourceMedia, TaldaTix media, float score, long totalFingerprintCount,
                  long matchFingerprintCount, long mediaFingerprintCount, long liveFrame,
                  long firstFrame, long lastFrame, long firstSampleFrame, long lastSampleFrame) {
        this.sourceMedia = sourceMedia;
        this.media = media;
        this.score = score;
        this.totalFingerprintCount = totalFingerprintCount;
        this.matchFingerprintCount = matchFingerprintCount;
        this.mediaFingerprintCount = mediaFingerprintCount;
        this.liveFrame = liveFrame;
        this.firstFrame = firstFrame;
        this.lastFrame = lastFrame;
        this.firstSampleFrame = firstSampleFrame;
        this.lastSampleFrame = lastSampleFrame;
    }

    public TaldaTix getSourceMedia() {
        return sourceMedia;
    }

    public TaldaTix getMedia() {
        return media;
    }

    public float getScore() {
        return score;
    }

    /**
     * Tempo and pitch changes are not measured; 0 tells the caller to leave them out.
     */
    public float getRelativeTempo() {
        return 0;
    }

    public float getRelativePitch() {
        return 0;
    }

    public long getTotalFingerprintCount() {
        return totalFingerprintCount;
    }

    public long getMatchFingerprintCount() {
        return matchFingerprintCount;
    }

    public long getMediaFingerprintCount() {
        return mediaFingerprintCount;
    }

    public long getLiveFrame() {
        return liveFrame;
    }

    public long getFirstFrame() {
        return firstFrame;
    }

    public long getLastFrame() {
        return lastFrame;
    }

    public long getFirstSampleFrame() {
        return firstSampleFrame;
    }

    public long getLastSampleFrame() {
        return lastSampleFrame;
    }
}
