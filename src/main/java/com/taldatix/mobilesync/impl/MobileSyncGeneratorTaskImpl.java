/*
 * Runs fingerprint generation for one file as a task, driving a native generator through the
 * Beatgrid calls. prepareTask creates the generator and attaches any spectrum interceptor; runTask
 * runs it to completion and then clears it; cancelTask and setAnalyzer act on it only while it
 * exists. Every native call is wrapped in session.pushSettings and pullSettings. activate and
 * passivate adjust the session use count under the session lock, but only when the session
 * captures while stopped. On a successful run a GeneratorCallback is told about the file through
 * the session's callback handler.
 */
package com.taldatix.mobilesync.impl;

import android.os.Handler;

import com.taldatix.ext.Beatgrid;
import com.taldatix.ext.BeatgridAudioFormat;
import com.taldatix.ext.BeatgridGenerator;
import com.taldatix.ext.BeatgridSpectrumInterceptor;
import com.taldatix.mobilesync.MobileSync;
import com.taldatix.mobilesync.MobileSyncAnalyzer;
import com.taldatix.mobilesync.MobileSyncException;
import com.taldatix.mobilesync.MobileSyncGeneratorTask;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;

/**
 * This class provides Beatgrid generation task implementation
 */
final class MobileSyncGeneratorTaskImpl extends MobileSyncTaskImpl
        implements MobileSyncGeneratorTask {

  /**
   * This field stores the file to be processed
   */
  private final File file;

  /**
   * This field stores the media reference
   */
  private final String reference;

  /**
   * This field store media info
   */
  private final Map<String, String> info;

  /**
   * This field stores the generator
   */
  private BeatgridGenerator generator;

  /**
   * Main constructor
   *
   * @param session          sync session to be associated
   * @param file             file to be processed
   * @param reference        the file reference
   * @param info             media info
   * @param listenerHandler  handler for listener calls
   * @param completionListener listener told when the task completes
   * @param contextClassLoader   class loader to be associated
   */
  MobileSyncGeneratorTaskImpl(MobileSyncSessionImpl session, File file, String reference,
                              Map<String, String> info, Handler listenerHandler,
                              MobileSync.CompletionListener completionListener, ClassLoader contextClassLoader) {
    super(session, listenerHandler, completionListener, contextClassLoader);
    this.file = file;
    this.reference = reference;
    // Copying into an unmodifiable map means later changes to the caller's map do not affect what
    // is sent to the generator or reported to the callback.
    this.info = Collections.unmodifiableMap(new LinkedHashMap<>(info));
  }

  @Override
  protected BeatgridAudioFormat getDefaultAudioFormat() {
    // The finally restores the settings even when the native call throws, so each push has exactly
    // one matching pull.
    this.session.pushSettings();
    try {
      return Beatgrid.bm_get_default_audio_format();
    } finally {
      this.session.pullSettings();
    }
  }

  @Override
  protected void prepareTask(BeatgridAudioFormat audioFormat) {
    this.session.pushSettings();
    try {
      this.generator = Beatgrid.bm_get_fingerprint_file_generator_with_audio_format(
              0L, audioFormat,
              (apiContext, sample) -> callbackSample(sample),
              file.getAbsolutePath(), reference, MobileSyncConverters.convert(info));

      // A null generator means the native side failed, and bm_strerror gives its message.
      if (generator == null) {
        throw new MobileSyncException(Beatgrid.bm_strerror());
      }

      BeatgridSpectrumInterceptor spectrumInterceptor = this.spectrumInterceptor;
      if (spectrumInterceptor != null
              && !Beatgrid.bm_set_spectrum_interceptor(this.generator, spectrumInterceptor)) {
        throw new MobileSyncException(Beatgrid.bm_strerror());
      }
    } catch (MobileSyncException e) {
      // Exceptions that are already MobileSyncException pass through unchanged, so only other
      // throwables are wrapped and nothing is wrapped twice.
      throw e;
    } catch (Throwable e) {
      throw new MobileSyncException(e);
    } finally {
      this.session.pullSettings();
    }
  }

  @Override
  protected void activate(boolean clientRequest) {
    // The count is raised only for sessions that capture while stopped, and passivate lowers it
    // under the same condition, so the two must be called as a pair.
    if (this.session.isCaptureWhileStopped()) {
      Lock lock = this.session.getLock();
      lock.lock();
      try {
        this.session.increaseUseCount();
      } finally {
        lock.unlock();
      }
    }
  }

  @Override
  protected void passivate() {
    if (this.session.isCaptureWhileStopped()) {
      Lock lock = this.session.getLock();
      lock.lock();
      try {
        this.session.descreaseUseCount();
      } finally {
        lock.unlock();
      }
    }
  }

  @Override
  protected void runTask() {
    this.session.pushSettings();
    try {
      // begin clears any throwable left on this thread, so end rethrows only what was reported
      // during this generator run.
      this.errorReporter.begin();
      Beatgrid.bm_run_generator(this.generator);
      this.errorReporter.end();

      // The native error number is checked even when nothing was reported, because the generator
      // can fail without raising a Java exception.
      if (Beatgrid.bm_errno() != 0) {
        throw new MobileSyncException(Beatgrid.bm_strerror());
      }
    } finally {
      // Clearing the generator in the finally makes later cancelTask and setAnalyzer calls do
      // nothing, whether the run succeeded or failed.
      this.generator = null;
      this.session.pullSettings();
    }

    // The callback is posted only after a successful run, since any exception above leaves the
    // method before this point.
    if (this.callback instanceof GeneratorCallback) {
      this.session.getCallbackHandler().post(() -> {
        ((GeneratorCallback) callback).onFile(MobileSyncGeneratorTaskImpl.this,
                file, reference, info);
      });
    }
  }

  @Override
  protected void cancelTask() {
    this.session.pushSettings();
    try {
      // The field is read once into a local, so a concurrent clearing by runTask cannot null it
      // between the check and the cancel call.
      BeatgridGenerator generator = this.generator;
      if (generator != null) {
        Beatgrid.bm_cancel_generator(generator);
      }
    } finally {
      this.session.pullSettings();
    }
  }

  @Override
  public void setAnalyzer(final MobileSyncAnalyzer analyzer) {
    super.setAnalyzer(analyzer);
    BeatgridGenerator generator = this.generator;
    // A generator that exists already gets the interceptor as it stands after the base class has
    // handled the new analyzer. Before prepareTask, the interceptor is attached there instead.
    if (generator != null) {
      if (!Beatgrid.bm_set_spectrum_interceptor(generator, spectrumInterceptor)) {
        throw new MobileSyncException(Beatgrid.bm_strerror());
      }
    }
  }

}
