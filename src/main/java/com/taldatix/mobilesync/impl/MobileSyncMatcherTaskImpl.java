/*
 * Runs a Beatgrid matcher as a session task. prepareTask builds the matcher with sample and match
 * callbacks, runTask blocks in bm_run_matcher until it ends, and cancelTask can ask it to stop
 * from another thread. Every native call is wrapped in session.pushSettings and pullSettings, with
 * the pull in a finally block. Matches arrive in callbackMatch, are converted to MobileSyncMatch
 * objects, and are posted to the listener handler and to the task callback's handler. The matcher
 * field is shared between the running thread and cancelTask and setAnalyzer, which copy it into a
 * local before use.
 */
package com.taldatix.mobilesync.impl;

import android.os.Handler;

import com.taldatix.ext.Beatgrid;
import com.taldatix.ext.BeatgridAudioFormat;
import com.taldatix.ext.BeatgridMatch;
import com.taldatix.ext.BeatgridMatcher;
import com.taldatix.ext.BeatgridSpectrumInterceptor;
import com.taldatix.mobilesync.MobileSync;
import com.taldatix.mobilesync.MobileSyncAnalyzer;
import com.taldatix.mobilesync.MobileSyncException;
import com.taldatix.mobilesync.MobileSyncMatch;
import com.taldatix.mobilesync.MobileSyncMatcherTask;
import com.taldatix.mobilesync.MobileSyncTask;
import com.taldatix.mobilesync.provider.AudioContext;

import java.util.ArrayList;
import java.util.List;

final class MobileSyncMatcherTaskImpl extends MobileSyncTaskImpl
        implements MobileSyncMatcherTask {
    
    private final MobileSync.MatchListener matchListener;
    /**
     * Read once from a session property; when true, match batches that arrive while the task is
     * stopping are dropped instead of delivered.
     */
    private final boolean suppressMatchWhileStopping;
    private BeatgridMatcher matcher;
    
    MobileSyncMatcherTaskImpl(MobileSyncSessionImpl session, Handler listenerHandler,
            MobileSync.MatchListener matchListener, MobileSync.CompletionListener completionListener, ClassLoader classloader) {
        super(session, listenerHandler, completionListener, classloader);
        
        this.matchListener = matchListener;

        final String SUPPRESS_MATCH_WHILE_STOPPING = "mobilesync.suppress_match_while_stopping";
        String suppressMatchWhileStopping = session.getProperty(SUPPRESS_MATCH_WHILE_STOPPING);
        // Only a value that Boolean.parseBoolean accepts as "true" (any letter case) turns
        // suppression on; an empty or any other value leaves it off.
        this.suppressMatchWhileStopping = !suppressMatchWhileStopping.isEmpty()
                && Boolean.parseBoolean(suppressMatchWhileStopping);
    }
    
    @Override
    protected BeatgridAudioFormat getDefaultAudioFormat() {
        session.pushSettings();
        try {
            return Beatgrid.bm_get_default_audio_format();
        } finally {
            session.pullSettings();
        }
    }
    
    @Override
    protected void prepareTask(BeatgridAudioFormat audioFormat) {
        session.pushSettings();
        try {
            // The 0L context is passed through unchanged, and the two lambdas route the library's
            // sample and match callbacks back into this task instance.
            matcher = Beatgrid.bm_get_matcher_with_audio_format(0L,
                    session.getRegistry(), audioFormat, (_api_context, _samples) -> callbackSample(_samples),
                    (_api_context, _matches) -> callbackMatch(_matches));
            if (matcher == null) {
                throw new MobileSyncException(Beatgrid.bm_strerror());
            }
            // Copied into a local so that the null check and the call see the same interceptor
            // even if the field changes concurrently.
            BeatgridSpectrumInterceptor spectrumInterceptor = this.spectrumInterceptor;
            if (spectrumInterceptor != null && !Beatgrid.bm_set_spectrum_interceptor(matcher,
                    spectrumInterceptor)) {
                throw new MobileSyncException(Beatgrid.bm_strerror());
            }
        } catch (MobileSyncException e) {
            throw e;
        } catch (Throwable t) {
            throw new MobileSyncException(t);
        } finally {
            session.pullSettings();
        }
    }
    
    @Override
    protected void activate(boolean clientRequest) {
        // When capture runs while stopped, the session use count is also raised under the session
        // lock; passivate undoes both steps in reverse order.
        if (session.isCaptureWhileStopped()) {
            session.getLock().lock();
            try {
                session.increaseUseCount();
            } finally {
                session.getLock().unlock();
            }
        }
        
        session.increaseReaderCount(clientRequest);
    }

    @Override
    protected void passivate() {
        session.decreaseReaderCount();
        
        if (session.isCaptureWhileStopped()) {
            session.getLock().lock();
            try {
                session.descreaseUseCount();
            } finally {
                session.getLock().unlock();
            }
        }
    }

    /**
     * Returns true when a batch is delivered or deliberately suppressed, and false after any
     * failure has been handed to errorReporter.
     */
    private boolean callbackMatch(List<BeatgridMatch> matches) {
        try {
            if (suppressMatchWhileStopping && isStopping()) {
                return true;
            }
            
            final AudioContext.AudioVisitor audioVisitor = this.audioVisitor;
            if (audioVisitor != null) {
                audioVisitor.mark();
            }
        
            // Each match is converted with its position and the batch size. For example, a batch
            // of 3 matches produces indices 0, 1 and 2, each with a total of 3.
            final List<MobileSyncMatch> result = new ArrayList<MobileSyncMatch>(matches.size());
            int index = 0;
            for (BeatgridMatch match : matches) {
                result.add(MobileSyncConverters.convert(index++, matches.size(), match));
            }
        
            if (matchListener != null) {
                // The full list is built before posting, so the listener runs on the
                // listenerHandler thread rather than the matcher thread and sees the whole batch
                // in order.
                listenerHandler.post(() -> {
                    for (MobileSyncMatch match : result) {
                        matchListener.onMatch(match);
                    }
                });
            }
            // The callback is copied into a local. Only a MatcherCallback receives matches, and it
            // is called on the session callback handler rather than on listenerHandler.
            final MobileSyncTask.TaskCallback callback = this.callback;
            if (callback instanceof MobileSyncMatcherTask.MatcherCallback) {
                session.getCallbackHandler().post(() -> {
                    for (MobileSyncMatch match : result) {
                        ((MobileSyncMatcherTask.MatcherCallback)callback).onMatch(this, match);
                    }
                });
            }
            return true;
        } catch (MobileSyncException e) {
            errorReporter.exception(e);
        } catch (OutOfMemoryError e) {
            // An OutOfMemoryError goes through errorReporter.error rather than being wrapped, so
            // no new exception object is allocated for it.
            errorReporter.error(e);
        } catch (Throwable t) {
            errorReporter.exception(new MobileSyncException("Processing match failed.", t));
        }
        return false;
    }

    @Override
    protected void runTask() {
        session.pushSettings();
        try {
            // errorReporter.begin and end bracket the blocking run. If bm_run_matcher throws, end
            // is not reached.
            errorReporter.begin();
            Beatgrid.bm_run_matcher(matcher);
            errorReporter.end();
            // The library error number is checked after the run returns; a nonzero value becomes
            // an exception carrying the library's message.
            if (Beatgrid.bm_errno() != 0) {
                throw new MobileSyncException(Beatgrid.bm_strerror());
            }
        } finally {
            // Cleared even when the run fails, so cancelTask and setAnalyzer stop reaching a
            // matcher that has finished.
            matcher = null;
            session.pullSettings();
        }
    }
    
    @Override
    protected void cancelTask() {
        session.pushSettings();
        try {
            // A local copy keeps the null check and the cancel call on the same matcher while
            // runTask may be clearing the field.
            BeatgridMatcher matcher = this.matcher;
            if (matcher != null) {
                Beatgrid.bm_cancel_matcher(matcher);
            }
        } finally {
            session.pullSettings();
        }
    }
    
    @Override
    public void setAnalyzer(MobileSyncAnalyzer analyzer) {
        super.setAnalyzer(analyzer);

        // A live matcher gets the new interceptor immediately. Before prepareTask, the interceptor
        // is instead applied when the matcher is built.
        BeatgridMatcher matcher = this.matcher;
        if (matcher != null) {
            if (!Beatgrid.bm_set_spectrum_interceptor(matcher, spectrumInterceptor)) {
                throw new MobileSyncException(Beatgrid.bm_strerror());
            }
        }
    }
}
