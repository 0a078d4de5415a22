package com.taldatix.mobilesync;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.taldatix.mobilesync.provider.AudioContext;
import com.taldatix.mobilesync.provider.ContextProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The audio matching jobs through the MobileSync runtime, sessions and tasks, with the engine
 * stand-in doing the fingerprinting. They begin behind the licence check: the runtime is never
 * configured, which only test mode would refuse. The microphone is replaced by an AudioOverride
 * that plays synthetic tunes, the way the app's speed test replays a recording.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioMatchingTest {

    /** The tune that the next capture plays: seed, start and end in milliseconds. */
    private static int[] tune;

    private MobileSyncSession session;
    private File dir;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        session = playbackRuntime(app).createSession();
        dir = app.getCacheDir();
    }

    @After
    public void tearDown() throws Exception {
        dropSharedRuntime(RuntimeEnvironment.getApplication());
    }

    /**
     * A new process-wide runtime on the test's application, whose captures play the tune set by
     * record instead of the microphone.
     */
    public static MobileSyncRuntime playbackRuntime(Application app) throws Exception {
        dropSharedRuntime(app);
        ContextProvider base = new MobileSyncContext(app);
        return MobileSyncExtension.getRuntime(new ContextProvider.Builder(base)
                .setAudioContext(new AudioContext.Wrapper(base) {
                    @Override
                    public AudioVisitor getAudioVisitor(int sampleRate, int channelMask, int format) {
                        return new Playback(render(tune[0], tune[1], tune[2], sampleRate));
                    }
                }).build());
    }

    @Test
    public void generatorTaskTurnsARecordingIntoAFingerprintFile() {
        File file = record("ad-1", 1, 0, 6000);
        AtomicReference<MobileSyncMedia> read = new AtomicReference<>();
        session.readMedia(file, read::set);
        await(() -> read.get() != null);
        assertEquals("ad-1", read.get().getReference());
        assertEquals("tv", read.get().getInfo().get("channel"));
        assertEquals(6000, read.get().getDuration(), 50);
    }

    @Test
    public void captureMatchesItsReferenceAtTheOffsetAndOtherSoundsDoNot() {
        File reference = record("ad-1", 1, 0, 20000);
        File capture = record("capture", 1, 5000, 15000);
        File other = record("other", 2, 0, 10000);
        AtomicReference<MobileSyncException> done = new AtomicReference<>();
        session.registerMedia(reference, null, e -> done.set(e == null ? new MobileSyncException("ok") : e));
        await(() -> done.get() != null);
        assertEquals("ok", done.get().getMessage());

        List<MobileSyncMatch> matches = match(capture);
        assertEquals(1, matches.size());
        MobileSyncMatch match = matches.get(0);
        assertEquals("ad-1", match.getMedia().getReference());
        assertEquals("capture", match.getSourceMedia().getReference());
        assertEquals(5000, match.getFirstFrame() - match.getFirstSampleFrame(), 16);
        assertTrue(match.getLastSampleFrame() - match.getFirstSampleFrame() > 8000);
        assertTrue((Float) match.getExtras().get("score") > 0.65f);

        assertTrue(match(other).isEmpty());
    }

    @Test
    public void aFileListenerWithoutACompletionHearsOfEveryArchivedAndExtractedFile() throws Exception {
        File source = new File(dir, "fingerprints"), target = new File(dir, "extracted"), archive = new File(dir, "all.car");
        assertTrue(source.mkdirs() && target.mkdirs());
        List<File> files = List.of(new File(source, "a.cas"), new File(source, "b.cas"));
        for (File file : files) Files.write(file.toPath(), file.getName().getBytes());
        List<File> archived = new CopyOnWriteArrayList<>(), extracted = new CopyOnWriteArrayList<>();
        session.archiveFingerprintFiles(archive, source, files, archived::add, null);
        await(() -> archived.size() == 2);
        session.extractFingerprintFiles(archive, target, extracted::add, null);
        await(() -> extracted.size() == 2);
        assertEquals("b.cas", new String(Files.readAllBytes(new File(target, "b.cas").toPath())));
    }

    @Test
    public void blockingCaptureHandsOnOnlyTheBytesThatEachHardwareReadFilled() throws Exception {
        // Every hardware read fills half of the buffer it is given.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean isBlocking) {
                for (int i = 0; i < size / 2; i++) buffer.put(i, (byte) 0x11);
                return size / 2;
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        dropSharedRuntime(app);
        AtomicInteger heard = new AtomicInteger(), stale = new AtomicInteger();
        ContextProvider base = new MobileSyncContext(app);
        MobileSyncRuntime runtime = MobileSyncExtension.getRuntime(new ContextProvider.Builder(base)
                .setAudioContext(new AudioContext.Wrapper(base) {
                    @Override
                    public AudioVisitor getAudioVisitor(int sampleRate, int channelMask, int format) {
                        return new AudioVisitor() {
                            @Override
                            public int visit(byte[] data, int off, int len) {
                                for (int i = off; i < off + len; i++) if (data[i] != 0x11) stale.incrementAndGet();
                                heard.addAndGet(len);
                                return len;
                            }

                            @Override
                            public void mark() {
                            }

                            @Override
                            public void drain() {
                            }

                            @Override
                            public void close() {
                            }
                        };
                    }
                }).build());
        runtime.pushConfiguration();
        runtime.setProperty("mobilesync.capture_non_blocking", "false");
        MobileSyncSession blocking = runtime.createSession();
        runtime.pullConfiguration();
        AtomicReference<MobileSyncException> done = new AtomicReference<>();
        MobileSyncTask task = blocking.createGeneratorTask(new File(dir, "mic.cas"), "mic", Map.of(),
                e -> done.set(e == null ? new MobileSyncException("ok") : e));
        task.resume();
        await(() -> heard.get() >= 64000);
        task.stop();
        await(() -> done.get() != null);
        assertEquals("ok", done.get().getMessage());
        assertEquals(0, stale.get());
    }

    private List<MobileSyncMatch> match(File capture) {
        List<MobileSyncMatch> matches = Collections.synchronizedList(new ArrayList<>());
        AtomicReference<Boolean> done = new AtomicReference<>();
        session.matchMedia(capture, matches::add, e -> done.set(e == null));
        await(() -> done.get() != null);
        assertTrue(done.get());
        return matches;
    }

    /** Drops the process-wide runtime, so the next caller makes one on this application; grants capture. */
    public static void dropSharedRuntime(Application app) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Field shared = MobileSync.class.getDeclaredField("sharedRuntime");
        shared.setAccessible(true);
        shared.set(null, null);
    }

    private File record(String reference, int seed, int from, int to) {
        return record(session, new File(dir, reference + ".cas"), reference, seed, from, to);
    }

    /** Runs a generator task over the given stretch of a tune into the file. */
    public static File record(MobileSyncSession session, File file, String reference, int seed, int from, int to) {
        tune = new int[]{seed, from, to};
        AtomicReference<MobileSyncException> done = new AtomicReference<>();
        MobileSyncTask task = session.createGeneratorTask(file, reference,
                Map.of("channel", "tv", "title", reference, "image", reference + ".png"), e -> done.set(e == null ? new MobileSyncException("ok") : e));
        task.resume();
        await(() -> done.get() != null);
        assertEquals("ok", done.get().getMessage());
        return file;
    }

    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * 16-bit mono PCM in native order of [from, to) ms of a tune: notes of 120 to 400 ms, each of
     * one to three partials between 300 and 2900 Hz, drawn from the seed.
     */
    public static byte[] render(int seed, int from, int to, int rate) {
        Random random = new Random(seed);
        ByteBuffer pcm = ByteBuffer.allocate((int) ((long) (to - from) * rate / 1000) * 2).order(ByteOrder.nativeOrder());
        double[] frequencies = new double[0];
        long noteEnd = 0, noteStart = 0;
        for (long n = 0; n < (long) to * rate / 1000; n++) {
            if (n >= noteEnd) {
                noteStart = n;
                noteEnd = n + (120 + random.nextInt(280)) * rate / 1000;
                frequencies = new double[1 + random.nextInt(3)];
                for (int p = 0; p < frequencies.length; p++) frequencies[p] = 300 + random.nextInt(2600);
            }
            if (n < (long) from * rate / 1000 || !pcm.hasRemaining()) continue;
            double envelope = Math.min(1, Math.min(n - noteStart, noteEnd - n) / (0.01 * rate));
            double value = 0;
            for (double f : frequencies) value += 4000 * Math.sin(2 * Math.PI * f * n / rate);
            pcm.putShort((short) (envelope * value));
        }
        return pcm.array();
    }

    /** Plays PCM into the capture and ends the stream after it. */
    static final class Playback implements AudioContext.AudioOverride {
        private final byte[] pcm;
        private int position;

        Playback(byte[] pcm) {
            this.pcm = pcm;
        }

        @Override
        public int visit(byte[] data, int off, int len) {
            if (position >= pcm.length) return -1;
            int n = Math.min(data.length - off, pcm.length - position);
            System.arraycopy(pcm, position, data, off, n);
            position += n;
            return n;
        }

        @Override
        public void mark() {
        }

        @Override
        public void drain() {
        }

        @Override
        public void close() {
        }
    }
}
