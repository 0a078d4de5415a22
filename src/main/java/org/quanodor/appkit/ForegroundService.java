/*
 * Keeps a notification in step with the runtime. onCreate loads a ForegroundConfiguration and
 * creates the notification channel, and a start intent with the start action promotes the service
 * to the foreground with the configuration's default notification. State changes and errors post a
 * new notification under the same foreground id, built from the configuration's dynamic title and
 * text, so it replaces the one shown. Configuration changes are ignored, and the stop action stops
 * the service.
 */
package org.quanodor.appkit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.Map;

import org.quanodor.appkit.spi.ForegroundConfigurationLoader;

/**
 * Shows the runtime's state in an ongoing notification and registers itself for runtime callbacks
 * in onCreate, until onDestroy.
 */
public class ForegroundService extends Service
        implements AppKitRuntime.RuntimeCallback {

    /**
     * The same id is used to create the channel and to build every notification, so the two must
     * match for notifications to appear on Android 8.0+.
     */
    public static final String FOREGROUND_NOTIFICATION_CHANNEL_ID =
            "appkit.ForegroundService.notificationChannel.id";
    public static final String INTENT_ACTION_MAIN =
            "appkit.ForegroundService.intent.action.main";
    public static final String INTENT_ACTION_START_FOREGROUND_SERVICE =
            "appkit.ForegroundService.intent.start";
    public static final String INTENT_ACTION_STOP_FOREGROUND_SERVICE =
            "appkit.ForegroundService.intent.stop";

    /**
     * Set in onCreate; every notification method needs it, so none of them may run before
     * onCreate.
     */
    private ForegroundConfiguration foregroundConfiguration;
    private Context context;

    private void createForegroundNotificationChannel() {
        // Channels exist only from Android 8.0 (O); on older versions NotificationCompat ignores
        // the channel id. Low importance shows the notification without sound.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            final NotificationChannel serviceChannel = new NotificationChannel(
                    ForegroundService.FOREGROUND_NOTIFICATION_CHANNEL_ID,
                    getApplicationContext().getString(foregroundConfiguration.getChanelName()),
                    NotificationManager.IMPORTANCE_LOW
            );
            final NotificationManager manager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(serviceChannel);
            }
        }
    }

    /**
     * Tapping the notification opens the app's launch activity with its action replaced by
     * INTENT_ACTION_MAIN. From Android 12 (S) a PendingIntent must state its mutability, so
     * FLAG_MUTABLE is set there and no flag is set below it.
     */
    public Notification createNotification(final String title, final String content) {
        final String packageName = context.getPackageName();
        final Intent mainIntent = context.getPackageManager()
                .getLaunchIntentForPackage(packageName);
        mainIntent.setAction(ForegroundService.INTENT_ACTION_MAIN);
        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_MUTABLE;
        }
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mainIntent, flags);
        // BigTextStyle repeats the content so long text can be expanded instead of cut off at one
        // line.
        return new NotificationCompat.Builder(context,
                ForegroundService.FOREGROUND_NOTIFICATION_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(foregroundConfiguration.getIcon())
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(content))
                .setColor(ContextCompat.getColor(context,
                        foregroundConfiguration.getColor()))
                .build();
    }

    /**
     * Null or empty texts fall back to defaults. For example, a null title with text "Syncing"
     * gives a notification titled "App" that reads "Syncing".
     */
    public Notification getForegroundNotification(final AppKitHandle runtime) {
        final String dynamicTitle = foregroundConfiguration.getDynamicTitle(runtime);
        final String dynamicText = foregroundConfiguration.getDynamicText(runtime);
        return createNotification(
                (dynamicTitle == null || dynamicTitle.isEmpty())
                        ? "App" : dynamicTitle,
                (dynamicText == null || dynamicText.isEmpty())
                    ? "App is running in the background." : dynamicText);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public void onConfiguration(final AppKitRuntime handle,
                                final Map<String, String> configuration) {
    }

    /**
     * Order matters: context must be set before the configuration is loaded, and the channel must
     * exist before any notification is posted. Getting the runtime here builds it if no other
     * component has yet.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        foregroundConfiguration = ForegroundConfigurationLoader.getLoader(context)
                .getConfiguration();
        createForegroundNotificationChannel();
        AppKitRuntime.getRuntime(getApplicationContext())
                .registerRuntimeCallback(this);
    }

    @Override
    public void onDestroy() {
        // Unregistering before super.onDestroy stops state or error callbacks from posting
        // notifications for a destroyed service.
        AppKitRuntime.getRuntime(getApplicationContext())
                .unregisterRuntimeCallback(this);
        super.onDestroy();
    }

    /**
     * The error itself is not used; any error text must come from the configuration reading it
     * through the handle.
     */
    @Override
    public void onError(final AppKitRuntime handle, final AppKitException error) {
        // Dynamic error notification.
        final NotificationManager notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(
                    foregroundConfiguration.getForegroundServiceId(),
                    getForegroundNotification(handle)
            );
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // A null intent or any other action does nothing, and the service still returns
            // START_NOT_STICKY.
            if (action != null
                    && action.equals(ForegroundService.INTENT_ACTION_START_FOREGROUND_SERVICE)) {
                final Notification defaultNotification = foregroundConfiguration
                        .getDefaultForegroundNotification();
                // When the configuration has no default notification, startForeground is never
                // called.
                if (defaultNotification != null) {
                    // The service type overload requires Android 10 (Q) or higher.
                    if (android.os.Build.VERSION.SDK_INT
                            >= android.os.Build.VERSION_CODES.Q) {
                        startForeground(foregroundConfiguration.getForegroundServiceId(),
                                defaultNotification,
                                foregroundConfiguration.getForegroundServiceType()
                        );
                    } else {
                        startForeground(foregroundConfiguration.getForegroundServiceId(),
                                defaultNotification);
                    }
                }
            } else if (ForegroundService.INTENT_ACTION_STOP_FOREGROUND_SERVICE.equals(action)) {
                // Stops the service, which leads to onDestroy and the callback unregistration.
                stopSelf();
            }
        }
        // The service is not restarted after being killed.
        return Service.START_NOT_STICKY;
    }

    /**
     * Posting under the foreground service id replaces the notification currently shown instead of
     * adding a second one.
     */
    @Override
    public void onStateChange(final AppKitRuntime handle,
                              final AppKitState from, final AppKitState to) {
        final NotificationManager notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(
                    foregroundConfiguration.getForegroundServiceId(),
                    getForegroundNotification(handle)
            );
        }
    }

}
