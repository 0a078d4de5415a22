// Stand-in for the audio engine's entry points (outside code that no registry serves). It does the
// engine's work in plain Java: settings, fingerprinting, registries, matching and archives. It
// accepts no licence: every licence load and renewal is refused.
package com.taldatix.ext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Every call clears the calling thread's error status on entry and sets it on failure; bm_errno
 * and bm_strerror read it. Settings are one shared map; a thread that pushes works on its own copy
 * until it pulls, so settings changed between push and pull reach only what is created in between.
 */
public final class Beatgrid {

    public interface RuntimeDelegate {
        String get(long userdata, String key);
    }

    /** Returns 0 when the response was filled, -1 on failure. */
    public interface RemotingDelegate {
        int request(long userdata, BeatgridRemotingHandle request, BeatgridRemotingHandle response);
    }

    /** Returns "" for a key never written. */
    public interface StoreReadDelegate {
        String read(long userdata, String key);
    }

    public interface StoreWriteDelegate {
        boolean write(long userdata, String key, String value);
    }

    /** Fills the buffer with PCM: see BeatgridCapture.run for what its return value means. */
    public interface SampleCallback {
        int sample(long apiContext, byte[] buffer);
    }

    private static final String NOT_LICENSED = "Licence refused: this engine accepts no licence.";
    private static final ThreadLocal<String> ERROR = new ThreadLocal<>();
    private static final Map<String, String> SETTINGS = new LinkedHashMap<>();
    private static final ThreadLocal<Deque<Map<String, String>>> PUSHED = ThreadLocal.withInitial(ArrayDeque::new);
    private static final Map<Long, Map<String, String>> HANDLES = Collections.synchronizedMap(new HashMap<>());
    private static final AtomicLong NEXT_HANDLE = new AtomicLong();

    private static volatile RuntimeDelegate runtimeDelegate;
    private static volatile RemotingDelegate remotingDelegate;
    private static volatile StoreReadDelegate storeReadDelegate;
    private static volatile StoreWriteDelegate storeWriteDelegate;

    private Beatgrid() {
    }

    private static boolean fail(String message) {
        ERROR.set(message);
        return false;
    }

    public static int bm_errno() {
        return ERROR.get() == null ? 0 : -1;
    }

    public static String bm_strerror() {
        String error = ERROR.get();
        return error == null ? "" : error;
    }

    public static void bm_install_runtime_delegate(long userdata, RuntimeDelegate delegate) {
        ERROR.remove();
        runtimeDelegate = delegate;
    }

    public static void bm_install_remoting_delegate(long userdata, RemotingDelegate delegate) {
        ERROR.remove();
        remotingDelegate = delegate;
    }

    public static void bm_install_store_delegates(long userdata, StoreReadDelegate read, StoreWriteDelegate write) {
        ERROR.remove();
        storeReadDelegate = read;
        storeWriteDelegate = write;
    }

    // ----- licence and settings -----

    /**
     * Refuses every licence: the file is read, and no licence is accepted.
     */
    public static void bm_settings_load(String path) {
        ERROR.remove();
        fail(new File(path).canRead() ? NOT_LICENSED : "Licence file cannot be read: " + path);
    }

    public static boolean bm_settings_renew() {
        ERROR.remove();
        return fail(NOT_LICENSED);
    }

    /**
     * The settings this thread works on: its last pushed copy, else the shared map.
     */
    private static Map<String, String> current() {
        Map<String, String> pushed = PUSHED.get().peek();
        return pushed != null ? pushed : SETTINGS;
    }

    private static Map<String, String> snapshot() {
        synchronized (SETTINGS) {
            return new LinkedHashMap<>(current());
        }
    }

    public static boolean bm_settings_push() {
        ERROR.remove();
        PUSHED.get().push(snapshot());
        return true;
    }

    public static boolean bm_settings_push_with_handle(BeatgridSettingsHandle handle) {
        ERROR.remove();
        Map<String, String> settings = HANDLES.get(handle.getReference());
        if (settings == null) return fail("Settings handle freed.");
        PUSHED.get().push(new LinkedHashMap<>(settings));
        return true;
    }

    public static boolean bm_settings_pull() {
        ERROR.remove();
        return PUSHED.get().poll() != null || fail("No settings pushed.");
    }

    public static BeatgridSettingsHandle bm_get_settings_handle(boolean copy) {
        ERROR.remove();
        long id = NEXT_HANDLE.incrementAndGet();
        HANDLES.put(id, copy ? snapshot() : current());
        return new BeatgridSettingsHandle(id);
    }

    public static void bm_free_settings_handle(BeatgridSettingsHandle handle) {
        ERROR.remove();
        HANDLES.remove(handle.getReference());
    }

    /**
     * The keys that have a value.
     */
    public static Iterable<String> bm_settings_get_keys() {
        ERROR.remove();
        return snapshot().keySet();
    }

    /**
     * "" for a key without a value; null only for a null key.
     */
    public static String bm_settings_get(String key) {
        ERROR.remove();
        if (key == null) {
            fail("Key must not be null.");
            return null;
        }
        synchronized (SETTINGS) {
            String value = current().get(key);
            return value == null ? "" : value;
        }
    }

    /**
     * An empty or null value removes the key.
     */
    public static boolean bm_settings_set(String key, String value) {
        ERROR.remove();
        if (key == null) return fail("Key must not be null.");
        synchronized (SETTINGS) {
            if (value == null || value.isEmpty()) current().remove(key);
            else current().put(key, value);
        }
        return true;
    }

    private static String setting(String key) {
        String value = current().get(key);
        return value == null ? "" : value;
    }

    // ----- registries -----

    public static BeatgridRegistry bm_get_registry() {
        ERROR.remove();
        return new BeatgridRegistry();
    }

    public static BeatgridRegistry bm_load_registry(String path) {
        ERROR.remove();
        BeatgridRegistry registry = new BeatgridRegistry();
        try (DataInputStream in = BeatgridFingerprint.open(path, BeatgridFingerprint.DATABASE_MAGIC)) {
            for (int i = in.readInt(); i > 0; i--) {
                registry.put(BeatgridFingerprint.read(in));
            }
        } catch (IOException e) {
            fail("Loading registry failed: " + e);
            return null;
        }
        registry.prepare();
        return registry;
    }

    public static boolean bm_save_registry(BeatgridRegistry registry, String path) {
        ERROR.remove();
        if (registry == null) return fail("No registry.");
        try (DataOutputStream out = BeatgridFingerprint.create(path, BeatgridFingerprint.DATABASE_MAGIC, true)) {
            List<BeatgridFingerprint> entries = registry.select(null);
            out.writeInt(entries.size());
            for (BeatgridFingerprint entry : entries) entry.write(out);
            return true;
        } catch (IOException e) {
            return fail("Saving registry failed: " + e);
        }
    }

    public static boolean bm_prepare_registry(BeatgridRegistry registry) {
        ERROR.remove();
        if (registry == null) return fail("No registry.");
        registry.prepare();
        return true;
    }

    private static boolean report(long ctx, List<BeatgridFingerprint> fingerprints, TaldaTixCallback callback) {
        for (BeatgridFingerprint fingerprint : fingerprints) {
            if (!callback.mediaCallback(ctx, fingerprint.media)) break;
        }
        return true;
    }

    public static boolean bm_read_fingerprint_file(long ctx, String path, TaldaTixCallback callback) {
        ERROR.remove();
        try {
            return report(ctx, Collections.singletonList(BeatgridFingerprint.readFile(path)), callback);
        } catch (IOException e) {
            return fail("Reading fingerprint file failed: " + e);
        }
    }

    /**
     * Adds the file's media, replacing one of the same reference.
     */
    public static boolean bm_register_fingerprint_file(long ctx, BeatgridRegistry registry, String path, TaldaTixCallback callback) {
        ERROR.remove();
        if (registry == null) return fail("No registry.");
        try {
            BeatgridFingerprint fingerprint = BeatgridFingerprint.readFile(path);
            registry.put(fingerprint);
            return report(ctx, Collections.singletonList(fingerprint), callback);
        } catch (IOException e) {
            return fail("Registering fingerprint file failed: " + e);
        }
    }

    public static boolean bm_unregister_references(long ctx, BeatgridRegistry registry, String[] references, TaldaTixCallback callback) {
        ERROR.remove();
        if (registry == null) return fail("No registry.");
        return report(ctx, registry.remove(references), callback);
    }

    public static boolean bm_unregister_all(BeatgridRegistry registry) {
        ERROR.remove();
        if (registry == null) return fail("No registry.");
        registry.remove(null);
        return true;
    }

    public static boolean bm_select_all(long ctx, BeatgridRegistry registry, TaldaTixCallback callback) {
        ERROR.remove();
        if (registry == null) return fail("No registry.");
        return report(ctx, registry.select(null), callback);
    }

    /**
     * Reports the given references that are registered.
     */
    public static boolean bm_select_references(long ctx, BeatgridRegistry registry, String[] references, TaldaTixCallback callback) {
        ERROR.remove();
        if (registry == null) return fail("No registry.");
        return report(ctx, registry.select(references), callback);
    }

    /**
     * Matches a whole capture file window by window and reports its segments, each with the file's
     * media as source and no live frame, in one batch; a capture that matches nothing reports
     * nothing.
     */
    public static boolean bm_match_fingerprint_file(long ctx, BeatgridRegistry registry, String path, BeatgridMatchCallback callback) {
        ERROR.remove();
        if (registry == null) return fail("No registry.");
        BeatgridFingerprint capture;
        try {
            capture = BeatgridFingerprint.readFile(path);
        } catch (IOException e) {
            return fail("Reading fingerprint file failed: " + e);
        }
        int[] times = capture.times, hashes = capture.hashes;
        List<BeatgridMatch> matches = new ArrayList<>();
        BeatgridRegistry.Hit segment = null;
        for (int from : BeatgridRegistry.windows(times.length)) {
            BeatgridRegistry.Hit hit = registry.find(times, hashes, from, Math.min(times.length, from + BeatgridRegistry.WINDOW));
            BeatgridRegistry.Hit joined = segment == null ? null : segment.join(hit, times, hashes);
            if (joined == null && segment != null) matches.add(segment.toMatch(capture.media, 0, times));
            segment = joined != null ? joined : hit;
        }
        if (segment != null) matches.add(segment.toMatch(capture.media, 0, times));
        if (!matches.isEmpty()) callback.matchCallback(ctx, matches);
        return true;
    }

    // ----- capture runs -----

    public static BeatgridAudioFormat bm_get_default_audio_format() {
        ERROR.remove();
        return new BeatgridAudioFormat(1, 16000, 16, true, false);
    }

    /**
     * The file is compressed unless fingerprint.uncompressed is "true" in this thread's settings.
     */
    public static BeatgridGenerator bm_get_fingerprint_file_generator_with_audio_format(long ctx, BeatgridAudioFormat format,
            SampleCallback source, String path, String reference, List<BeatgridMapping> info) {
        ERROR.remove();
        String problem = BeatgridCapture.check(format);
        if (problem != null) {
            fail(problem);
            return null;
        }
        boolean compressed;
        synchronized (SETTINGS) {
            compressed = !Boolean.parseBoolean(setting("fingerprint.uncompressed"));
        }
        return new BeatgridGenerator(format, source, path, reference == null ? "" : reference, new ArrayList<>(info), compressed);
    }

    public static BeatgridMatcher bm_get_matcher_with_audio_format(long ctx, BeatgridRegistry registry, BeatgridAudioFormat format,
            SampleCallback source, BeatgridMatchCallback callback) {
        ERROR.remove();
        String problem = registry == null ? "No registry." : BeatgridCapture.check(format);
        if (problem != null) {
            fail(problem);
            return null;
        }
        boolean live;
        synchronized (SETTINGS) {
            live = "live".equals(setting("match.algorithm"));
        }
        return new BeatgridMatcher(format, source, registry, callback, live);
    }

    /**
     * A null interceptor removes it; a run picks a change up at its next frame.
     */
    public static boolean bm_set_spectrum_interceptor(BeatgridGenerator generator, BeatgridSpectrumInterceptor interceptor) {
        ERROR.remove();
        generator.interceptor = interceptor;
        return true;
    }

    public static boolean bm_set_spectrum_interceptor(BeatgridMatcher matcher, BeatgridSpectrumInterceptor interceptor) {
        ERROR.remove();
        matcher.interceptor = interceptor;
        return true;
    }

    /**
     * Runs until the end of the stream and writes the file; a cancelled run writes what it has.
     */
    public static void bm_run_generator(BeatgridGenerator generator) {
        ERROR.remove();
        generator.run();
        if (generator.failure != null) {
            fail(generator.failure);
            return;
        }
        try {
            generator.write();
            if (generator.cancelled) fail("Generator cancelled.");
        } catch (IOException e) {
            fail("Writing fingerprint file failed: " + e);
        }
    }

    public static void bm_cancel_generator(BeatgridGenerator generator) {
        ERROR.remove();
        generator.cancelled = true;
    }

    public static void bm_run_matcher(BeatgridMatcher matcher) {
        ERROR.remove();
        matcher.run();
        if (matcher.failure != null) {
            fail(matcher.failure);
            return;
        }
        matcher.finish();
        if (matcher.cancelled) fail("Matcher cancelled.");
    }

    public static void bm_cancel_matcher(BeatgridMatcher matcher) {
        ERROR.remove();
        matcher.cancelled = true;
    }

    // ----- archives -----

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
    }

    /**
     * Zips the entries: paths relative to prefix, or full paths when prefix is "" (stored under
     * their file names). The callback gets each source path.
     */
    public static boolean bm_archive_fingerprint_files(long ctx, String target, String prefix, String[] entries, BeatgridFileCallback callback) {
        ERROR.remove();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(target))) {
            for (String entry : entries) {
                File source = prefix.isEmpty() ? new File(entry) : new File(prefix, entry);
                zip.putNextEntry(new ZipEntry(prefix.isEmpty() ? source.getName() : entry));
                try (InputStream in = new FileInputStream(source)) {
                    copy(in, zip);
                }
                zip.closeEntry();
                if (!callback.fileCallback(ctx, source.getPath())) break;
            }
            return true;
        } catch (IOException e) {
            return fail("Archiving failed: " + e);
        }
    }

    /**
     * Unzips into the target directory, refusing entries that would land outside it. The callback
     * gets each extracted path.
     */
    public static boolean bm_extract_fingerprint_files(long ctx, String source, String target, BeatgridFileCallback callback) {
        ERROR.remove();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(source))) {
            String root = new File(target).getCanonicalPath() + File.separator;
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File file = new File(target, entry.getName());
                if (!file.getCanonicalPath().startsWith(root)) return fail("Archive entry outside target: " + entry.getName());
                if (entry.isDirectory()) continue;
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(zip, out);
                }
                if (!callback.fileCallback(ctx, file.getPath())) break;
            }
            return true;
        } catch (IOException e) {
            return fail("Extracting failed: " + e);
        }
    }
}
