// Stand-in for the audio engine's registry of reference fingerprints (outside code that no registry
// serves).
package com.taldatix.ext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reference fingerprints by reference, and an index from hash to the frames that carry it. The
 * index is rebuilt when prepared, or on the next match after a change; a match works on the
 * entries and index of that moment, so registering on one thread while matching on another is safe.
 */
public class BeatgridRegistry {
    /** Windows of this many frames (about 4 s) are matched, one every STEP frames (about 1 s). */
    static final int WINDOW = 256;
    static final int STEP = 64;
    /** A window matches when at least this many frames compare, with a bit error rate below MAX_BER. */
    static final int MIN_FRAMES = 48;
    static final double MAX_BER = 0.35;
    /** Candidates checked per window, best voted first. */
    private static final int CANDIDATES = 5;

    private final Map<String, BeatgridFingerprint> entries = new LinkedHashMap<>();
    private List<BeatgridFingerprint> prepared;
    private Map<Integer, List<int[]>> index;

    public Info getInfo() {
        return new Info();
    }

    /**
     * This engine keeps every registry in process memory.
     */
    public static class Info {
        public boolean isLocal() {
            return true;
        }
    }

    synchronized void put(BeatgridFingerprint fingerprint) {
        entries.put(fingerprint.media.getReference(), fingerprint);
        prepared = null;
    }

    /**
     * Removes and returns the given references that are present, or all entries for null.
     */
    synchronized List<BeatgridFingerprint> remove(String[] references) {
        List<BeatgridFingerprint> removed = select(references);
        for (BeatgridFingerprint fingerprint : removed) {
            entries.remove(fingerprint.media.getReference());
        }
        prepared = null;
        return removed;
    }

    /**
     * The given references that are present, or all entries for null.
     */
    synchronized List<BeatgridFingerprint> select(String[] references) {
        if (references == null) {
            return new ArrayList<>(entries.values());
        }
        List<BeatgridFingerprint> selected = new ArrayList<>();
        for (String reference : references) {
            BeatgridFingerprint fingerprint = entries.get(reference);
            if (fingerprint != null) selected.add(fingerprint);
        }
        return selected;
    }

    synchronized void prepare() {
        if (prepared != null) return;
        prepared = new ArrayList<>(entries.values());
        index = new HashMap<>();
        for (int e = 0; e < prepared.size(); e++) {
            int[] hashes = prepared.get(e).hashes;
            for (int f = 0; f < hashes.length; f++) {
                if (hashes[f] == 0) continue;
                List<int[]> postings = index.get(hashes[f]);
                if (postings == null) index.put(hashes[f], postings = new ArrayList<>());
                postings.add(new int[]{e, f});
            }
        }
    }

    /**
     * The best reference for frames [from, to) of a capture, or null. References and time shifts
     * get a vote from each exact hash hit; the best voted are checked bit by bit.
     */
    Hit find(int[] times, int[] hashes, int from, int to) {
        List<BeatgridFingerprint> references;
        Map<Integer, List<int[]>> index;
        synchronized (this) {
            prepare();
            references = prepared;
            index = this.index;
        }
        Map<Long, Integer> votes = new HashMap<>();
        for (int i = from; i < to; i++) {
            List<int[]> postings = hashes[i] == 0 ? null : index.get(hashes[i]);
            if (postings == null) continue;
            for (int[] posting : postings) {
                long shift = Math.round((references.get(posting[0]).times[posting[1]] - times[i]) / (double) BeatgridCapture.HOP_MS);
                votes.merge(((long) posting[0] << 32) | (shift & 0xffffffffL), 1, Integer::sum);
            }
        }
        List<Map.Entry<Long, Integer>> ranked = new ArrayList<>(votes.entrySet());
        ranked.sort((a, b) -> b.getValue() - a.getValue());
        Hit best = null;
        for (Map.Entry<Long, Integer> candidate : ranked.subList(0, Math.min(CANDIDATES, ranked.size()))) {
            if (candidate.getValue() < 2) break;
            long key = candidate.getKey();
            Hit hit = Hit.verify(references.get((int) (key >>> 32)), (int) key * BeatgridCapture.HOP_MS, times, hashes, from, to);
            if (hit.isMatch() && (best == null || hit.errorRate() < best.errorRate())) best = hit;
        }
        return best;
    }

    /**
     * The first frame of each window over n frames: none below MIN_FRAMES, else every STEP frames,
     * and the last window ends at the last frame.
     */
    static List<Integer> windows(int n) {
        List<Integer> starts = new ArrayList<>();
        if (n < MIN_FRAMES) return starts;
        int start = 0;
        for (; start + WINDOW < n; start += STEP) starts.add(start);
        starts.add(Math.max(0, n - WINDOW));
        return starts;
    }

    /**
     * Frames [from, to) of a capture compared with a reference shifted by shift milliseconds.
     */
    static final class Hit {
        final BeatgridFingerprint reference;
        final int shift, from, to, compared, errors, exact;

        Hit(BeatgridFingerprint reference, int shift, int from, int to, int compared, int errors, int exact) {
            this.reference = reference;
            this.shift = shift;
            this.from = from;
            this.to = to;
            this.compared = compared;
            this.errors = errors;
            this.exact = exact;
        }

        static Hit verify(BeatgridFingerprint reference, int shift, int[] times, int[] hashes, int from, int to) {
            int compared = 0, errors = 0, exact = 0;
            for (int i = from; i < to; i++) {
                int j = hashes[i] == 0 ? -1 : reference.frameAt(times[i] + shift);
                if (j < 0 || reference.hashes[j] == 0) continue;
                compared++;
                errors += Integer.bitCount(hashes[i] ^ reference.hashes[j]);
                if (hashes[i] == reference.hashes[j]) exact++;
            }
            return new Hit(reference, shift, from, to, compared, errors, exact);
        }

        double errorRate() {
            return compared == 0 ? 1 : errors / (32.0 * compared);
        }

        boolean isMatch() {
            return compared >= MIN_FRAMES && errorRate() < MAX_BER;
        }

        /**
         * This segment grown by the next window's hit when both are the same reference at the
         * same shift and the window starts within the segment, else null.
         */
        Hit join(Hit next, int[] times, int[] hashes) {
            if (next == null || next.reference != reference || Math.abs(next.shift - shift) > BeatgridCapture.HOP_MS
                    || next.from > to) {
                return null;
            }
            Hit tail = verify(reference, shift, times, hashes, to, next.to);
            return new Hit(reference, shift, from, next.to, compared + tail.compared, errors + tail.errors, exact + tail.exact);
        }

        BeatgridMatch toMatch(TaldaTix source, long liveFrame, int[] times) {
            int first = times[from], last = times[to - 1] + BeatgridCapture.FRAME_MS;
            return new BeatgridMatch(source, reference.media, (float) (1 - errorRate()), compared, exact,
                    reference.hashes.length, liveFrame, first + shift, last + shift, first, last);
        }
    }
}
