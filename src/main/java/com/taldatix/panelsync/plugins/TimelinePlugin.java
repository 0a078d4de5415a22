/*
 * Loads the timeline and an event's history through the REST provider on background executors.
 * Fetched events are merged into an id-keyed map that never moves to a lower version, and the
 * sorted timeline is broadcast to notification listeners when it changes. Each network call runs
 * on an executor, and its result is applied in a Runnable posted through context.handle. When an
 * event stops being new, its id and version are queued in seenVersions and a transient timeout is
 * set. onTimeout then uploads the queued versions; if the upload fails or the device is offline,
 * it retries after five minutes. lastTimestamp, the latest server timestamp seen so far, is sent
 * with every timeline request.
 */
package com.taldatix.panelsync.plugins;

import android.annotation.SuppressLint;
import android.util.Log;

import com.taldatix.panelsync.Diagnostics;
import com.taldatix.panelsync.TimeResolution;
import com.taldatix.panelsync.TimelineEvent;
import com.taldatix.panelsync.message.NotificationListenerMessage;
import com.taldatix.panelsync.message.TimelineHistoryMessage;
import com.taldatix.panelsync.message.TimelineMessage;
import com.taldatix.panelsync.provider.DiagnosticsProvider;
import com.taldatix.panelsync.provider.RestProvider;
import com.taldatix.panelsync.rest.TimelineDTO;
import com.taldatix.panelsync.rest.TimelineEventDTO;
import com.taldatix.panelsync.util.DelegateBroadcaster;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.Instant;
import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.plugin.LifecycleListener;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.MessageRegistrations;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.plugin.RegistrationLifecycle;
import org.quanodor.appkit.plugin.TimeoutListener;
import org.quanodor.appkit.plugin.TimeoutRegistration;

@MessageRegistrations({
        @MessageRegistration(lifecycle = RegistrationLifecycle.CREATE,
                value = NotificationListenerMessage.class),
        @MessageRegistration(lifecycle = RegistrationLifecycle.SERVICE,
                value = {TimelineMessage.class, TimelineHistoryMessage.class})
})
@TimeoutRegistration
public class TimelinePlugin implements Plugin, LifecycleListener, MessageListener, TimeoutListener {

    // Delay from recording a seen version to the transient timeout that triggers the upload.
    private static final long TRANSIENT_TIMEOUT_MILLIS = 5 * 1000;

    // If updating the seen status failed, try again after 5 minutes.
    private static final long RETRY_INTERVAL_MILLIS = 5 * 60 * 1000;

    // Set by setContext; onCreate depends on it already being present.
    private PluginContext context;
    private RestProvider timelineProvider;
    private Diagnostics diagnostics;
    // Insertion-ordered map that is rebuilt in sorted order after each change, so values() yields
    // newest first until newer events are appended.
    private Map<Long, TimelineEvent> events;
    // Pending seen versions, id to highest version, not yet uploaded.
    private Map<Long, Integer> seenVersions;
    // Null until the first successful timeline load, after which it only moves forward.
    private Date lastTimestamp;
    private DelegateBroadcaster<NotificationListenerMessage.Delegate> notificationDelegates;

    // Fetches the history for one event id on the executor, then converts and delivers it on the
    // context's handler. It never touches the events map or notification listeners.
    private Runnable loadTimelineHistory(final TimelineHistoryMessage message,
                                         final TimelineHistoryMessage.Delegate delegate) {
        return new Runnable() {
            @Override
            public void run() {
                // Final holders let the handler Runnable read the fetch outcome; a non-null error
                // means the fetch failed.
                final AtomicReference<String> error = new AtomicReference<>();
                final List<TimelineEventDTO> result = new ArrayList<>();

                try {
                    result.addAll(timelineProvider.getTimelineHistory(message.getTimelineEventId()));
                } catch (IOException e) {
                    error.set(String.format("Failed to read timeline: %s",
                            e.getMessage()));
                }

                context.handle(new Runnable() {
                    @Override
                    public void run() {
                        if (error.get() == null) {
                            // Convert all DTO objects to plugin objects.
                            List<TimelineEvent> events = new ArrayList<>();

                            for (TimelineEventDTO dto : result) {
                                events.add(toTimelineEvent(dto));
                            }

                            if (delegate != null) {
                                delegate.read(Collections.unmodifiableList(events));
                            }
                        } else if (delegate != null) {
                            delegate.failure(error.get());
                        }
                    }
                });
            }
        };
    }

    // Fetches timeline changes using lastTimestamp and the message's interactive flag, then merges
    // them on the context's handler.
    private Runnable loadTimeline(final TimelineMessage message, final TimelineMessage.Delegate delegate) {
        return new Runnable() {
            @Override
            public void run() {
                final AtomicReference<String> error = new AtomicReference<>();
                final AtomicReference<TimelineDTO> result = new AtomicReference<>();

                try {
                    result.set(timelineProvider.getTimeline(lastTimestamp,
                            message.isInteractive()));
                } catch (IOException e) {
                    error.set(String.format("Failed to read timeline: %s",
                            e.getMessage()));
                }

                context.handle(new Runnable() {
                    @Override
                    public void run() {
                        if (error.get() == null) {
                            boolean changed = false;

                            for (TimelineEventDTO dto : result.get().getEvents()) {
                                final TimelineEvent event = toTimelineEvent(dto);

                                // Only an identical version is skipped; older and newer versions
                                // fall through to the merge below.
                                if (isAlreadyKnown(event)) {
                                    // Same version is already known. Skip to
                                    // next event.
                                    continue;
                                }

                                // Fires whenever the event notifies its observers, for example
                                // when its new flag changes.
                                event.addObserver(new Observer() {
                                    @Override
                                    public void update(Observable observable, Object data) {
                                        if (event.isNew()) {
                                            // Only events that are no longer new are
                                            // recorded as seen.
                                            return;
                                        }

                                        context.handle(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Keeps the highest version per id. If 5 is pending
                                                // and version 4 is now seen, the put stores 4,
                                                // returns 5, and 5 is restored.
                                                Integer previousVersion = seenVersions.put(
                                                        event.getId(), event.getVersion());

                                                if (previousVersion != null &&
                                                        previousVersion > event.getVersion()) {
                                                    // Previous version is newer than current
                                                    // version. Revert.
                                                    seenVersions.put(event.getId(), previousVersion);
                                                }

                                                // Each seen change sets the transient timeout to
                                                // five seconds from now.
                                                context.setTransientTimeout(
                                                        System.currentTimeMillis() + TRANSIENT_TIMEOUT_MILLIS);
                                            }
                                        });
                                    }
                                });
                                // An older fetched version is rolled back. With v3 stored, a
                                // fetched v2 is replaced by v3 again and changed stays false,
                                // while a fetched v4 sets changed to true.
                                TimelineEvent previousEvent =
                                        events.put(event.getId(), event);

                                if (previousEvent != null && previousEvent.getVersion() > event.getVersion()) {
                                    // Previous event has a newer version. Revert change.
                                    events.put(event.getId(), previousEvent);
                                } else {
                                    changed = true;
                                }
                            }

                            Date currentTimestamp = result.get().getTimestamp();

                            // A server timestamp of 900 after a stored 1000 is ignored, so the
                            // value never moves backwards.
                            if (lastTimestamp == null || lastTimestamp.getTime() < currentTimestamp.getTime()) {
                                lastTimestamp = currentTimestamp;
                            }

                            // A copy is taken even when nothing changed, so the requesting
                            // delegate always gets the full list.
                            List<TimelineEvent> sorted = new ArrayList<>(events.values());

                            if (changed) {
                                // Something changed in the timeline. Store and broadcast
                                // timeline.
                                Collections.sort(sorted, new Comparator<TimelineEvent>() {
                                    @Override
                                    public int compare(TimelineEvent lhs, TimelineEvent rhs) {
                                        // Newest timestamp first. Equal timestamps order by
                                        // descending id, so ids 9 and 7 at the same time give 9
                                        // first.
                                        // Events without a timestamp go last.
                                        int result;

                                        // If lhs lacks a timestamp and rhs has one, the result is
                                        // 1 and lhs sorts after rhs; if both lack one, the id
                                        // tie-break decides.
                                        if (lhs.getTimestamp() == null || rhs.getTimestamp() == null) {
                                            result = lhs.getTimestamp() == null
                                                    ? (rhs.getTimestamp() == null ? 0 : 1) : -1;
                                        } else {
                                            result = rhs.getTimestamp().compareTo(lhs.getTimestamp());
                                        }

                                        if (result == 0) {
                                            // Use ID to make a distinction.
                                            if (rhs.getId() < lhs.getId()) {
                                                result = -1;
                                            } else if (rhs.getId() == lhs.getId()) {
                                                result = 0;
                                            } else {
                                                result = 1;
                                            }
                                        }

                                        return result;
                                    }
                                });

                                // Re-inserting in sorted order makes later reads of
                                // events.values(), such as for a new notification listener, come
                                // out sorted.
                                events.clear();

                                for (TimelineEvent event : sorted) {
                                    events.put(event.getId(), event);
                                }

                                // Listeners are notified only when the merge actually changed
                                // something.
                                notificationDelegates.getProxy().events(Collections.unmodifiableList(new ArrayList<>(sorted)));
                            }

                            if (delegate != null) {
                                delegate.read(Collections.unmodifiableList(new ArrayList<>(sorted)));
                            }
                        } else if (delegate != null) {
                            // On a fetch failure the stored events and lastTimestamp are left
                            // untouched.
                            delegate.failure(error.get());
                        }
                    }
                });
            }
        };
    }

    @SuppressLint("UseSparseArrays")
    private Runnable flushSeenStatus() {
        // Snapshots and clears the pending versions on the calling thread, before the upload runs,
        // so versions seen afterwards start a fresh batch.
        final Map<Long, Integer> originalSeenVersions = new HashMap<>(seenVersions);

        seenVersions.clear();

        return new Runnable() {
            @Override
            public void run() {
                try {
                    timelineProvider.markTimelineSeen(originalSeenVersions);
                } catch (IOException e) {
                    Log.d("PanelSync", String.format(
                            java.util.Locale.getDefault(), "Updating timeline seen status failed: %s " +
                                    "Retrying after %d millis.", e.getMessage(), RETRY_INTERVAL_MILLIS));

                    // On failure the snapshot is merged back into seenVersions through the
                    // handler, and the upload is retried five minutes later.
                    context.handle(new Runnable() {
                        @Override
                        public void run() {
                            seenVersions.putAll(originalSeenVersions);

                            context.setTimeout(System.currentTimeMillis() +
                                    RETRY_INTERVAL_MILLIS);
                        }
                    });
                }
            }
        };
    }

    // Converts Date fields to Instants, with null staying null. The event's start timestamp is
    // also used as its sort timestamp.
    private TimelineEvent toTimelineEvent(TimelineEventDTO dto) {
        Instant eventEndTimestamp = null;
        Instant eventStartTimestamp = null;

        if (dto.getEventEndTimestamp() != null) {
            eventEndTimestamp = Instant.ofEpochMilli(dto.getEventEndTimestamp().getTime());
        }

        if (dto.getEventTimestamp() != null) {
            eventStartTimestamp = Instant.ofEpochMilli(dto.getEventTimestamp().getTime());
        }

        return new TimelineEvent.Builder<>(dto.getId(), dto.getTitle())
                .actionLabel(dto.getActionLabel())
                .actionUrl(dto.getActionUrl())
                .body(dto.getBody())
                .eventTimestamp(eventStartTimestamp)
                .eventEndTimestamp(eventEndTimestamp)
                .timeResolution(TimeResolution.from(dto.getTimeResolution()))
                .notify(dto.isNotify()).version(dto.getVersion())
                .timestamp(eventStartTimestamp)
                .domain(dto.getDomain()).newFlag(dto.isNewFlag())
                .build();
    }

    // True only for the same id at exactly the same version.
    private boolean isAlreadyKnown(TimelineEvent event) {
        boolean result = false;
        TimelineEvent existingEvent = events.get(event.getId());

        if (existingEvent != null && existingEvent.getVersion() == event.getVersion()) {
            result = true;
        }

        return result;
    }

    @Override
    public String[] getRequirements() {
        // Required for access to the REST client.
        return new String[] {"rest"};
    }

    @Override
    @SuppressLint("UseSparseArrays")
    public void onCreate() {
        timelineProvider = context.getProvider(RestProvider.class);
        diagnostics = context.getProvider(DiagnosticsProvider.class).getDiagnostics();
        // LinkedHashMap is needed because the map's order is the timeline's display order.
        events = new LinkedHashMap<>();
        seenVersions = new HashMap<>();
        // Delegate calls are delivered on the context's delegate queue.
        notificationDelegates = new DelegateBroadcaster<>
                (NotificationListenerMessage.Delegate.class, context.getDelegateQueue());
    }

    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message, T delegate) throws Exception {
        final TimelineMessage timelineMessage = TimelineMessage.TYPE.as(message);
        final TimelineHistoryMessage timelineHistoryMessage = TimelineHistoryMessage.TYPE.as(message);

        NotificationListenerMessage notificationListenerMessage =
                NotificationListenerMessage.TYPE.as(message);

        if (notificationListenerMessage != null) {
            NotificationListenerMessage.Delegate castDelegate =
                    notificationListenerMessage.cast(delegate);

            if (castDelegate != null) {
                // Broadcasts the current events through the proxy, so every registered listener
                // receives them, not only the new one.
                notificationDelegates.addListener(castDelegate);
                // Send current history to the delegate.
                notificationDelegates.getProxy().events(new ArrayList<>(events.values()));
            }

            // Pass the message on to the next plugin.
            return true;
        } else if (timelineMessage != null) {
            // When connected, the load runs on the survey executor and the message is blocked
            // here; replies arrive later through the delegate.
            if (diagnostics.isConnected()) {
                timelineProvider.getSurveyExecutor().execute
                        (loadTimeline(timelineMessage, timelineMessage.cast(delegate)));
                return false;
            }

            // When offline, the delegate fails immediately and the message is still blocked by the
            // final return.
            if (delegate != null) {
                timelineMessage.cast(delegate).failure("Not connected to internet");
            }
        } else if (timelineHistoryMessage != null) {
            if (diagnostics.isConnected()) {
                timelineProvider.getSurveyExecutor().execute
                        (loadTimelineHistory(timelineHistoryMessage,
                                timelineHistoryMessage.cast(delegate)));
                return false;
            }

            if (delegate != null) {
                timelineHistoryMessage.cast(delegate).failure("Not connected to internet");
            }
        } else {
            // Pass unhandled messages to next plugin.
            return true;
        }

        // Block message.
        return false;
    }

    @Override
    public void onTimeout() {
        // When connected, the batch is uploaded on the property executor. When offline, the
        // pending versions stay queued and the check is retried in five minutes.
        if (diagnostics.isConnected()) {
            timelineProvider.getPropertyExecutor().execute(flushSeenStatus());
        } else {
            Log.d("PanelSync", String.format(Locale.getDefault(),
                    "Skipping update of timeline seen status: not connected " +
                    "to internet. Retrying after %d millis.", RETRY_INTERVAL_MILLIS));

            context.setTimeout(System.currentTimeMillis() + RETRY_INTERVAL_MILLIS, false);
        }
    }

    @Override
    public void setContext(PluginContext context) {
        this.context = context;
    }
}
