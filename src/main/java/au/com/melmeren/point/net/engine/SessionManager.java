/*
 * Runs one lazily created session object for a background service. Start and resume attach
 * listeners taken from the application object and begin a session, which logs the battery level
 * and registers a battery-change receiver; start also posts a foreground notification first. Pause
 * and destroy attach listeners, then end the session: they unregister that receiver, cancel
 * notification retries and hand off to the tracker. The static instance and running flag are
 * cleared only when the tracker reports the end, so the next getInstance call builds a fresh
 * object and re-initialises the tracker.
 */
package au.com.melmeren.point.net.engine;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.annotation.NonNull;

import au.com.melmeren.point.ApplicationNotificationListener;
import au.com.melmeren.point.PointHelpersKt;
import au.com.melmeren.point.ServiceStatusListener;
import au.com.melmeren.point.background.NotificationRetryScheduler;

@SuppressWarnings("WeakerAccess")
final class SessionManager {

    /**
     * Set true by the constructor and false only inside the tracker's end-of-session callback.
     */
    static boolean running;
    static boolean serviceEnabled;

    private static SessionManager instance;
    private final SessionTracker tracker;

    /**
     * Non-null only while registered with appContext, so beginSession registers at most once and
     * endSession unregisters only what was registered.
     */
    private BroadcastReceiver batteryReceiver;
    private Context appContext;

    public static void setServiceEnabled(boolean enabled) {
        serviceEnabled = enabled;
    }

    private SessionManager(Context context) {
        running = true;
        this.appContext = context.getApplicationContext();
        this.tracker = SessionTracker.create(context);
        tracker.initialise(appContext);
        BlueDotLogger.log("BlueDot service created.", context, true, true);
    }

    // The application object may itself implement the listener interfaces.
    private void attachListeners(@NonNull Context context) {
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }

        // When the application object does not implement an interface, null is passed on to the
        // matching ServiceManager call.
        ApplicationNotificationListener anl = (appContext instanceof ApplicationNotificationListener) ? (ApplicationNotificationListener) appContext : null;
        ServiceStatusListener ssl = (appContext instanceof ServiceStatusListener) ? (ServiceStatusListener) appContext : null;

        // Each flag logs true when that listener is missing, since it prints the null check rather
        // than presence.
        BlueDotLogger.log("-- IN SERVICE ApplicationNotificationListener: " + (anl == null) + " ServiceStatusListener: " + (ssl == null), appContext, true, true);

        ServiceManager.getInstance(appContext).subscribeForApplicationNotification(anl);
        ServiceManager.getInstance(appContext).addBlueDotPointServiceStatusListener(ssl);
    }

    void onServiceDestroy(@NonNull Service service) {
        attachListeners(service.getApplication());
        endSession();
    }

    void resumeSession() {
        attachListeners(appContext);
        beginSession();
    }

    void pauseSession() {
        attachListeners(appContext);
        endSession();
    }

    /**
     * Returns the cached object until the end callback in endSession resets instance to null;
     * after that the next call constructs a new manager, which sets running to true again.
     */
    public static SessionManager getInstance(Context context) {
        if (instance == null)
            instance = new SessionManager(context);

        return instance;
    }

    private void endSession() {
        BlueDotLogger.log("SDK_Device_Battery_Level_End," + PointHelpersKt.batteryLevel(appContext), appContext, true, true);
        if (batteryReceiver != null) {
            appContext.unregisterReceiver(batteryReceiver);
            batteryReceiver = null;
        }

        BlueDotLogger.log("SDK_Session_End", appContext,true,true);
        new NotificationRetryScheduler(appContext).cancel();

        // The reset runs whenever the tracker invokes the callback, so until then getInstance
        // keeps returning this same object.
        tracker.onSessionEnd(() -> {
            running = false;
            instance = null;
        });
    }

    private void beginSession() {
        BlueDotLogger.log("SDK_Session_Begin", appContext,true,true);
        BlueDotLogger.log("SDK_Device_Battery_Level_Begin," + PointHelpersKt.batteryLevel(appContext), appContext, true, true);

        if (batteryReceiver == null) {
            batteryReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A broadcast without a "level" extra logs 0.
                    BlueDotLogger.log("SDK_Battery_Level_Change," + intent.getIntExtra("level", 0), context, true, true);
                }

                @NonNull
                @Override
                public String toString() {
                    return "Battery receiver";
                }
            };

            appContext.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
    }

    void onServiceStart(@NonNull Service service) {
        // Listeners are attached before the notification and session start, so both see the
        // current application's listeners.
        attachListeners(service.getApplication());
        startForegroundNotification(service);
        beginSession();
    }

    // Below Android O a foreground notification is only shown when configured to be ongoing.
    private void startForegroundNotification(@NonNull Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || ServiceManager2.getInstance(appContext).isNotificationOngoing()) {
            Notification notification = ServiceManager2.getInstance(appContext).getForegroundNotification();

            // A null notification means startForeground is not called, and the service is not put
            // in the foreground.
            if (notification != null)
                service.startForeground(ServiceManager2.getInstance(appContext).getGeoNotificationId(), notification);
        }
    }
}
