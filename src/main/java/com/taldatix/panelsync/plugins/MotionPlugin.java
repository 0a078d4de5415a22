/*
 * Keeps the most recent activity-recognition result from Google Play services and adds it to
 * outgoing start messages. onCreate builds the recognition client and a broadcast PendingIntent
 * from the plugin context. onService, timeouts and leaving the active state request updates
 * through that intent, and onIntent stores each accepted result in the activities and activityTime
 * fields. onMessage later reads those fields and writes one "true" entry into the start message's
 * info map for each confident, recent activity. onCreate must run before any request, because the
 * request methods use the client and intent it sets.
 */
package com.taldatix.panelsync.plugins;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.Log;

import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.Feature;
import com.taldatix.panelsync.message.StartMessage;
import com.taldatix.panelsync.state.ActiveState;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.List;
import java.util.Map;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.AppKitState;
import org.quanodor.appkit.plugin.IntentListener;
import org.quanodor.appkit.plugin.IntentRegistration;
import org.quanodor.appkit.plugin.LifecycleListener;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.plugin.ServiceListener;
import org.quanodor.appkit.plugin.StateChangeListener;
import org.quanodor.appkit.plugin.TimeoutListener;
import org.quanodor.appkit.plugin.TimeoutRegistration;
import org.quanodor.appkit.provider.RuntimeProvider;

@IntentRegistration
@MessageRegistration({
    StartMessage.class
})
@TimeoutRegistration
public class MotionPlugin implements Plugin, LifecycleListener, ServiceListener, MessageListener, TimeoutListener,
    StateChangeListener, IntentListener {

    // Five minutes (5 × 60,000 = 300,000 ms) to wait before retrying after an update request
    // fails.
    private static final long MOTION_RETRY_DELAY = DateUtils.MINUTE_IN_MILLIS * 5;

    private PluginContext context;

    // Broadcast intent that the recognition client fills with results. Each request reuses it, so
    // a new request replaces the previous one instead of adding a second subscription.
    private PendingIntent activityIntent;

    private ActivityRecognitionClient activityClient;

    // Probable activities of the last accepted result; null until the first result arrives, and
    // that first result is always accepted.
    private List<DetectedActivity> activities;

    // Time of the last accepted result in milliseconds since the epoch, as reported by the result
    // itself; onMessage compares it against the expiration window.
    private long activityTime;

    // Private Methods

    private void requestMotionUpdates() {
        // Requests updates at the configured interval. On failure it logs and sets a plugin
        // timeout five minutes out, and onTimeout then calls this method again.
        Configuration configuration = Configuration.of(this.context.getConfiguration());

        this.activityClient.requestActivityUpdates(configuration.getMotionUpdateTime(), activityIntent)
                .addOnFailureListener((e) -> {
                    Log.w("PanelSync", "Request activity updates failed.", e);
                    this.context.setTimeout(System.currentTimeMillis() + MOTION_RETRY_DELAY);
                });
    }

    private void requestImmediateUpdates() {
        // A zero interval asks for a result as soon as possible. The next onIntent calls
        // requestMotionUpdates with the same intent, which puts the request back on the configured
        // interval.
        this.activityClient.requestActivityUpdates(0, activityIntent)
                .addOnFailureListener((e) -> {
                    Log.w("PanelSync", "Request activity updates failed.", e);
                    this.context.setTimeout(System.currentTimeMillis() + MOTION_RETRY_DELAY);
                });
    }

    // Overrides

    @Override
    public String[] getRequirements() {
        return new String[] { "motion-info", Feature.MONITOR.token() };
    }

    @Override
    public void onCreate() {
        RuntimeProvider runtime = this.context.getProvider(RuntimeProvider.class);

        this.activityClient = ActivityRecognition.getClient(runtime.getContext());

        android.content.Intent intent = this.context.createIntent();
        // Android 12 and later require an explicit mutability flag, and the intent must be mutable
        // so recognition results can be added to it as extras. FLAG_UPDATE_CURRENT keeps one
        // intent whose extras are replaced.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                : PendingIntent.FLAG_UPDATE_CURRENT;

        activityIntent = PendingIntent.getBroadcast(runtime.getContext(), 0, intent, flags);
    }

    @Override
    public void onIntent(android.content.Intent intent) {
        // Broadcasts without a recognition result are ignored and do not request further updates.
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult extractResult = ActivityRecognitionResult.extractResult(intent);

            List<DetectedActivity> probableActivities = extractResult.getProbableActivities();

            // Highest confidence among the probable activities: 40 and 70 give 70. With a
            // threshold of 75 that result is dropped, unless nothing has been stored yet.
            int confidence = 0;

            for (DetectedActivity activity : probableActivities) {
                confidence = StrictMath.max(confidence, activity.getConfidence());
            }

            Configuration configuration = Configuration.of(this.context.getConfiguration());

            if (this.activities == null || confidence >= configuration.getMotionConfidenceThreshold()) {
                this.activities = extractResult.getProbableActivities();
                this.activityTime = extractResult.getTime();

                Log.d("PanelSync", "Motion updated: " + activities);
            } else {
                Log.d("PanelSync", "Motion ignored: " + activities);
            }

            // Resets the interval after every result, including one that answered an immediate
            // request.
            requestMotionUpdates();
        }
    }

    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message,
            T delegate) throws Exception {
        StartMessage startMessage = StartMessage.TYPE.as(message);

        // Nothing is added until a result has been stored with a positive time.
        if (startMessage != null && this.activities != null && this.activityTime > 0) {
            Map<String, String> info = startMessage.getInfo();

            Configuration configuration = Configuration.of(this.context.getConfiguration());

            // Only recent results count. With a result at time T and a ten-minute expiration, a
            // message at T plus five minutes gets the entries; one at exactly T plus ten does not,
            // because the comparison is strict.
            if (this.activityTime + configuration.getMotionExpirationTime() > System.currentTimeMillis()) {
                boolean hasMotion = false;

                for (DetectedActivity activity : activities) {
                    // Each activity is checked against the threshold on its own, unlike onIntent,
                    // which uses the maximum. Types without a case below (for example tilting or
                    // on foot) leave key null and add nothing.
                    if (activity.getConfidence() >= configuration.getMotionConfidenceThreshold()) {
                        String key = null;

                        switch(activity.getType()) {
                            case DetectedActivity.IN_VEHICLE:
                                key = "driving";
                                break;
                            case DetectedActivity.ON_BICYCLE:
                                key = "cycling";
                                break;
                            case DetectedActivity.RUNNING:
                                key = "running";
                                break;
                            case DetectedActivity.STILL:
                                key = "stationary";
                                break;
                            case DetectedActivity.WALKING:
                                key = "walking";
                                break;
                            case DetectedActivity.UNKNOWN:
                                key = "motionUnknown";
                                break;
                        }

                        if (key != null) {
                            info.put(key, "true");
                            hasMotion = true;
                        }
                    }
                }

                // The timestamp is written only if at least one activity entry was added.
                if (hasMotion) {
                    info.put("motionTimestamp", String.valueOf(activityTime));
                }
            }
        }

        // Always returns true, whether or not the message was a start message.
        return true;
    }

    @Override
    public void onService() {
        requestImmediateUpdates();
    }

    @Override
    public void onStateChange(AppKitState fromState, AppKitState toState) {
        // Leaving the active state asks for an immediate result.
        if (ActiveState.TYPE.is(fromState)) {
            requestImmediateUpdates();
        }
    }

    @Override
    public void onTimeout() {
        requestMotionUpdates();
    }

    @Override
    public void setContext(PluginContext context) {
        this.context = context;
    }
}
