/*
 * Coordinates the SDK's lifecycle from one lazily created instance. initialise fetches and stores
 * a remote configuration and schedules a weekly refresh; after that, startGeoTriggering and
 * startTempoWithNotification launch location work, either as a started or foreground service or as
 * WorkManager jobs, depending on API level and on whether a foreground notification has been
 * stored. Service outcomes come back through a LocalBroadcastManager receiver registered in the
 * constructor, which passes them to static listener lists. Events are re-sent both in-process and
 * to manifest receivers in the app's own package. Shared state includes SessionManager.running,
 * the stored RemoteConfig (its presence defines "initialised"), the foreground notification and
 * the single TempoDestinationTracker. Callers must initialise before starting geo triggering or
 * Tempo.
 */
package au.com.melmeren.point.net.engine;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import au.com.melmeren.model.RemoteConfig;
import au.com.melmeren.point.ApplicationNotificationListener;
import au.com.melmeren.point.BDAuthenticationError;
import au.com.melmeren.point.BDGeoTriggerError;
import au.com.melmeren.point.BDTempoError;
import au.com.melmeren.point.CustomEventMetaDataSetError;
import au.com.melmeren.point.LocationPermissionNotGrantedError;
import au.com.melmeren.point.LocationServiceNotEnabledError;
import au.com.melmeren.point.Procedure;
import au.com.melmeren.point.PointHelpersKt;
import au.com.melmeren.point.ServiceStatusListener;
import au.com.melmeren.point.TempoInvalidDestinationIdError;
import au.com.melmeren.point.api.NotificationApi;
import au.com.melmeren.point.background.GlobalConfigRefreshWorker;
import au.com.melmeren.point.data.NotificationDao;
import au.com.melmeren.point.data.RainbowNotificationsDb;
import au.com.melmeren.point.model.TriggerEvent;

import com.jakewharton.threetenabp.AndroidThreeTen;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;

import org.jetbrains.annotations.NotNull;

/**
 * This class is a singleton class responsible for managing the interactions between the application
 * and the Bluedot Point SDK.
 */
final class ServiceManager2 {
    /**
     * Created on the first getInstance call; the context passed on later calls is ignored.
     */
    private static ServiceManager2 instance = null;

    /**
     * Holds the application context rather than the caller's, so the singleton does not keep an
     * Activity alive. It stays null only when the first getInstance call passed null.
     */
    private Context context;
    /**
     * Boot receiver component that setBackgroundMode enables or disables and clearGeoTriggering
     * disables.
     */
    private ComponentName bootReceiverComponent;

    /**
     * Non-null only while an initialise call is waiting for its callback. It is cancelled before a
     * new initialisation starts and when stopBlueDotService runs.
     */
    private ConfigInitializer initializer;

    /**
     * Stored by setGeoTriggeringClass and returned unchanged by getGeoTriggeringClass.
     */
    private Class targetClass;
    /**
     * Stays -1 until setGeoTriggerNotificationId is called.
     */
    private int geoTriggerNotificationId = -1;

    // Used to store zone information when zone entry and/or zone exit returns in form of list of ZoneInfo.
    private ArrayList<ZoneInfo> zoneInfos = new ArrayList<>();

    //Used to enable and disable background mode.
    private boolean backgroundModeEnabled = true;
    /**
     * Overwritten by each startGeoTriggering call with its notificationId.
     * updateForegroundNotification posts under this id while geo triggering runs.
     */
    private int geoNotificationId = 10001;
    /**
     * Set by startTempoWithNotification. updateForegroundNotification uses it when Tempo runs
     * without geo triggering.
     */
    private int tempoNotificationId = 10001;

    /**
     * Registered when the service reports a successful start on API 23+, and unregistered when it
     * reports that it stopped.
     */
    private BroadcastReceiver idleReceiver;

    /**
     * Static and copy-on-write, so callbacks can add or remove listeners while a loop iterates
     * without a ConcurrentModificationException.
     */
    private static final CopyOnWriteArrayList<ServiceStatusListener> serviceStatusListeners = new CopyOnWriteArrayList<>();
    /**
     * Static list that getNotificationListeners hands out directly and clearGeoTriggering empties.
     */
    private static final CopyOnWriteArrayList<ApplicationNotificationListener> notificationListeners = new CopyOnWriteArrayList<>();

    /**
     * Set only by stopGeoTriggering. clearGeoTriggering later delivers the final null result to
     * it, and a reset clears it.
     */
    private GeoTriggeringStatusListener geoTriggeringListener;
    /**
     * Set by startTempoTracking. It receives tempoStartError from notifyTempoError and
     * tempoStopped from notifyTempoStopped.
     */
    private TempoStatusListener tempoListener;
    private BroadcastReceiver serviceStatusReceiver;
    /**
     * Custom event metadata, accepted by setMetaData only when it has at most 20 entries.
     */
    private Map<String, String> metaData;
    /**
     * On API 26+, a null value here sends geo triggering through WorkManager, and a non-null value
     * sends it through a foreground service. Both the start and stop paths consult it.
     */
    private Notification foregroundNotification;
    /**
     * Stored alongside the notification. updateForegroundNotification reposts only while this is
     * true.
     */
    private boolean notificationOngoing;
    /**
     * Static so that the stop path reuses the intent built at start. If no start set it, the stop
     * path creates one lazily.
     */
    private static Intent serviceIntent;

    //Tempo
    private TempoDestinationTracker tempoService;

    /**
     * Reached only through getInstance. With a null context nothing is set up, and every field
     * derived from the context stays unset.
     */
    private ServiceManager2(@Nullable Context context) {
        if (context != null) {
            this.context = context.getApplicationContext();

            bootReceiverComponent = new ComponentName(this.context, BluedotBootReceiver.class);
            // Initialises the ThreeTen date/time backport before SDK code uses its time types.
            AndroidThreeTen.init(context);
            // Registering here means service status broadcasts are handled from the first access
            // to the singleton, before any start call.
            registerServiceStatusReceiver();

            CrashReporter.INSTANCE.installCrashHandler(context, Thread.getDefaultUncaughtExceptionHandler());
        }
    }

    /**
     * Logs the error and calls every registered ServiceStatusListener on the calling thread. It
     * then sends an io.bluedot.point.SERVICE intent with the error under "serviceError", both
     * in-process and to matching manifest receivers.
     */
    private void notifyServiceError(@NonNull BDError error) {
        logError(error);

        for (ServiceStatusListener listener : serviceStatusListeners) {
            listener.onBlueDotPointServiceError(error);
        }

        Intent bdpServiceIntent = new Intent("io.bluedot.point.SERVICE");
        bdpServiceIntent.putExtra("serviceError", error);
        sendLocalAndGlobalBroadcast(bdpServiceIntent);
    }

    /**
     * Tempo counterpart of notifyServiceError, but only the single tempoListener is told. The
     * tracker built in startTempoWithNotification uses it as its ErrorCallback.
     */
    private void notifyTempoError(@NonNull BDError error) {
        logError(error);

        if (tempoListener != null)
            tempoListener.tempoStartError(error);

        Intent bdpServiceIntent = new Intent("io.bluedot.point.TEMPO");
        bdpServiceIntent.putExtra("tempoError", error);
        sendLocalAndGlobalBroadcast(bdpServiceIntent);
    }

    /**
     * Diagnostic only: logs every change of device idle (Doze) mode. The null check stops a second
     * successful-start broadcast from registering a duplicate receiver.
     */
    private void registerIdleReceiver() {
        // Doze mode and ACTION_DEVICE_IDLE_MODE_CHANGED exist only from API 23.
        if (Build.VERSION.SDK_INT >= 23 && idleReceiver == null) {
            idleReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED.equals(intent.getAction())) {
                        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

                        // If the power service is unavailable, the log shows "Unknown" instead of
                        // a boolean.
                        BlueDotLogger.log("Idle mode changed, in idle mode: " + (null != powerManager ? powerManager.isDeviceIdleMode() : "Unknown"), context, true, true);
                    }
                }
            };

            IntentFilter idleIntentFilter = new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
            context.registerReceiver(idleReceiver, idleIntentFilter);
        }
    }

    /**
     * The null check means the receiver is registered once per instance, whatever the number of
     * calls.
     */
    private void registerServiceStatusReceiver() {
        if (null == serviceStatusReceiver) {
            // Receive and handle broadcast sent by BlueDot point service.
            IntentFilter filter = new IntentFilter();
            filter.addAction("bluedot_point_service_stopped");
            filter.addAction("bluedot_point_service_started_successful");
            filter.addAction("bluedot_point_service_error");
            serviceStatusReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Dispatch runs while holding the listener list's monitor, so any other code
                    // synchronising on the same list waits until the broadcast is handled.
                    synchronized (serviceStatusListeners) {
                        handleServiceBroadcast(intent);
                    }
                }
            };

            // Local broadcasts stay inside the app process. The three actions above are the only
            // ones this receiver handles.
            LocalBroadcastManager.getInstance(context)
                    .registerReceiver(serviceStatusReceiver, filter);
        }
    }

    /**
     * Runs geo triggering through WorkManager every 15 minutes, the shortest periodic interval
     * WorkManager accepts. KEEP means a repeated start leaves an already scheduled job and its
     * timing untouched.
     */
    private void enqueueGeoTriggeringWork() {
        PeriodicWorkRequest geoTriggeringJob = new PeriodicWorkRequest.Builder(GeoTriggeringWorker.class, 15, TimeUnit.MINUTES)
                .build();

        WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork("GEOTRIGGERING_WORK",
                        ExistingPeriodicWorkPolicy.KEEP,
                        geoTriggeringJob);
    }

    /**
     * Uses the same unique name as the periodic job, so REPLACE cancels the pending geo triggering
     * work. It substitutes a one-shot run that carries stopGeoTriggering=true as input data.
     */
    private void enqueueStopGeoTriggeringWork() {

        Data inputData = new Data.Builder()
                .putBoolean("stopGeoTriggering", true)
                .build();

        OneTimeWorkRequest geoTriggeringJob = new OneTimeWorkRequest.Builder(GeoTriggeringWorker.class)
                .setInputData(inputData)
                .build();

        WorkManager.getInstance(context)
                .enqueueUniqueWork("GEOTRIGGERING_WORK",
                        ExistingWorkPolicy.REPLACE,
                        geoTriggeringJob);
    }

    /**
     * Returns early without a context. An unregister failure is logged instead of thrown, and in
     * that case the field stays set.
     */
    private void unregisterIdleReceiver() {
        if (null == context) return;

        if (Build.VERSION.SDK_INT >= 23 && idleReceiver != null) {
            try {
                context.unregisterReceiver(idleReceiver);
                idleReceiver = null;
            } catch (Exception e) {
                BlueDotLogger.log("Error unregistering idleStatusReceiver: " + e.getMessage(), context, true, true);
            }
        }
    }

    /**
     * Stops the tracker with the given reason, then informs the TempoStatusListener set through
     * startTempoTracking, if there is one. The result of stopTempo is not checked.
     */
    void notifyTempoStopped(TriggerEvent.TempoStopEvent.StopReason stopReason) {
        stopTempo(stopReason);
        if (tempoListener != null)
            tempoListener.tempoStopped();
    }

    int getGeoNotificationId() {
        return geoNotificationId;
    }

    /**
     * Creates and saves an id on the first call, so later Tempo and lifecycle events share it.
     * startTempoWithNotification and sendTriggerEvent pass the result to UUID.fromString.
     */
    String getInstallationId() {
        InstallationStorage installationStorage = InstallationStorage.getInstance(context);
        String installationId = installationStorage.getInstallationId();
        if (installationId == null) {
            installationId = new UuidGenerator().getID();
            installationStorage.saveInstallationId(installationId);
        }
        return installationId;
    }

    Class getGeoTriggeringClass() {
        return targetClass;
    }

    int getGeoTriggerNotificationId() {
        return geoTriggerNotificationId;
    }

    int getTempoNotificationId() {
        return tempoNotificationId;
    }

    ArrayList<ZoneInfo> getZoneInfos() {
        return zoneInfos;
    }

    /**
     * "Initialised" means a RemoteConfig is stored, which initialise does only after a successful
     * fetch. The store is read on every call instead of keeping a flag here.
     */
    boolean isServiceInitialised() {
        return RemoteConfigStore.loadConfig(context) != null;
    }

    boolean isNotificationOngoing() {
        return notificationOngoing;
    }

    /**
     * Reports whether a tracker object is held. It is set by the first startTempoWithNotification
     * call or by setTempoService.
     */
    boolean isTempoRunning() {
        return tempoService != null;
    }

    /**
     * Runs once geo triggering has ended. It disables the boot receiver, drops all notification
     * listeners, resets the zone list, and delivers a null (success) result to the listener saved
     * by stopGeoTriggering.
     */
    void clearGeoTriggering() {
        if (null != context)
            context.getPackageManager().setComponentEnabledSetting(
                bootReceiverComponent,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
            );

        // Clear notification listeners and zone information
        if (instance != null) {
            if (notificationListeners != null)
                notificationListeners.clear();

            // Assigns through the static instance, which is this object whenever the call came
            // through getInstance.
            instance.zoneInfos = new ArrayList<>();
        }

        if (geoTriggeringListener != null) {
            // Posted to the main looper, so the listener runs on the UI thread whichever thread
            // finished the stop.
            new Handler(Looper.getMainLooper()).post(() -> geoTriggeringListener.onGeoTriggeringResult(null));
        }
    }

    /**
     * Stops the blue dot point service
     */
    void stopBlueDotService() {
        // Abandons an initialisation that is still pending, so its callback is not waiting on a
        // stopped service.
        if (initializer != null) {
            initializer.cancel();
            initializer = null;
        }

        // On API 26 and above without a foreground notification, the stop goes through
        // WorkManager. Otherwise a STOP action is delivered to BlueDotPointService.
        if (SessionManager.running) {
            // Cleared before the stop is dispatched, so startGeoTriggering's already-running check
            // passes again straight away.
            SessionManager.running = false;
            // Example: API 30 with no stored notification goes through a WorkManager stop job. API
            // 30 with a notification, or API 24 with or without one, sends a STOP intent instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && foregroundNotification == null) {
                enqueueStopGeoTriggeringWork();
            } else {
                if (null == serviceIntent)
                    serviceIntent = new Intent(context.getApplicationContext(), BlueDotPointService.class);
                BlueDotPointService.setRunning(false);

                serviceIntent.setAction("STOP");
                // startService delivers the STOP intent to the onStartCommand of the service that
                // is already running.
                context.startService(serviceIntent);
            }
        }
    }


    /**
     * Re-posts the stored notification under the geo id while geo triggering runs, and otherwise
     * under the Tempo id. It does nothing on API 26+, without a notification, when the
     * notification is not ongoing, or when neither feature runs.
     */
    void updateForegroundNotification() {
        // This is not supported for Android 8.x and above
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (foregroundNotification != null && notificationOngoing) {
                if (!isTempoRunning() && !SessionManager.running)
                    return;
                NotificationManager mNotificationManager =  (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                if (SessionManager.running) {
                    mNotificationManager.notify(geoNotificationId, foregroundNotification);
                } else {
                    mNotificationManager.notify(tempoNotificationId, foregroundNotification);
                }
            }
        }
    }

     /**
      * Returns the live static list, not a copy, so callers see registrations and can change them.
      */
     CopyOnWriteArrayList<ApplicationNotificationListener> getNotificationListeners() {
        return notificationListeners;
    }

    /**
     * Removes a service status listener
     *
     * @param listener an object implementing the {@link ServiceStatusListener} interface
     */
    void removeServiceStatusListener(ServiceStatusListener listener) {
        serviceStatusListeners.remove(listener);
    }


    /**
     * This method returns the singleton instance of ServiceManager2.
     *
     * @param context the context
     * @return the singleton instance of ServiceManager2.
     */
    static ServiceManager2 getInstance(@Nullable Context context) {
        // The first call's context decides how the instance is set up. Later calls return the same
        // object whatever context they pass.
        if (instance == null) {
           instance = new ServiceManager2(context);
        }

        return instance;
    }

    /**
     * Removes a notification listener.
     *
     * @param listener an object implementing the {@link ApplicationNotificationListener} interface.
     */
    void removeNotificationListener(ApplicationNotificationListener listener) {
        // A null listener is ignored.
        if (null != listener)
            notificationListeners.remove(listener);
    }


    // ---------------------------------
    // Usage
    // ---------------------------------

    /**
     * Sets the class to notify about Geo triggering.
     *
     * @param targetClass the class to be used for notifying about fence entry or exit
     */
    void setGeoTriggeringClass(Class targetClass) {
        this.targetClass = targetClass;
    }


    /**
     * This method is used to handle the broadcast from Blue Dot Point Service.
     *
     * @param intent It is broadcast message send by Blue Dot Point Service.
     */
    private void handleServiceBroadcast(@NonNull Intent intent) {

        // Dispatches on the action string. There is one branch per action registered in
        // registerServiceStatusReceiver.
        String bdPointStartEvent = intent.getAction();
        if ("bluedot_point_service_started_successful".equals(bdPointStartEvent)) {

            // On a successful start, listeners are told first, then idle mode logging begins.
            for (ServiceStatusListener listener : serviceStatusListeners) {
                listener.onBlueDotPointServiceStartedSuccess();
            }
            registerIdleReceiver();

        } else if ("bluedot_point_service_error".equals(bdPointStartEvent)) {
            // This reads the extra key "bluedot_error", which differs from the "serviceError" key
            // that notifyServiceError attaches when it re-broadcasts.
            final BDError error = intent.getParcelableExtra("bluedot_error");
            if (null != error) notifyServiceError(error);

            // Authentication errors also trigger a full SDK reset, whose outcome is only logged. A
            // missing error fails the instanceof test, so nothing else happens.
            if (error instanceof BDAuthenticationError) {
                BlueDotLogger.log("Resetting SDK due to " + ((BDAuthenticationError) error).getReason(), context, true, true);

                // The cast selects the ResetResultReceiver interface for the lambda.
                resetSdk((ResetResultReceiver) resetError -> {
                    if (null != resetError) {
                        BlueDotLogger.log("Error during error reset " + resetError.getReason(), context, true, true);
                    } else {
                        BlueDotLogger.log("Successfully reset due to error", context, true, true);
                    }
                });

            }
        } else if ("bluedot_point_service_stopped".equals(bdPointStartEvent)) {
            // Listeners are told about the stop and then all are removed, so registrations do not
            // carry over. Callers must add them again before the next start.
            for (ServiceStatusListener listener : serviceStatusListeners) {
                listener.onBlueDotPointServiceStop();
            }

            serviceStatusListeners.clear();
            unregisterIdleReceiver();
        }
    }


    /**
     * This method is used to initialise the blue dot point service and then start Geo triggering.
     *
     * @param apiKey          the key string used to authenticate
     * @param listener        the status listener for service
     * @param globalConfigUrl the global settings url, stored when not null
     */
    void startBlueDotService(final String apiKey,
                             final ServiceStatusListener listener,
                             final boolean backgroundMode,
                             final String globalConfigUrl) {

        // Stores the global config URL only when one is given, so a null keeps any earlier value.
        final SdkPreferences preferences = SdkPreferences.getInstance(context);
        if (null != globalConfigUrl) preferences.setGlobalConfigUrl(globalConfigUrl);

        // Added without the duplicate check of addServiceStatusListener, so the same listener
        // passed twice is notified twice.
        serviceStatusListeners.add(listener);

        // Chain: initialise, then background mode, then startGeoTriggering with id 10001. A
        // failure in either stage goes to the listener's error callback and ends the chain.
        initialise(apiKey, error -> {
            if (error != null) {
                listener.onBlueDotPointServiceError(error);
                return;
            }

            setBackgroundMode(backgroundMode);
            // Passes the stored notification, and the ongoing flag as targetAllAPIs.
            // setForegroundNotification then stores both back unchanged.
            startGeoTriggering(10001, foregroundNotification, notificationOngoing, error1 -> {
                if (error1 == null) {
                    listener.onBlueDotPointServiceStartedSuccess();
                } else {
                    listener.onBlueDotPointServiceError(error1);
                }
            });
        });
    }


    Map<String, String> getMetaData() {
        return metaData;
    }

    @Nullable
    Notification getForegroundNotification() {
        return foregroundNotification;
    }


    /**
     * Saves the API key, then lets a ConfigInitializer authenticate. On success it checks the
     * stored URLs and fetches the remote config asynchronously. The listener gets null only after
     * the config has been saved and the refresh job scheduled.
     */
    void initialise(@NonNull final String apiKey, @NonNull final InitializationResultListener listener) {

        // Cancelling the previous initialiser stops two initialisations from running at once.
        if (initializer != null) {
            initializer.cancel();
        }

        final SdkPreferences preferences = SdkPreferences.getInstance(context);
        // Stored before the initialiser runs. onSuccess reads it back as appKey.
        preferences.setApiKey(apiKey);
        InitializationCallback initializationCallback = new InitializationCallback() {
            @Override
            public void onError(BDAuthenticationError error) {
                initializer = null;
                listener.onInitializationFinished(error);
            }

            @Override
            public void onCancelled(BDAuthenticationError error) {
                initializer = null;
                listener.onInitializationFinished(error);
            }

            @Override
            public void onSuccess() {
                // Every callback clears the field, so later calls do not cancel an initialiser
                // that has already finished.
                initializer = null;


                URL configUrl = preferences.getConfigUrl();
                String notificationUrl = preferences.getNotificationUrl();
                String appKey = preferences.getApiKey();

                // Both URLs must already be stored; a missing one ends initialisation with an
                // authentication error and no fetch.
                if (configUrl == null) {
                    BDAuthenticationError error = new BDAuthenticationError("Config URL is empty");
                    listener.onInitializationFinished(error);
                    return;
                }
                if (notificationUrl == null) {
                    BDAuthenticationError error = new BDAuthenticationError("Notification URL is empty");
                    listener.onInitializationFinished(error);
                    return;
                }

                // UUID.fromString throws IllegalArgumentException unless the stored API key is in
                // UUID text form, so that form is a precondition here.
                RemoteConfigFetcherKt.fetchRemoteConfigAsync(configUrl, UUID.fromString(appKey), (config, fetchError) -> {
                    if(fetchError != null) {
                        listener.onInitializationFinished(fetchError);
                        return null;
                    }
                    // A fetch that succeeds but returns no config falls back to a default
                    // RemoteConfig, so the service still counts as initialised.
                    if(config == null) {
                        config = new RemoteConfig();
                    }
                    RemoteConfigStore.saveConfig(config, context);
                    // Refreshes the global config every 7 days, first after 7 days, and only while
                    // the network constraint holds. KEEP means repeated initialisation does not
                    // push the schedule back.
                    PeriodicWorkRequest periodicWorkRequest = new PeriodicWorkRequest
                            .Builder(GlobalConfigRefreshWorker.class, 7, TimeUnit.DAYS)
                            .setInitialDelay(7, TimeUnit.DAYS)
                            .setConstraints(PointHelpersKt.networkConstraints())
                            .build();

                    WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                            "GLOBAL_CONFIG_WORK",
                            ExistingPeriodicWorkPolicy.KEEP,
                            periodicWorkRequest
                    );

                    // The listener is called before the log, the SDK_INIT event and the
                    // notification database clear. Code the caller runs in that callback therefore
                    // runs before these steps.
                    listener.onInitializationFinished(null);

                    BlueDotLogger.log("Initialised with " + config, context, true, true);

                    NotificationDao dao = RainbowNotificationsDb.getInstance(context).getDao();
                    sendTriggerEvent(TriggerEvent.Type.SDK_INIT, null);
                    // Clears stored notifications on an IO coroutine in GlobalScope, which is not
                    // tied to any component lifecycle.
                    BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getIO(), CoroutineStart.DEFAULT, (coroutineScope, continuation) -> dao.clearAll(continuation));

                    return null;
                });
            }
        };

        initializer = new ConfigInitializer();
        initializer.initialise(apiKey, initializationCallback, context);
    }

    private void logError(@NonNull BDError error) {
        BlueDotLogger.log("Error: " + error.getReason() + ",isFatal: " + error.isFatal(), context, true, true);
    }


    /**
     * This method sets the metaData which can be used to connect to custom events.
     *
     * @param metaData map of key value pair where all the values are String
     */
    void setMetaData(Map<String, String> metaData) {
        // Example: 21 entries are rejected through notifyServiceError and the earlier metadata is
        // kept, while exactly 20 are accepted.
        if (metaData.size() > 20) {
            notifyServiceError(new CustomEventMetaDataSetError());
        } else {
            this.metaData = metaData;
        }
    }

     /**
     * This method is used to start the service for Geo Triggering.
     * If certain condition is not met, BDError will be returned.
     *
     * {@link #initialise(String, InitializationResultListener)} must be called before calling this method.
     *
     * @param notificationId foreground service notificationId
     * @param foregroundServiceNotification notification for Geotriggering Service, It will start GeoTriggering service with a foreground notification if the value is non-nil.
     * @param targetAllAPIs Boolean value to indicate GeoTriggering Service should be supported for all Android APIs or not.
     * @param geoTriggeringStatusListener status listener for Geo triggering
     */
    void startGeoTriggering(int notificationId, @Nullable Notification foregroundServiceNotification, boolean targetAllAPIs, @NonNull GeoTriggeringStatusListener geoTriggeringStatusListener) {
        // Stored before validation, so even a rejected call changes the id that
        // updateForegroundNotification uses.
        this.geoNotificationId = notificationId;

        // Checks run in this order: initialised, not already running, location services, location
        // permission. Each failure reports one error and returns.
        if (!isServiceInitialised()) {
            BDError error = new BDGeoTriggerError("Bluedot service not initialized");

            geoTriggeringStatusListener.onGeoTriggeringResult(error);
            return;
        }

        if (SessionManager.running) {
            BDError error = new BDGeoTriggerError("GeoTriggering already running");

            geoTriggeringStatusListener.onGeoTriggeringResult(error);
            return;
        }

        LocationPermission locationPermission = PointHelpersKt.locationPermission(context);

        if (locationPermission == LocationPermission.RESTRICTED) {
            BDError error = new LocationServiceNotEnabledError(false);
            geoTriggeringStatusListener.onGeoTriggeringResult(error);
            return;
        } else if (locationPermission == LocationPermission.DENIED) {
            BDError error = new LocationPermissionNotGrantedError();
            geoTriggeringStatusListener.onGeoTriggeringResult(error);
            return;
        }

        // Reapplies the current mode so the boot receiver state matches backgroundModeEnabled
        // before the service starts.
        setBackgroundMode(backgroundModeEnabled);
        // Stores the notification even when it is null, clearing an earlier one. This value later
        // decides how a stop is routed.
        setForegroundNotification(foregroundServiceNotification, targetAllAPIs);

        // Example: API 24 starts BlueDotPointService directly. API 30 with a notification starts
        // it as a foreground service, and API 30 without one schedules the periodic work.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            serviceIntent = new Intent(context, BlueDotPointService.class);
            serviceIntent.putExtra("background_mode", backgroundModeEnabled);
            context.startService(serviceIntent);
        } else {
            // From Android O, run as a foreground service when a notification is given,
            // otherwise run through WorkManager.
            if (foregroundServiceNotification != null) {
                serviceIntent = new Intent(context, BlueDotPointService.class);
                serviceIntent.putExtra("background_mode", backgroundModeEnabled);
                context.startForegroundService(serviceIntent);
            } else {
                enqueueGeoTriggeringWork();
            }
        }

        // Success means the start was dispatched, not that the service is running. The separate
        // confirmation arrives as the broadcast handled by handleServiceBroadcast.
        geoTriggeringStatusListener.onGeoTriggeringResult(null);
        sendTriggerEvent(TriggerEvent.Type.GEO_TRIGGER_START, null);
    }

    /**
     * This method is used to stop GeoTriggering service.
     *
     * @param geoTriggeringStatusListener status listener for GeoTriggering after execution of this method of type {@link GeoTriggeringStatusListener}
     */
    void stopGeoTriggering(@NotNull GeoTriggeringStatusListener geoTriggeringStatusListener) {
        // Fails fast when the SDK is not initialised or SessionManager.running is false. In those
        // cases the listener receives the error immediately.
        if (!isServiceInitialised()) {
            BDError error = new BDAuthenticationError("Bluedot service is not initialized");
            geoTriggeringStatusListener.onGeoTriggeringResult(error);
            return;
        }

        if (!SessionManager.running) {
            BDError error = new BDGeoTriggerError("Geo trigger is not running");
            geoTriggeringStatusListener.onGeoTriggeringResult(error);
            return;
        }
        sendTriggerEvent(TriggerEvent.Type.GEO_TRIGGER_STOP, null);

        // Saved so that clearGeoTriggering can report the final result later. On success this
        // method does not call the listener itself.
        this.geoTriggeringListener = geoTriggeringStatusListener;
        // Must match how startGeoTriggering launched the work, so it consults the same stored
        // notification on API 26+.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && foregroundNotification == null) {
            enqueueStopGeoTriggeringWork();
        } else {
            if (null == serviceIntent)
                serviceIntent = new Intent(context.getApplicationContext(), BlueDotPointService.class);
            // Marks the service as not running before the STOP intent is sent.
            BlueDotPointService.setRunning(false);

            serviceIntent.setAction("STOP");
            context.startService(serviceIntent);

        }
    }


    /**
     * Sets background mode to run Bluedot Service.
     * Enables the boot receiver when background mode is enabled and disables it otherwise.
     *
     * @param enabled boolean, If set as true, the boot receiver is enabled,
     *                if set as false, it is disabled
     */
    private void setBackgroundMode(boolean enabled) {
        // An enabled component lets the boot receiver run after a reboot. DONT_KILL_APP keeps the
        // process alive while the setting changes.
        backgroundModeEnabled = enabled;

        context.getPackageManager().setComponentEnabledSetting(
            bootReceiverComponent,
            enabled
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        );
    }


    /**
     * Validates the request, starts the Tempo service with the notification, and creates the
     * tracker on the first call only. Each call then tracks the given destination.
     */
    void startTempoWithNotification(@NonNull final String destinationId,
                                    final int notificationId,
                                    @NonNull Notification notification,
                                    @NonNull final TempoServiceStatusListener tempoStatusListener) {
        if (!isServiceInitialised()) {
            BDError error = new BDAuthenticationError("Bluedot Service is not initialized");
            tempoStatusListener.onTempoResult(error);
            return;
        }

        LocationPermission locationPermission = PointHelpersKt.locationPermission(context);

        if (locationPermission == LocationPermission.RESTRICTED) {
            BDError error = new LocationServiceNotEnabledError(false);
            tempoStatusListener.onTempoResult(error);
            return;
        } else if (locationPermission == LocationPermission.DENIED) {
            BDError error = new LocationPermissionNotGrantedError();
            tempoStatusListener.onTempoResult(error);
            return;
        }

        // The empty-id check comes after the permission checks, so a permission error takes
        // priority over an invalid destination.
        if (destinationId.isEmpty()) {

            BDError error = new TempoInvalidDestinationIdError();

            tempoStatusListener.onTempoResult(error);
            return;
        }

        Intent serviceIntent = new Intent(context, TempoTrackingService.class);
        // The notification travels in the intent. On API 26+ a service started with
        // startForegroundService must call startForeground shortly after it starts.
        serviceIntent.putExtra("Notification", notification);
        tempoNotificationId = notificationId;

        // The Tempo service is started on every call, whether or not a TempoDestinationTracker already
        // exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }

        // TempoDestinationTracker is created once and then reused. Later calls only start tracking with the
        // new destination.
        if (tempoService == null) {
            TempoLocationTracker tempoLocationTracker = new TempoLocationTracker(context);
            SdkPreferences preferences = SdkPreferences.getInstance(context);

            String notificationUrl = preferences.getNotificationUrl();
            String apiKey = preferences.getApiKey();
            // These early returns happen after the service has already started. The listener is
            // not called; the missing item is broadcast as an error instead.
            if (apiKey == null) {
                PointHelpersKt.broadcastNoItemError("ApiKey", context);
                return;
            }

            if (notificationUrl == null) {
                PointHelpersKt.broadcastNoItemError("Notification Url", context);
                return;
            }

            NotificationApi notificationApi = NotificationApi.Companion.create(notificationUrl);
            // The installation id is created here if it does not exist yet.
            UUID instaId = UUID.fromString(getInstallationId());
            ContextLogger logger = new ContextLogger(context);
            ContextEngineInfo engineInfo = new ContextEngineInfo(context);
            ErrorCallback errorCallback = new ErrorCallback() {
                @Override
                public void onError(@NotNull BDError error) {
                    notifyTempoError(error);
                }
            };
            // A stored config is expected to be present because the isServiceInitialised check at
            // the top passed.
            RemoteConfig remoteConfig = RemoteConfigStore.loadConfig(context);
            long updateIntervalMs = remoteConfig.getTempoConfig().getUpdateIntervalMs();
            long minUpdateIntervalMs = remoteConfig.getTempoConfig().getMinUpdateIntervalMs();
            tempoService = new TempoDestinationTracker(tempoLocationTracker, instaId, apiKey, engineInfo, notificationApi, logger, errorCallback, updateIntervalMs, minUpdateIntervalMs);
        }

        // Repeated calls reuse the same tracker and start tracking the new destination.
        tempoService.startTracking(destinationId, tempoStatusListener);
    }

    /**
     * This method is used to stop tracking.
     */
    @Nullable
    BDError stopTempo(TriggerEvent.TempoStopEvent.StopReason stopReason) {

        // Returns the error instead of using a callback. A null return means the stop was launched
        // on an IO coroutine, not that it has completed.
        if (!isServiceInitialised()) {
            return new BDAuthenticationError("Bluedot Service is not initialized");
        }

        if (tempoService == null) {
            return new BDTempoError("Error while stopping Tempo, it is not running");
        } else {
            BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getIO(), CoroutineStart.DEFAULT, (coroutineScope, continuation) -> tempoService.stop(stopReason, continuation));
        }
        return null;
    }

    /**
     * This method is used to start tracking using location callback.
     *
     * @param destinationId        the id of the destination
     * @param tempoStatusListener a status listener for tempo
     */
    void startTempoTracking(@NonNull final String destinationId,
                                   @NonNull final TempoStatusListener tempoStatusListener) {
        // Needs a notification stored earlier through setForegroundNotification or
        // showNotification; without one it reports an error and starts nothing.
        if (foregroundNotification == null) {
            tempoStatusListener.tempoStartError(new BDTempoError("To use deprecated startTempoTracking foreground Notification should provided using ServiceManager.setForegroundServiceNotification(Notification notification, boolean targetAllAPIs)"));
            return;
        }

        // Adapts the single-result callback to the older started/error pair.
        TempoServiceStatusListener tempoServiceStatusListener = error -> {
            if (error == null) tempoStatusListener.tempoStarted();
            else tempoStatusListener.tempoStartError(error);
        };

        tempoListener = tempoStatusListener;
        // Always uses notification id 10001 for the Tempo service started here.
        startTempoWithNotification(destinationId, 10001, foregroundNotification, tempoServiceStatusListener);
    }

    /**
     * This method is used to reset the Bluedot Point SDK.
     *
     * @param resetResultReceiver Callback to let user know if reset was successful or any error occurred.
     */
    void resetSdk(@NonNull final ResetResultReceiver resetResultReceiver) {
        // Reset order: cancel the config refresh, stop Tempo, stop geo triggering if its service
        // runs, then send the SDK_RESET event and reset the engine.
        if (!isServiceInitialised()) {
            BDError error = new BDAuthenticationError("Bluedot Service is not initialized");
            resetResultReceiver.onResetFinished(error);
            return;
        }

        BlueDotLogger.log("Reset initiated, Preparing for sdkReset", context, true, true);

        // Cancels the weekly refresh that initialise scheduled.
        WorkManager.getInstance(context).cancelUniqueWork("GLOBAL_CONFIG_WORK");

        if (tempoService != null) {
            stopTempo(TriggerEvent.TempoStopEvent.StopReason.SDK_LOGOUT);
        }

        // If GeoTriggeringService is not running, the reset happens at once. Otherwise it waits
        // for the stop to finish.
        if (!GeoTriggeringService.isRunning()) {
            sendTriggerEvent(TriggerEvent.Type.SDK_RESET, () -> BlueDotLogger.log("SDK reset sent", context, true, true));
            new EngineCoroutineScope().reset(context, resetResultReceiver);
            ProcessObserverManager.INSTANCE.stopObserving();
            return;
        }

        // The callback ignores its error. If stopGeoTriggering fails its own checks, it calls this
        // right away and the reset still proceeds. On a normal stop, clearGeoTriggering delivers
        // it.
        stopGeoTriggering((GeoTriggeringStatusListener) error -> {
            sendTriggerEvent(TriggerEvent.Type.SDK_RESET, () -> BlueDotLogger.log("SDK reset sent", context, true, true));
            new EngineCoroutineScope().reset(context, resetResultReceiver);
            // Cleared so that a later clearGeoTriggering does not run the reset again.
            geoTriggeringListener = null;
            ProcessObserverManager.INSTANCE.stopObserving();
        });
    }

    /**
     * Adds a service status listener. Application shall implement the necessary methods of {@link ServiceStatusListener}
     * in order to be notified by its callbacks.
     *
     * @param listener an object implementing the {@link ServiceStatusListener} interface
     */
    void addServiceStatusListener(ServiceStatusListener listener) {
        // Null and already registered listeners are ignored.
        if (null != listener && !serviceStatusListeners.contains(listener))
            serviceStatusListeners.add(listener);
    }

    /**
     * Sets the geo trigger notification id.
     *
     * @param geoTriggerNotificationId the notification id
     */
    void setGeoTriggerNotificationId(int geoTriggerNotificationId) {
        // Read back by getGeoTriggerNotificationId; nothing else in this class uses it.
        this.geoTriggerNotificationId = geoTriggerNotificationId;
    }

    /**
     * Adds a notification listener. Application shall implement the necessary methods of {@link ApplicationNotificationListener}
     * in order to be notified by its callbacks.
     *
     * @param listener an object implementing the {@link ApplicationNotificationListener} interface.
     */
    void addNotificationListener(ApplicationNotificationListener listener) {
        // Null and already registered listeners are ignored.
        if (null != listener && !notificationListeners.contains(listener))
            notificationListeners.add(listener);
    }

    /**
     * Replaces the zone list, which setTrackingEnabled checks. It notifies listeners on the
     * calling thread, then broadcasts the list under "zoneInfo".
     */
    void updateZoneInfos(ArrayList<ZoneInfo> zoneInfos) {
        this.zoneInfos = zoneInfos;
        for (ServiceStatusListener listener : serviceStatusListeners) {
            listener.onRuleUpdate(zoneInfos);
        }

        Intent zoneInfosIntent = new Intent("io.bluedot.point.GEOTRIGGER");
        zoneInfosIntent.putExtra("zoneInfo", zoneInfos);
        sendLocalAndGlobalBroadcast(zoneInfosIntent);
    }

    /**
     * Entry and exit events share the GEOTRIGGER action, so receivers tell them apart by the extra
     * key.
     */
    void broadcastZoneEntry(ZoneEntryEvent zoneEntryEvent) {
        Intent zoneIntent = new Intent("io.bluedot.point.GEOTRIGGER");
        zoneIntent.putExtra("zoneEntry", zoneEntryEvent);
        sendLocalAndGlobalBroadcast(zoneIntent);
    }

    void broadcastZoneExit(ZoneExitEvent zoneExitEvent) {
        Intent zoneIntent = new Intent("io.bluedot.point.GEOTRIGGER");
        zoneIntent.putExtra("zoneExit", zoneExitEvent);
        sendLocalAndGlobalBroadcast(zoneIntent);
    }

    void registerTargetClass(Class klass) {
        final SdkPreferences preferences = SdkPreferences.getInstance(context);
        preferences.registerService(klass);
    }

    /**
     * Ignored unless geo triggering is running and at least one zone is known.
     */
    void setTrackingEnabled(String key, boolean keyEnable) {
        if (!SessionManager.running || zoneInfos.size() <= 0)
            return;

        TrackingManager.Companion.getInstance(context).setTrackingEnabled(key, keyEnable);
    }

    void setTempoService(TempoDestinationTracker tempoService) {
        this.tempoService = tempoService;
    }

    boolean isRegisteredKey(String key) {
        return InstallationStorage.getInstance(context).isRegistered(key);
    }


    /**
     * Delivers each event twice: once through LocalBroadcastManager, and once as an explicit copy
     * to every manifest receiver in this app's package that matches the intent. Receivers in other
     * packages are skipped.
     */
    private void sendLocalAndGlobalBroadcast(@NonNull Intent bdpServiceIntent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(bdpServiceIntent);

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> receivers = pm.queryBroadcastReceivers(bdpServiceIntent, 0);
        final String packageName = context.getPackageName();
        for (ResolveInfo info : receivers) {
            if (packageName.equals(info.activityInfo.packageName)) {
                // Copying keeps the action and extras but adds a component, making the intent
                // explicit. Manifest receivers only get implicit broadcasts in limited cases from
                // API 26.
                Intent packageBroadcastIntent = new Intent(bdpServiceIntent);
                packageBroadcastIntent.setComponent(new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name));
                context.sendBroadcast(packageBroadcastIntent);
            }
        }
    }

    /**
     * Sends custom event metadata while GeoTriggering is running.
     */
    void sendCustomEventMetaData(Map<String, String> metaData) {
        // Has no 20-entry limit, unlike setMetaData, and does nothing while geo triggering is not
        // running.
        if (SessionManager.running) {
            ProximityEngine.getInstance(context).setMetaData(metaData);
        }
    }

    /**
     * Builds the notification to be shown in notification bar when blue dot point service is running.
     *
     * @param icon the icon to be shown in notification bar
     * @param contentTitle the title of notification
     * @param message      the message to be shown in notification bar
     * @param pendingIntent the pending intent to be used when click on notification
     * @param ongoingEvent set true if you don't want user to clear the notification, false otherwise.
     */

    @Deprecated
    @SuppressWarnings("deprecation")
    void showNotification(int icon, String contentTitle, String message, PendingIntent pendingIntent, boolean ongoingEvent) {
        // -1 means no icon was chosen, so the platform overlay drawable is used.
        if (icon == -1) {
            icon = android.R.drawable.ic_notification_overlay;
        }

        NotificationCompat.Builder notificationBuilder;

        // Notification channels exist only from API 26. There the channel created here has low
        // importance and no lights or vibration, and creating it again on later calls is
        // permitted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationCompat.Builder(context);
        } else {
            NotificationChannel channel = new NotificationChannel("Bluedot", "Bluedot", NotificationManager.IMPORTANCE_LOW);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            channel.enableLights(false);
            channel.setLightColor(Color.RED);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);

            notificationBuilder = new NotificationCompat.Builder(context, channel.getId());
        }

        notificationBuilder.setContentTitle(contentTitle);
        notificationBuilder.setSmallIcon(icon);
        // Example: a 49-character message is set as plain content text, while a 50-character one
        // uses BigTextStyle so the full text shows when expanded.
        if (message.length() < 50) {
            notificationBuilder.setContentText(message);
        } else {
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        }

        if (pendingIntent != null) {
            notificationBuilder.setContentIntent(pendingIntent);
        }

        // Does not post anything. It only stores the notification and ongoing flag for the next
        // service start.
        setForegroundNotification(notificationBuilder.build(), ongoingEvent);
    }

    void setForegroundNotification(Notification notification, boolean ongoingEvent) {
        foregroundNotification = notification;
        notificationOngoing = ongoingEvent;
    }

    /**
     * Reports a lifecycle event to the notification server on an IO coroutine. With no
     * notification URL stored, it broadcasts an error and sends nothing.
     */
    void sendTriggerEvent(@NonNull TriggerEvent.Type triggerEventType, @Nullable Procedure procedure) {
        String appKey = SdkPreferences.getInstance(context).getApiKey();
        String notificationURL = SdkPreferences.getInstance(context).getNotificationUrl();
        if (notificationURL == null) {
            PointHelpersKt.broadcastNoItemError("notificationUrl", context);
            return;
        }
        // getInstallationId runs inside the coroutine, so creating the id for the first time
        // happens off the calling thread. The API key must be in UUID text form.
        BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getIO(), CoroutineStart.DEFAULT, (scope, continuation) -> LifecycleNotifier.INSTANCE.sendLifecycleNotification(context, triggerEventType, getInstallationId(), UUID.fromString(appKey), notificationURL, procedure, continuation));
    }

}
