/*
 * Builds the callbacks that monitor plugins hand to MobileSync: a media listener that forwards
 * each registered media to the delegates, and match listeners that may send a match report and
 * then tell the delegates about a live or progressive match. setContext must run before onCreate,
 * because onCreate reads the context's delegate queue to build the broadcaster. Both listeners
 * assert that the broadcaster exists, so they must only fire after onCreate. Subclasses decide
 * through isReportingEnabled whether a match produces a report message.
 */
package com.taldatix.panelsync.plugins;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.taldatix.mobilesync.MobileSync;
import com.taldatix.mobilesync.MobileSyncMedia;
import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.Time;
import com.taldatix.panelsync.message.MonitorListenerMessage;
import com.taldatix.panelsync.message.ReportMessage;
import com.taldatix.panelsync.util.DelegateBroadcaster;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.quanodor.appkit.plugin.LifecycleListener;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;

abstract class BaseMonitorPlugin implements Plugin, LifecycleListener {
    @Nullable
    protected DelegateBroadcaster<MonitorListenerMessage.Delegate> delegateBroadcaster;
    @Nullable
    protected PluginContext context;

    @NonNull
    protected MobileSync.MediaListener createMediaListener() {
        return mobileSyncMedia -> {
            Log.d("PanelSync", String.format("Registered: %s.", mobileSyncMedia.getReference()));

            assert(delegateBroadcaster != null);

            delegateBroadcaster.getProxy().registration(mobileSyncMedia.getReference(), mobileSyncMedia.getInfo());
        };
    }

    /**
     * Checked on every match; when false, the listener skips building and sending the report but
     * still notifies the delegates.
     */
    protected abstract boolean isReportingEnabled();

    @Override
    public void onCreate() {
        assert(context != null);

        delegateBroadcaster = new DelegateBroadcaster<>(MonitorListenerMessage.Delegate.class, context.getDelegateQueue());
    }

    @Override
    public final void setContext(@NonNull PluginContext context) {
        this.context = context;
    }

    @NonNull
    protected MobileSync.MatchListener createMatchListener(long startTimestamp, @NonNull MobileSyncMedia originalTargetMedia, boolean progressive) {
        // Passes toTimestamp 0 and no file, so the match report never carries a duration or a file
        // entry.
        return createMatchListener(startTimestamp, 0, originalTargetMedia, null, progressive);
    }

    @NonNull
    protected MobileSync.MatchListener createMatchListener(long fromTimestamp, long toTimestamp, @NonNull MobileSyncMedia originalTargetMedia, final @Nullable File file, boolean progressive) {
        return mobileSyncMatch -> {
            Log.d("PanelSync", String.format(Locale.getDefault(), "Matched: %s content start: %d content end: %d duration: %d sample start: %d sample end: %d extras: %s.", mobileSyncMatch.getMedia().getReference(), mobileSyncMatch.getFirstFrame(), mobileSyncMatch.getLastFrame(), originalTargetMedia.getDuration(), mobileSyncMatch.getFirstSampleFrame(), mobileSyncMatch.getLastSampleFrame(), mobileSyncMatch.getExtras()));

            if (isReportingEnabled()) {
                final Map<String, Object> params = new LinkedHashMap<>();

                // With fromTimestamp 1000, toTimestamp 4000 and a first sample frame of 250, this
                // adds matchTimestamp 1250 and duration 3000; a fromTimestamp of 0 or below adds
                // neither.
                if (fromTimestamp > 0L) {
                    params.put("matchTimestamp", mobileSyncMatch.getFirstSampleFrame() + fromTimestamp);

                    if (fromTimestamp > 0L && toTimestamp > fromTimestamp) {
                        params.put("duration", toTimestamp - fromTimestamp);
                    }
                }

                if (file != null) {
                    params.put("file", file.getName());
                }

                params.put("reference", mobileSyncMatch.getMedia().getReference());

                // The map keeps insertion order and later puts overwrite earlier ones. Matched
                // media info therefore overrides target media info, and match extras override
                // both. The frame fields and mediaDuration, written last, win on any key clash.
                for (final Map.Entry<String, String> entry : originalTargetMedia.getInfo().entrySet()) {
                    params.put(entry.getKey(), entry.getValue());
                }

                for (final Map.Entry<?, ?> entry : mobileSyncMatch.getMedia().getInfo().entrySet()) {
                    params.put(String.valueOf(entry.getKey()), entry.getValue());
                }

                params.putAll(mobileSyncMatch.getExtras());

                params.put("firstFrame", mobileSyncMatch.getFirstFrame());
                params.put("lastFrame", mobileSyncMatch.getLastFrame());
                params.put("firstSampleFrame", mobileSyncMatch.getFirstSampleFrame());
                params.put("lastSampleFrame", mobileSyncMatch.getLastSampleFrame());
                params.put("mediaDuration", originalTargetMedia.getDuration());

                // Send match with the first match time.
                assert (context != null);
                Configuration configuration = Configuration.of(context.getConfiguration());
                // Uses the same sum as matchTimestamp when a start timestamp was given, 1250 in
                // the example above; otherwise the report is stamped with the current time.
                long time = fromTimestamp > 0 ? fromTimestamp + mobileSyncMatch.getFirstSampleFrame() : Time.instance().now();

                context.send(new ReportMessage("match", params, time, configuration.isImmediateReport("match", true)));
            }

            assert(delegateBroadcaster != null);

            // Reached whether or not reporting ran, so delegates hear about every match.
            if (progressive) {
                delegateBroadcaster.getProxy().progressiveMatch(mobileSyncMatch.getMedia().getReference(), mobileSyncMatch.getMedia().getInfo());
            } else {
                delegateBroadcaster.getProxy().liveMatch(mobileSyncMatch.getMedia().getReference(), mobileSyncMatch.getMedia().getInfo());
            }
        };
    }
}
