/*
 * Drives location tracking as a single shared instance. The constructor picks one location source
 * for its lifetime, either a LocationManager or a LocationClient, and each fix goes through
 * onLocationChanged to recorders, dispatchers and registered handlers. A fix can start a backoff:
 * updates stop and an alarm is set for a delay worked out from speed and the distance AltJobRunner
 * reports. Motion sensing and its alarm restart tracking through onMotionDetected and
 * checkMotionState. Each start method that proceeds first calls stopLocationTracking, so mode,
 * start time and flags are rebuilt on every switch. Beacon events from the BLE service are relayed
 * to JobRunner's beacon listeners, and battery level changes go to the event logger.
 */
package au.com.melmeren.point.net.engine;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import au.com.melmeren.application.model.beacon.DetectedBeacon;
import au.com.melmeren.application.model.beacon.SimpleBeacon;
import au.com.melmeren.point.LocationServiceNotEnabledError;
import au.com.melmeren.point.beacon.BlueDotBLEService;
import au.com.melmeren.point.beacon.BeaconListener;
import au.com.melmeren.point.net.engine.bounce.BounceType;
import au.com.melmeren.point.net.engine.bounce.BouncedLocation;
import au.com.melmeren.point.net.engine.bounce.LocationStore;
import au.com.melmeren.point.net.engine.bounce.LocationStoreImpl;
import au.com.melmeren.point.net.engine.event.EventLogger;
import au.com.melmeren.point.net.engine.event.EventType;
import au.com.melmeren.point.net.engine.event.LocationPayload;
import au.com.melmeren.point.net.engine.event.LogCategory;
import au.com.melmeren.point.net.engine.event.LogEntryFactory;
import au.com.melmeren.point.net.engine.event.LogEvent;
import au.com.melmeren.point.net.engine.location.LocationClient;
import au.com.melmeren.point.net.engine.location.MotionSensor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.json.JSONObject;

/**
 * Controls location tracking of the SDK. It contains logic to control battery usage.
 */
final class PointService implements android.location.LocationListener, BeaconListener, LocationModeListener, MotionListener {

    private static final String TAG = PointService.class.getSimpleName();
    /**
     * The singleton, created lazily by getInstance and set back to null by release, so the next
     * getInstance after release builds a fresh service.
     */
    private static PointService instance;
    /**
     * Message carried by the LocationServiceNotEnabledError broadcast when a start method cannot
     * register any provider.
     */
    private final String noProviderMessage = "Location Provider is null or doesn't exist on this device";
    /**
     * Only one of locationManager and locationClient is set by the constructor, depending on
     * LocationClientConfig, and most request and removal calls check which one is non-null.
     */
    private LocationManager locationManager;
    private LocationClient locationClient;
    private MotionSensorHolder motionSensorHolder;
    private Context context;
    private BlueDotBLEService bleService;
    /**
     * Previous fix that passed the HighAccuracyBounce check. It is used to reject out-of-order or
     * repeated fixes and as the starting point of the speed calculation.
     */
    private Location lastLocation;
    /**
     * Speed kept from the previous fix and averaged with the new one in onLocationChanged.
     */
    private float previousSpeed;
    private float currentSpeed;
    private EventLogger eventLogger;
    private BeaconDiscoveryListener beaconListener;
    /**
     * Wall-clock start for getUptime. It is only set when MotionSensor is enabled.
     */
    private long startTime;
    /**
     * Holds at most one entry: each start method clears it and stores its mode with
     * lastLocationTime, and stopLocationTracking empties it.
     */
    private Map<LocationMode, Long> modeStartTimes = new HashMap <>();
    /**
     * Time of the latest fix per mode, written for every accepted fix. checkMotionState reads it
     * to detect starving, and onLocationChanged reads it to time HIGH-mode bounces.
     */
    private Map<LocationMode, Long> modeLocationTimes = new HashMap <>();
    /**
     * When non-null, onLocationChanged discards the incoming fix and uses the one this sensor
     * yields for the current uptime.
     */
    private MotionSensor locationFilter = null;
    /**
     * Beacons added before the BLE service is bound. onServiceConnected replays them and then
     * drops the list.
     */
    private ArrayList<SimpleBeacon> pendingBeacons;
    private RunnableScheduledFuture<?> scheduledTask;
    /**
     * Fix time of the last fix that was not a HighAccuracyBounce. It becomes a mode's start time,
     * so getTimeInCurrentMode measures fix time rather than wall-clock time.
     */
    private long lastLocationTime;
    private ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(7);
    /**
     * Guards startMotionDetection against starting the sensor twice. stopMotionDetection clears
     * it.
     */
    private boolean motionDetecting;
    /**
     * -1 means no motion has been seen since detection last started. checkMotionState treats any
     * negative value as no motion.
     */
    private long lastMotionTime = -1;
    private LocationStore locationStore;
    private LocationModeState currentMode;
    /**
     * Set by every start method, the LOW one included, and cleared by stopLocationTracking.
     * onMotionDetected only resumes updates while it is false.
     */
    private boolean highAccuracyActive = false;
    /**
     * While true, startHighAccuracyUpdates returns without doing anything.
     */
    private boolean standbyActive = false;
    /**
     * Counts fine fixes rejected by accuracyFilter. fineListener switches to the fallback listener
     * once it exceeds 5.
     */
    private int gpsUpdateCounter = 0;
    /**
     * Counts fused fixes rejected by accuracyFilter. fusedListener switches to fine updates on the
     * second rejection.
     */
    private int fusedUpdateCounter = 0;
    /**
     * Bounds 0 and the high accuracy threshold plus 10, used by passiveListener. The float
     * accuracy is truncated to long before the check.
     */
    AccuracyFilter highAccuracyFilter = AccuracyFilter.create(0, (long) (getHighAccuracyThreshold() + 10));
    /**
     * Bounds 0 and the base accuracy, used by both fineListener and fusedListener.
     */
    AccuracyFilter accuracyFilter = AccuracyFilter.create(0, (long) getBaseAccuracy());
    /**
     * Identical fixes seen in HIGH mode. More than 4, with enough time since the previous HIGH
     * fix, stop tracking and hand over to motion detection.
     */
    private int bounceCount = 0;
    /**
     * backoffActive marks that updates were stopped and an alarm scheduled, backoffInterval is
     * that alarm's delay and backoffStart its wall-clock start. onMotionDetected compares them to
     * ignore motion until the interval passes.
     */
    private boolean backoffActive = false;
    private long backoffInterval = 10 * 1000;  // 10 sec to start off with
    private long backoffStart = -1;

    /**
     * Intents of the last alarms set, kept so the matching cancel methods can cancel them. Each is
     * null until its setter first runs.
     */
    private PendingIntent locationAlarmIntent = null;
    private PendingIntent motionAlarmIntent = null;

    private PendingIntent gpsAlarmIntent = null;

    /**
     * Wall-clock start of the current standby, recorded once by enterStandby and reset to -1 when
     * HIGH restarts. While it is -1, the gap checked in onLocationChanged is always over 10 s.
     */
    private long standbyStartTime = -1;

    /**
     * a listener for passive provider updates, filtered by the high accuracy threshold
     */
    LocationListener passiveListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            //filter locations
            if (highAccuracyFilter.accepts((long) location.getAccuracy()) && PointServiceState.running) {
                // Forwards a fix only while PointServiceState.running and only inside
                // highAccuracyFilter, through whatever instance getInstance returns.
                PointService.getInstance(context).onLocationChanged(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * a listener which forwards every location without an accuracy filter
     */
    LocationListener fallbackListener = new LocationListener() {

        public void onLocationChanged(Location location) {

            // No accuracy filter here, so fixes that accuracyFilter would reject still reach
            // onLocationChanged while the service runs.
            if (PointServiceState.running) {
                //record all fallback locations
                PointService.getInstance(context).onLocationChanged(location);
            }
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * a listener which looks for Fine accuracy locations if requested
     */

    LocationListener fineListener = new LocationListener() {
        // The Automotive profile forwards every fix, and other profiles forward only fixes
        // accepted by accuracyFilter. Separately from forwarding, every rejected fix is counted
        // below.
        public void onLocationChanged(Location location) {

            //if location profile is Automotive, pass along all locations

            if (getLocationProfile().equals("Automotive")) {
                if (PointServiceState.running) {
                    PointService.getInstance(context).onLocationChanged(location);
                }
            } else { //otherwise apply the accuracy filter
                //filter locations
                if (accuracyFilter.accepts((long) location.getAccuracy())) {
                    if (PointServiceState.running) {
                        PointService.getInstance(context).onLocationChanged(location);
                    }
                }
            }

            if (!accuracyFilter.accepts((long) location.getAccuracy())) {
                DebugLogger.log("locationListenerFine gpsUpdateCounter: " + gpsUpdateCounter, context, true, true);
                // The counter is checked before it is incremented. From 0, the seventh rejected
                // fix (counter 6) calls startFallbackHighAccuracy, whose stopLocationTracking
                // zeroes the counter. The counter is then set to 0 and incremented to 1. The
                // rejections need not be consecutive.
                if (gpsUpdateCounter > 5) {
                    startFallbackHighAccuracy();
                    gpsUpdateCounter = 0;
                }
                gpsUpdateCounter++;
            }

        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * a listener which looks for Fused accuracy location info
     */

    LocationListener fusedListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            //filter locations
            if (accuracyFilter.accepts((long) location.getAccuracy())) {
                if (PointServiceState.running) {
                    PointService.getInstance(context).onLocationChanged(location);
                }
            }

            //if accuracy is outside the threshold, switch to high accuracy updates
            if (!accuracyFilter.accepts((long) location.getAccuracy())) {
                DebugLogger.log("locationListenerFused fineUpdateCounter: " + fusedUpdateCounter, context, true, true);
                fusedUpdateCounter++;
                // The counter is incremented before the check. From 0, the first rejection makes
                // it 1 (no switch) and the second makes it 2, which calls startHighAccuracyUpdates
                // and resets the counter. The reset happens even if that call returns early
                // because standbyActive is set.
                if (fusedUpdateCounter > 1) {
                    startHighAccuracyUpdates();
                    fusedUpdateCounter = 0;
                }
            }
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    };


    /**
     * Called when bind to BLE service
     */
    private ServiceConnection bleConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Once the service is obtained, this object becomes its discovery callback, and any
            // beacons queued by addBeacon before binding are handed over.
            BlueDotBLEService.LocalBinder binder = (BlueDotBLEService.LocalBinder) service;
            if (binder != null) {
                bleService = binder.getService();
                if (bleService != null) {
                    bleService.setDiscoveryCallback(PointService.this);
                    if (pendingBeacons != null) {
                        for (SimpleBeacon simpleBeacon : pendingBeacons) {
                            bleService.addBeacon(simpleBeacon);
                        }
                        pendingBeacons = null;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // With bleService null, addBeacon queues again, and stopBleDiscovery and
            // resumeBleDiscovery do nothing until the next connection.
            bleService = null;
        }
    };

    /**
     * Battery level monitor
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            // Reads the raw "level" extra of the battery-changed broadcast, 0 if it is absent. No
            // scale extra is applied.
            int level = intent.getIntExtra("level", 0);
            DebugLogger.log("SDK_Battery_Level_Change," + String.valueOf(level), context, true, true);

            // Any exception from the event logger is caught and dropped, so the receiver itself
            // does not throw.
            try {

                if  (eventLogger.isEnabled(EventType.batteryLevel)) {

                    LogEvent logEvent = new LogEvent(EventType.batteryLevel, LogEntryFactory.createBatteryEntry(level));

                    eventLogger.log(logEvent);
                }
            } catch (Exception e) {
            }
        }
    };

    private PointService(Context context) {

        this.context = context;

        eventLogger = EventLogger.getInstance(context);

        // LocationManager is used when the location client is disabled in config. Otherwise the
        // LocationClient is created with this service as its callback and configured from the same
        // config.
        if (!LocationClientConfig.getInstance(context).isLocationClientEnabled()) {
            locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        } else {

            locationClient = LocationClient.getInstance(this.context, this);
            locationClient.configure(LocationClientConfig.getInstance(this.context).getClientConfiguration());
        }

        // With MotionSensor enabled, uptime counting starts here and onLocationChanged substitutes
        // fixes from locationFilter.
        if (MotionSensor.isEnabled()) {
            startTime = System.currentTimeMillis();
            locationFilter = new MotionSensor();
        }
        // Starting in NONE means onModeChanged and resumeLocationUpdates do nothing until a start
        // method sets HIGH or LOW.
        currentMode = new LocationModeState();
        currentMode.setMode(LocationMode.NONE);
        motionSensorHolder = MotionSensorHolder.getInstance(this.context);

        // Register battery level monitor
        try {
            // Unregistering first prevents a double registration. The exception thrown when the
            // receiver was not registered is ignored.
            this.context.unregisterReceiver(batteryReceiver);
        } catch (Exception e) {
            // fail silently
        }

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level
        // right after registration.
        this.context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        locationStore = new LocationStoreImpl();

        // Passive updates exist only on the LocationManager path.
        if (locationManager != null) {
            requestPassiveUpdates();
        }
    }


    /**
     * checks if the SDK's logging feature is enabled or not
     *
     * @return true if logging is enabled, returns false if it is disabled
     */
    private boolean isLoggingEnabled() {

        boolean enabled = JobRunner.getInstance(context).getSettings().isLoggingEnabled();

        return enabled;
    }

    /**
     * checkMotionState returns at once when this is true, so starving and no-motion handling are
     * skipped.
     */
    private boolean isUsingFallback() {

        // true when only the location client is active, or when the location manager runs with a location filter
        boolean retVal = (locationManager == null && locationClient != null) || (locationManager != null && locationFilter != null);

        return retVal;
    }

    /**
     * Returns time elapsed in current mode in milliseconds.
     *
     * @return return - 1 if current mode is not found
     */
    private long getTimeInCurrentMode() {
        // Measures from the mode's recorded start, itself a fix time, to lastLocationTime, so it
        // grows only as fixes arrive. Example: HIGH started at fix time 100000 and the latest fix
        // is at 106000, giving 6000.
        if (modeStartTimes.containsKey(currentMode.getMode())) {
            return lastLocationTime - modeStartTimes.get(currentMode.getMode());
        }

        return -1;

    }

    /**
     * Finds the most appropriate version of the OS to set the Alarm
     *
     * @param delay addition to the current time in milliseconds
     * @param pendingIntent pending intent
     */
    private void setAlarmIntent(long delay, PendingIntent pendingIntent) {

        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // From API 23 setAlarmClock is used with a wall-clock trigger time. Older versions use
        // elapsed-realtime wakeup alarms, exact from API 19. In each case a delay of 30000 fires
        // about 30 s from now.
        if (Build.VERSION.SDK_INT >= 23) { // Marshmallow
            alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + delay, pendingIntent), pendingIntent);

        } else if (Build.VERSION.SDK_INT >= 19) { // Kitkat
            alarmMgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pendingIntent);
        } else {
            alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pendingIntent);
        }
    }

    /**
     * Broadcasts the error.
     * @param bdError the error to broadcast
     */
    private void broadcastError(BDError bdError) {

        // Sent through LocalBroadcastManager, so only receivers inside this app registered for
        // this action get the error.
        Intent intent = new Intent("bluedot_point_service_error");
        intent.putExtra("bluedot_error", bdError);

        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);

    }

    /**
     * checks if the SDK is receiving the same location
     *
     * @param location latest location ping sent to the SDK
     */
    private boolean isSameLocation(Location location) {

        // Exact equality on accuracy, latitude and longitude; fix time and speed are not compared.
        // Every caller checks that lastLocation is non-null before calling.
        boolean retVal = (lastLocation.getAccuracy() == location.getAccuracy() &&
                lastLocation.getLongitude() == location.getLongitude() &&
                lastLocation.getLatitude() == location.getLatitude());

        return retVal;
    }

    /**
     * starts a timed check for device motion change
     *
     *  @param delay     specifies how long to wait before checking for device motion detection
     */
    private void startMotionDetectionTimer(long delay) {

        // Only sets the motion alarm. Callers start the sensor separately with
        // startMotionDetection.
        DebugLogger.log("PS startMotionDetectionTimer()", context, false, true);
        setMotionAlarm(context, delay);

    }

    /**
     * The singleton keeps the context passed on first creation, and later contexts are ignored
     * until release clears the instance.
     */
    protected static PointService getInstance(final Context context) {
        if (instance == null) {
            instance = new PointService(context);
        }
        return instance;
    }

    /**
     * Removes the location updates and updates all the location mode fields
     */
    private void removeAllUpdates() {
        // Only the LocationManager path is touched here. Client updates are stopped in
        // stopLocationTracking, and passiveListener in stopPassiveUpdates.
        if (locationManager != null) {

            locationManager.removeUpdates(this);
            locationManager.removeUpdates(fusedListener);
            locationManager.removeUpdates(fallbackListener);
            locationManager.removeUpdates(fineListener);

            // Counters and flags reset here only on the LocationManager path. stopLocationTracking
            // clears the two flags again for both paths.
            gpsUpdateCounter = 0;
            fusedUpdateCounter = 0;

            highAccuracyActive = false;
            standbyActive = false;
        }
    }

    private double getHighAccuracyThreshold() {

        double threshold = JobRunner.getInstance(context).getSettings().getHighAccuracyThreshold();
        return threshold;
    }

    private double getLowAccuracyThreshold() {

        double threshold = JobRunner.getInstance(context).getSettings().getLowAccuracyThreshold();
        return threshold;
    }

    /**
     * A null or empty profile becomes "Default". Callers compare against "Default", "Retail" and
     * "Automotive", and any other value matches none of them.
     */
    private String getLocationProfile() {
        String profile;
        profile = JobRunner.getInstance(context).getSettings().getLocationProfile();

        if (profile != null) {
            if (profile.isEmpty()) {
                profile = "Default";
            }
        } else {
            profile = "Default";
        }

        return profile;
    }

    private double getBaseAccuracy() {
        double baseAccuracy = JobRunner.getInstance(context).getSettings().getBaseAccuracy();
        return baseAccuracy;
    }

    /**
     * Only meaningful once startTime is set, which happens only with MotionSensor enabled, the
     * same case in which locationFilter exists.
     */
    private long getUptime() {
        return System.currentTimeMillis() - startTime;
    }

    @Override
    public void onLocationChanged(Location location) {

        // With a motion sensor filter, the incoming fix is replaced by the filter's output for the
        // current uptime. A null result drops the update.
        if (locationFilter != null) {
            location = (Location) locationFilter.getLocation(getUptime());
        }

        // Null fixes are dropped first. Next, fixes older than lastLocation are rejected, as are
        // fixes with the same time and identical position and accuracy. A fix with the same time
        // but a different position still passes.
        if (location == null) {
            return;
        }

        //ignore any event coming *before* the previous event or the *same* event
        if (lastLocation != null &&
                (lastLocation.getTime() > location.getTime() ||
                        (lastLocation.getTime() == location.getTime() && isSameLocation(location)))) {

            DebugLogger.log("SDK received erroneous location update", context, true, true);
            return;
        }

        boolean automotive = false;

        // Retail and Default enable the bounce and backoff logic below.
        boolean retail = getLocationProfile().equals("Retail");
        boolean defaultProfile = getLocationProfile().equals("Default");

        if (getLocationProfile().equals("Automotive")) {
            automotive = true;
        }

        // Bounce detection applies in HIGH mode under Retail or Default. A fix identical to the
        // previous one counts as a bounce.
        if (lastLocation != null && currentMode.isMode(LocationMode.HIGH) && (retail || defaultProfile)) {

            // A fix that arrives during a backoff removes every LocationManager listener, the
            // passive one included.
            if (backoffActive) {
                removeAllUpdates();
                stopPassiveUpdates();
            }

            if (isSameLocation(location) && !backoffActive) {
                // Defaults to 10000 when no HIGH fix time is recorded. Otherwise it is the
                // wall-clock age of the previous HIGH fix, since the entry is updated for each fix
                // below.
                long timeInCurrent = 10000;

                if (modeLocationTimes.containsKey(LocationMode.HIGH)) {
                    timeInCurrent = System.currentTimeMillis() - modeLocationTimes.get(LocationMode.HIGH);
                }

                bounceCount++;

                // bounceCount is incremented before the check, so the fifth identical fix
                // qualifies. Example: with backoffInterval 10000, that fix stops tracking if it
                // arrives over 10 s after the previous HIGH fix. Motion detection then takes over
                // with a 30 s alarm. Processing of this fix continues below.
                if (timeInCurrent > backoffInterval && bounceCount > 4) {

                    stopLocationTracking();
                    stopPassiveUpdates();

                    startMotionDetectionTimer(30 * 1000);
                    startMotionDetection();

                    bounceCount = 0;
                }
            }
        }

        // Written for every fix, bounced ones included, so the next fix's bounce check measures
        // from this one.
        modeLocationTimes.put(currentMode.getMode(), location.getTime());

        // BouncedLocation classifies the fix. Fixes typed HighAccuracyBounce are logged but
        // skipped by the dispatch and backoff block below.
        BouncedLocation bouncedLocation = new BouncedLocation(location);

        // Fixes are stored only when logging is on and the mode is HIGH.
        if (isLoggingEnabled() && currentMode.isMode(LocationMode.HIGH)) {
            locationStore.add(bouncedLocation);
        }

        // Comma-separated debug line: latitude, longitude, accuracy, provider, mode, bounce
        // description, speed and bearing. Fields the fix lacks are left empty.
        String logString = "SDK_Location_Update," + String.format("%.7f,%.7f,%.3f,", location.getLatitude(), location.getLongitude(), location.getAccuracy());
        logString += location.getProvider() + ",";
        logString += currentMode.getMode() + ", ";

        logString += (bouncedLocation.getBounceDescription() == null ? "" : bouncedLocation.getBounceDescription()) + ",";
        logString += (location.hasSpeed() ? String.format("%.2f", location.getSpeed()) : "") + ",";
        logString += (location.hasBearing() ? String.format("%.2f", location.getBearing()) : "");

        DebugLogger.log(logString, context, true, true);

        double verticalAccuracy = 0;

        // Vertical accuracy is read from API 26; on earlier versions 0 is logged.
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            verticalAccuracy = location.getVerticalAccuracyMeters();
        }

        try {

            if  (eventLogger.isEnabled(EventType.location)) {

                if (location != null) {

                    JSONObject tempPayload = LocationPayload.create(location.getLatitude(),
                            location.getLongitude(), location.getSpeed(), location.getAccuracy(), location.getAltitude(), verticalAccuracy);

                    LogEvent logEvent = new LogEvent(EventType.location, LogEntryFactory.createLocationEntry(location.getProvider(), "", null, tempPayload));

                    eventLogger.log(logEvent);
                }
            }
        } catch (Exception e) {
        }

        //make sure last location is a realtime location time
        if (bouncedLocation.getBounceType() != BounceType.HighAccuracyBounce) {

            // Only non-bounce fixes advance lastLocationTime, reach the recorder, dispatcher and
            // handlers, and drive the backoff decisions and lastLocation.
            lastLocationTime = location.getTime();

            // CopyOnWriteArrayList lets handlers be added or removed while this loop iterates over
            // a snapshot.
            CopyOnWriteArrayList<LocationHandler> handlers = JobRunner.getInstance(context).getLocationHandlers();

            LocationRecorder.getInstance(context).record(location);
            LocationDispatcher.getInstance().dispatch(location);

            for (LocationHandler locationHandler : handlers) {
                locationHandler.onLocationUpdate(location);
            }

            AltJobRunner altJobRunner = AltJobRunner.getInstance(context);

            // alt is either -1 or a distance, and each branch below handles -1 as its own case.
            double alt = altJobRunner.getDistance();

            // Backoff decisions need a previous fix, the Retail or Default profile, and no backoff
            // already active.
            if (lastLocation != null && (retail || defaultProfile) && !backoffActive) {

                // Both locations are non-null here, so calculateSpeed returns an estimate rather
                // than null.
                currentSpeed = calculateSpeed(lastLocation, location).getSpeed();

                // NaN, negative or above-50 speeds become 0 before being averaged with the
                // previous speed. Example: previous 2.0 and raw 4.0 give 3.0, while previous 2.0
                // and raw 60 give 1.0.
                if (Float.isNaN(currentSpeed) || currentSpeed > 50 || currentSpeed < 0)
                    currentSpeed = 0;

                currentSpeed = (previousSpeed + currentSpeed) / 2;

                location.setSpeed(currentSpeed);
                // The backoff decision runs when the fix repeats the previous one or the averaged
                // speed is above 0.05. Otherwise, in HIGH mode, tracking stops and motion
                // detection takes over.
                if (isSameLocation(location) || (location.getSpeed() > 0.05 && !Float.isNaN(location.getSpeed()))) {


                    //set speed time to 3 seconds
                    if (location.getSpeed() < 3) {
                        // Slow branch, speed below 3. Outside HIGH, -1 backs off 2 minutes and a
                        // distance above the low accuracy threshold backs off 100 s. A distance at
                        // or below that threshold leaves updates running.
                        if (!currentMode.isMode(LocationMode.HIGH)) {
                            if (alt == -1) {
                                stopLocationTracking();
                                stopPassiveUpdates();
                                backoffActive = true;
                                backoffInterval = 2 * 60 * 1000; //two minutes
                                backoffStart = System.currentTimeMillis();
                                scheduleAlarm(backoffInterval);
                            } else {
                                if (alt > getLowAccuracyThreshold()) {
                                    stopLocationTracking();
                                    stopPassiveUpdates();
                                    backoffActive = true;

                                    backoffInterval = 100 * 1000; //100 seconds
                                    backoffStart = System.currentTimeMillis();

                                    scheduleAlarm(backoffInterval);
                                }
                            }
                        } else {
                            // In HIGH, -1 backs off 30 s. Under Default, a distance below the high
                            // accuracy threshold restarts HIGH once more than 10 s have passed
                            // since standby began. Any other case backs off for half the distance
                            // in seconds plus 5 s.
                            if (alt == -1) {
                                stopLocationTracking();
                                stopPassiveUpdates();
                                backoffActive = true;

                                backoffInterval = 30 * 1000; //30 seconds
                                backoffStart = System.currentTimeMillis();

                                scheduleAlarm(backoffInterval);
                            } else {
                                if (alt < getHighAccuracyThreshold() && (defaultProfile) && (System.currentTimeMillis() - standbyStartTime) > (10 * 1000)) { // in accuracy mode, we start looking again
                                    startHighAccuracyUpdates();
                                    // Set after startHighAccuracyUpdates returns, since
                                    // stopLocationTracking inside it clears the flag. While the
                                    // flag stays true, further startHighAccuracyUpdates calls
                                    // return without doing anything, so this restart is not
                                    // repeated.
                                    standbyActive = true;
                                    // Cleared so that the next enterStandby records a new standby
                                    // start.
                                    standbyStartTime = -1;
                                } else {
                                    stopLocationTracking();
                                    stopPassiveUpdates();
                                    backoffActive = true;

                                    // Example: alt 40 gives 40/2*1000 + 5000 = 25000 ms, and alt
                                    // 200 gives 105000, capped at 60000.
                                    backoffInterval = (long) (alt / 2 * 1000) + (5 * 1000); //5 secs added as a buffer to backoff interal
                                    backoffInterval = Math.min(backoffInterval, 60 * 1000);
                                    backoffStart = System.currentTimeMillis();

                                    scheduleAlarm(backoffInterval);
                                }
                            }
                        }

                    } else {

                        // Fast branch, speed 3 or more. Outside HIGH, -1 backs off 60 s. A
                        // distance above the low accuracy threshold backs off for the time needed
                        // to cover it at the current speed, capped at 60 s.
                        if (!currentMode.isMode(LocationMode.HIGH)) {

                            if (alt == -1) {
                                stopLocationTracking();
                                stopPassiveUpdates();
                                backoffActive = true;
                                backoffInterval = 60 * 1000; //60 seconds
                                backoffStart = System.currentTimeMillis();
                                scheduleAlarm(backoffInterval);
                            } else {
                                if (alt > getLowAccuracyThreshold()) {
                                    stopLocationTracking();
                                    stopPassiveUpdates();
                                    backoffActive = true;

                                    // currentSpeed is at least 3 here, so the divisor is never
                                    // zero. Example: alt 300 at speed 5 gives 60000 ms, and alt
                                    // 100 at speed 5 gives 20000.
                                    backoffInterval = (long) (alt / currentSpeed * 1000);
                                    backoffInterval = Math.min(backoffInterval, 60 * 1000);
                                    backoffStart = System.currentTimeMillis();

                                    scheduleAlarm(backoffInterval);
                                }
                            }
                        } else {
                            // In HIGH, -1 backs off 60 s. Under Default, a distance below the low
                            // accuracy threshold restarts HIGH after the 10 s standby gap. Any
                            // other case backs off for the travel time, capped at 10 s.
                            if (alt == -1) {
                                stopLocationTracking();
                                stopPassiveUpdates();
                                backoffActive = true;

                                backoffInterval = 60 * 1000; //60 seconds
                                backoffStart = System.currentTimeMillis();

                                scheduleAlarm(backoffInterval);
                            } else {
                                if (alt < getLowAccuracyThreshold() && (defaultProfile) && (System.currentTimeMillis() - standbyStartTime )> (10 * 1000)) { // in accuracy mode, we start looking again
                                    startHighAccuracyUpdates();
                                    standbyStartTime = -1;
                                } else {
                                    stopLocationTracking();
                                    stopPassiveUpdates();
                                    backoffActive = true;

                                    backoffInterval = (long) (alt / currentSpeed * 1000);
                                    // Example: alt 100 at speed 5 gives 20000, capped at 10000,
                                    // and alt 20 at speed 5 gives 4000.
                                    backoffInterval = Math.min(backoffInterval, 10 * 1000);
                                    backoffStart = System.currentTimeMillis();

                                    scheduleAlarm(backoffInterval);
                                }
                            }
                        }

                    }

                } else {
                    // The fix is neither moving nor a repeat. In HIGH mode, tracking stops and
                    // motion detection takes over with a 30 s alarm.
                    if (currentMode.isMode(LocationMode.HIGH)) {

                        stopLocationTracking();
                        stopPassiveUpdates();

                        startMotionDetectionTimer(30 * 1000);
                        startMotionDetection();
                    }
                }

            }

            // Saved only for fixes that passed the bounce check, so the next fix is filtered and
            // timed against this one.
            previousSpeed = currentSpeed;
            lastLocation = location;

        }
    }


    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Returns -1 for a mode with no start time. That is every mode after stopLocationTracking, and
     * every mode but the current one otherwise.
     */
    public long getModeStartTime(LocationMode mode) {

        if  (modeStartTimes.containsKey(mode)) {
            return modeStartTimes.get(mode);
        }

        return -1;
    }

    public synchronized SpeedEstimate calculateSpeed(Location oldLocation, Location currentLocation) {
        if (oldLocation == null || currentLocation == null) {
            return null;
        }

        // Default speed unit
        long speedUnit = 1000;

        // Calculate time in milliseconds between 2 points
        long elapsedMillis = currentLocation.getTime() - oldLocation.getTime();

        // Elapsed time is clamped to at least 1 ms, so equal or reversed fix times do not divide
        // by zero. Example: 50 m over 10000 ms gives 5.0 m/s.
        if (elapsedMillis < 1) {
            elapsedMillis = 1;
        }

        // Speed, getting the meters and multiplying by 1000 since the time is in milliseconds
        float meterBySecond = oldLocation.distanceTo(currentLocation) * speedUnit / elapsedMillis;

        // Check if the speed has error
        float speedError = -1f;

        if (oldLocation.hasAccuracy() && currentLocation.hasAccuracy()) {
            // The error is twice the summed accuracies when both fixes have one, else -1. Example:
            // accuracies 10 and 15 give 50.
            speedError = 2.0f * (oldLocation.getAccuracy() + currentLocation.getAccuracy());
        }

        SpeedEstimate speed = new SpeedEstimate(meterBySecond, speedError);

        DebugLogger.log("PS getSpeed: " + speed.getSpeed(), context, true, true);

        return speed;
    }

    /**
     *
     * This method is used to release all the held resources.
     * unregister the battery-level receiver as per the android documentation.
     */
    protected void release() {

        // Stops tracking, the passive listener, BLE discovery and binding, the scheduled task and
        // the battery receiver, then clears the singleton so the next getInstance builds a new
        // service.
        stopLocationTracking();

        if (locationManager != null) {
            locationManager.removeUpdates(passiveListener);
        }

        // BLE teardown runs only when beacons are enabled, and the unbind only while a service is
        // connected.
        if (JobRunner.getInstance(context).isBeaconEnabled()) {
            stopBleDiscovery();
            if (bleService != null) {
                context.unbindService(bleConnection);
            }
        }

        // The scheduled task is cancelled and also removed from the executor's queue, and the
        // reference is dropped.
        if (scheduledTask != null) {
            scheduledTask.cancel(true);
            scheduler.remove(scheduledTask);
            scheduledTask = null;
        }

        // De-registering the battery level monitor
        try {
            context.unregisterReceiver(batteryReceiver);
        } catch (Exception e) {
            // fail silently
        }

        instance = null;

    }

    @Override
    public void onMotionDetected(double lastAccelerationMagnitude) {
        DebugLogger.log("PS onMotionDetected() aM=" + String.format("%.2f", lastAccelerationMagnitude), context, true, true);

        // Motion stops the sensor until the next startMotionDetection, and resumes BLE discovery
        // when beacons are enabled.
        stopMotionDetection();

        if (JobRunner.getInstance(context).isBeaconEnabled()) {
            resumeBleDiscovery();
        }

        // While a backoff alarm is still pending, motion is ignored and lastMotionTime is left
        // unchanged. Example: a 60000 backoff started 20 s ago returns here; after 60 s, motion
        // clears the backoff and resumes updates.
        if (backoffActive && System.currentTimeMillis() - backoffStart < backoffInterval) {
            //already scheduled an event
            return;
        }

        // A non-negative lastMotionTime tells checkMotionState that motion occurred in this
        // detection window.
        lastMotionTime = System.currentTimeMillis();

        // Every start method sets highAccuracyActive, including the LOW one. Motion therefore only
        // resumes updates after stopLocationTracking has cleared the flag.
        if (highAccuracyActive) {
            return;
        } else {

            if (backoffActive) {
                //clear all backoffs
                backoffInterval = 10 * 1000;  // all backoffs start at 10seconds
                backoffStart = -1;
                backoffActive = false;
            }

            // Restarts updates for the current mode. In NONE nothing starts.
            resumeLocationUpdates();

        }
    }

    /**
     * Schedules the main location alarm to fire after the given delay.
     * @param delay  The time difference from now at which the alarm will be triggered.
     */

    void scheduleAlarm(long delay) {

        // Used for the backoff delays chosen in onLocationChanged.
        setAlarm(context, delay);
    }

    /**
     * Cancels only if setGpsAlarm has run at least once. The intent reference is kept after
     * cancelling.
     */
    public void cancelGpsAlarm(Context context) {
        // If the alarm has been set, cancel it.
        if (gpsAlarmIntent != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            DebugLogger.log("PointService: cancelGPSAlarm ", context, true, true);
            alarmManager.cancel(gpsAlarmIntent);
        }
    }

    /**
     * Builds a broadcast intent for the location receiver with the LOCATION_ALARM code and keeps
     * it so cancelAlarm can cancel it.
     */
    public void setAlarm(Context context, long delay) {
        Intent intent = new Intent(context, BluedotLocationBroadcastReceiver.class);
        intent.putExtra("location_service_code", ServiceCode.LOCATION_ALARM);
        locationAlarmIntent = PendingIntent.getBroadcast(context, ServiceCode.LOCATION_ALARM, intent, 0);

        DebugLogger.log("PointService: setAlarm " + delay, context, true, true);

        setAlarmIntent(delay, locationAlarmIntent);
    }


    /**
     * With the BLE service bound, the beacon goes to it directly and the discovery listener is
     * told discovery started. Otherwise the beacon is queued until onServiceConnected.
     */
    void addBeacon(SimpleBeacon beacon) {
        if (bleService != null) {
            bleService.addBeacon(beacon);
            if (beaconListener != null) {
                beaconListener.onDiscoveryStarted();
            }
        } else {
            if (pendingBeacons == null) {
                pendingBeacons = new ArrayList<SimpleBeacon>();
            }

            pendingBeacons.add(beacon);
        }
    }

    @Override
    public void onBeaconFound(SimpleBeacon beacon) {
        // Found beacons are fed back into the BLE service only while beacons are enabled.
        if (JobRunner.getInstance(context).isBeaconEnabled()) {
            addBeacon(beacon);
        }
    }

    @Override
    public void onBeaconsEntered(Collection<DetectedBeacon> beacons, Location location) {

        CopyOnWriteArrayList<BeaconListener> beaconListeners = JobRunner.getInstance(context).getBeaconListeners();

        // With no location in the event, the passive provider's last known fix is used, and a
        // SecurityException leaves it null. Entries are passed on only with a non-null location,
        // while exits below are passed on even with a null one.
        if (location == null && locationManager != null) {
            try {
                location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            } catch (SecurityException ex) {
            }
        }

        if (location != null) {
            for (BeaconListener beaconListener : beaconListeners) {
                beaconListener.onBeaconsEntered(beacons, location);
            }
        }
    }

    @Override
    public void onBeaconsExited(Collection<DetectedBeacon> beacons, Location location) {

        CopyOnWriteArrayList<BeaconListener> beaconListeners = JobRunner.getInstance(context).getBeaconListeners();

        // Same fallback to the passive provider's last known fix as for entries.
        if (location == null && locationManager != null) {

            try {
                location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            } catch (SecurityException ex) {
            }

        }

        for (BeaconListener beaconListener : beaconListeners) {
            beaconListener.onBeaconsExited(beacons, location);
        }
    }

    public boolean isInMode(LocationMode mode) {
        return currentMode.isMode(mode);

    }

    void stopLocationTracking() {

        try {

            if  (eventLogger.isEnabled(EventType.log)) {

                LogEvent logEvent = new LogEvent(EventType.log, LogEntryFactory.createLogEntry(LogCategory.info, "Stopping Location Tracking", null, "PointService", null, "stopLocationTracking()", 185));

                eventLogger.log(logEvent);
            }

        } catch (Exception e) {
        }

        // Removes every LocationManager listener except the passive one and stops client updates.
        // Then it clears mode start times, cancels the main and motion alarms and stops the motion
        // sensor. Last it enters standby, which cancels the GPS alarm.
        removeAllUpdates();

        if (locationClient != null) {
            locationClient.stopUpdates();
        }

        // currentMode is left unchanged, so resumeLocationUpdates still knows which mode to
        // restart. The cleared start time makes onModeChanged ignore changes until the next start.
        modeStartTimes.clear();
        highAccuracyActive = false;
        standbyActive = false;

        cancelMainAlarm();

        //stop motion detection
        stopMotionDetection();

        //stop motion timer, if running
        stopMotionDetectionTimer();

        //enter standby and cancel the GPS alarm
        enterStandby();
    }

    /**
     * Cancels only the intent last created by setAlarm.
     */
    public void cancelAlarm(Context context) {
        if (locationAlarmIntent != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            DebugLogger.log("PointService: cancelAlarm ", context, true, true);
            alarmManager.cancel(locationAlarmIntent);
        }
    }

    /**
     * Schedules the GPS alarm to fire after the given delay.
     *
     * @param context The application context.
     * @param delay   The time difference from now at which the alarm will be triggered.
     */

    public void setGpsAlarm(Context context, long delay) {
        Intent intent = new Intent(context, BluedotLocationBroadcastReceiver.class);
        intent.putExtra("location_service_code", ServiceCode.LOCATION_ALARM);
        // The created intent is kept in gpsAlarmIntent for cancelGpsAlarm.
        gpsAlarmIntent = PendingIntent.getBroadcast(context, ServiceCode.LOCATION_ALARM, intent, 0);

        DebugLogger.log("PointService: setGPSAlarm " + delay, context, true, true);

        setAlarmIntent(delay, gpsAlarmIntent);
    }

    @Override
    public void onModeChanged(LocationMode mode) {
        // ignore *same* mode
        if (mode.equals(currentMode.getMode())) {
            return;
        }

        // getTimeInCurrentMode returns -1 when no start time is recorded, which happens at startup
        // and after stopLocationTracking clears the map. Since -1 is below 5000, mode changes are
        // ignored until a start method records a new mode start.
        if (getTimeInCurrentMode() < 5000) {
            //ignore event for first 5 seconds in a mode
            return;
        }

        // For HIGH, Retail and any other non-Default, non-Automotive profile use the
        // coarse-criteria fused listener, while Default and Automotive use fine updates. Passive
        // updates are requested first, and the stopLocationTracking in the start method leaves the
        // passive listener in place.
        boolean automotive = false;
        boolean defaultProfile = getLocationProfile().equals("Default");

        if (getLocationProfile().equals("Automotive")) {
            automotive = true;
        }

        switch (mode) {
            case HIGH:
                if (!automotive && !defaultProfile) {
                    requestPassiveUpdates();
                    startFusedHighAccuracy();

                } else {
                    requestPassiveUpdates();
                    startHighAccuracyUpdates();
                }

                break;
            case LOW:
                startLowAccuracyUpdates();

                break;
            default:
                break;
        }
    }

    /**
     * Fixed 10 s delay, set by the HIGH start methods that schedule it.
     */
    void scheduleGpsAlarm() {

        setGpsAlarm(context, 10 * 1000);
    }

    void bindBleService(Context context) {
        // Binds only on API 18 or later and while no service is connected. onServiceConnected then
        // completes the setup.
        if (Build.VERSION.SDK_INT >= 18 && bleService == null) {
            Intent gattServiceIntent = new Intent(PointService.this.context, BlueDotBLEService.class);
            PointService.this.context.bindService(gattServiceIntent, bleConnection, Context.BIND_AUTO_CREATE);
        }
    }

    void enterStandby() {
        // Only the first stop of a standby records its start, so repeated stops keep the earliest
        // time that onLocationChanged measures its 10 s gap from.
        if (standbyStartTime == -1) {
            standbyStartTime = System.currentTimeMillis();
        }

        standbyActive = false;

        cancelGpsAlarm(context);
    }

    void cancelMainAlarm() {
        // cancel current main alarm
        cancelAlarm(context);
    }

    /**
     * request passive updates using the Passive Listener
     */
    void requestPassiveUpdates() {

        // Requests passive updates at most every 1000 ms and 1 m, delivered on the main looper. A
        // second request for the same listener replaces the first, so repeated calls do not stack.
        // Failures are ignored.
        if (locationManager != null) {
            try {
                if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {

                    try {

                        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 1000, 1, passiveListener, context.getMainLooper());

                    } catch (Exception ex) {
                    }
                }
            } catch (Exception e) {
            }
        }

    }

    /**
     * start HIGH accuracy mode by requesting fine accuracy updates
     * stops all previous location updates first
     */
    void startHighAccuracyUpdates() {
        // The standby flag set in onLocationChanged blocks restarts until stopLocationTracking or
        // removeAllUpdates clears it.
        if (standbyActive) {
            return;
        }

        boolean retail = getLocationProfile().equals("Retail");
        boolean defaultProfile = getLocationProfile().equals("Default");
        boolean automotive =  getLocationProfile().equals("Automotive");

        try {

            if  (eventLogger.isEnabled(EventType.log)) {

                LogEvent logEvent = new LogEvent(EventType.log, LogEntryFactory.createLogEntry(LogCategory.info, "Requesting HIGH Location Updates", null, "PointService", null, "startLocationUpdateHighAccuracy()", 291));

                eventLogger.log(logEvent);
            }
        } catch (Exception e) {
        }

        // Stopping first leaves only the listener registered below active. It also clears
        // standbyActive and the mode start times before they are set again.
        stopLocationTracking();
        backoffActive = false; // make sure backoff is turned off

        if (locationManager != null) {
            Criteria locationCriteria = new Criteria();
            locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);
            locationCriteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
            locationCriteria.setBearingRequired(true);
            locationCriteria.setSpeedRequired(true);
            locationCriteria.setBearingAccuracy(Criteria.ACCURACY_HIGH);

            try {
                // Criteria-based request every 1000 ms with no minimum distance. If it throws, the
                // GPS provider is requested directly on the calling thread's looper. An error is
                // broadcast if that fails too or GPS is disabled.
                locationManager.requestLocationUpdates(1000, 0, locationCriteria, fineListener, context.getMainLooper());
            } catch (Exception ex) {
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    try {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, fineListener);
                    } catch (Exception e) {
                        broadcastError(new LocationServiceNotEnabledError(noProviderMessage, true));
                    }
                } else {
                    broadcastError(new LocationServiceNotEnabledError(noProviderMessage, true));
                }
            }

        } else {
            if (locationClient != null) {
                locationClient.requestUpdates(LocationManager.GPS_PROVIDER);
            }
        }

        // The mode start is the last fix time, not the current time, so onModeChanged waits until
        // fixes are 5 s past it.
        currentMode.setMode(LocationMode.HIGH);
        modeStartTimes.clear();
        modeStartTimes.put(LocationMode.HIGH, lastLocationTime);

        highAccuracyActive = true;

        // The GPS alarm is scheduled only for Retail and Default.
        if ((retail || defaultProfile) ) {
            scheduleGpsAlarm();
        }

        //start a timer and wait 30 seconds
        startMotionDetectionTimer(30 * 1000);
        // The sensor starts after the 30 s motion alarm is armed, and motion is reported through
        // onMotionDetected.
        startMotionDetection();
    }

    void startFallbackHighAccuracy() {

        try {

            if  (eventLogger.isEnabled(EventType.log)) {

                LogEvent logEvent = new LogEvent(EventType.log, LogEntryFactory.createLogEntry(LogCategory.info, "Requesting HIGH Location Updates", null, "PointService", null, "startLocationUpdateHighAccuracy()", 291));

                eventLogger.log(logEvent);
            }
        } catch (Exception e) {
        }

        // Same sequence as startHighAccuracyUpdates but without the standby check. It uses the
        // best enabled provider and fallbackListener, and schedules the GPS alarm for every
        // profile.
        stopLocationTracking();
        backoffActive = false; // make sure backoff is turned off

        if (locationManager != null) {
            Criteria locationCriteria = new Criteria();
            locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);
            locationCriteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
            locationCriteria.setBearingRequired(true);
            locationCriteria.setSpeedRequired(true);
            locationCriteria.setBearingAccuracy(Criteria.ACCURACY_HIGH);

            try {
                // getBestProvider returns null when no provider fits. Any exception from the
                // request that follows falls through to the GPS path below.
                String provider = locationManager.getBestProvider(locationCriteria, true /* enabledOnly */);
                locationManager.requestLocationUpdates(provider, 1000, 0, fallbackListener, context.getMainLooper());

            } catch (Exception ex) {
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    try {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, fallbackListener);
                    } catch (Exception e) {
                        broadcastError(new LocationServiceNotEnabledError(noProviderMessage, true));
                    }
                } else {
                    broadcastError(new LocationServiceNotEnabledError(noProviderMessage, true));
                }
            }

        } else {
            if (locationClient != null) {
                locationClient.requestUpdates(LocationManager.GPS_PROVIDER);
            }
        }

        currentMode.setMode(LocationMode.HIGH);
        modeStartTimes.clear();
        modeStartTimes.put(LocationMode.HIGH, lastLocationTime);

        highAccuracyActive = true;

        scheduleGpsAlarm();

        //start a timer and wait 30 seconds
        startMotionDetectionTimer(30 * 1000);
        startMotionDetection();
    }

    void startFusedHighAccuracy() {

        try {

            if  (eventLogger.isEnabled(EventType.log)) {

                LogEvent logEvent = new LogEvent(EventType.log, LogEntryFactory.createLogEntry(LogCategory.info, "Requesting HIGH Location Updates", null, "PointService", null, "startLocationUpdateHighAccuracy()", 291));

                eventLogger.log(logEvent);
            }
        } catch (Exception e) {
        }

        // Coarse criteria every 3000 ms to fusedListener, while the GPS fallback below uses 1000
        // ms. No GPS alarm is scheduled on this path.
        stopLocationTracking();
        backoffActive = false; // make sure backoff is turned off

        if (locationManager != null) {


            Criteria locationCriteria = new Criteria();
            locationCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
            locationCriteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
            locationCriteria.setBearingRequired(true);
            locationCriteria.setSpeedRequired(true);
            locationCriteria.setBearingAccuracy(Criteria.ACCURACY_HIGH);

            try {


                locationManager.requestLocationUpdates(3000, 0, locationCriteria, fusedListener, context.getMainLooper());

            } catch (Exception ex) {
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    try {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, fusedListener);
                    } catch (Exception e) {
                        broadcastError(new LocationServiceNotEnabledError(noProviderMessage, true));
                    }
                } else {
                    broadcastError(new LocationServiceNotEnabledError(noProviderMessage, true));
                }
            }

        } else {
            if (locationClient != null) {
                locationClient.requestUpdates(LocationManager.GPS_PROVIDER);
            }
        }

        currentMode.setMode(LocationMode.HIGH);
        modeStartTimes.clear();
        modeStartTimes.put(LocationMode.HIGH, lastLocationTime);

        highAccuracyActive = true;

        //start a timer and wait 30 seconds
        startMotionDetectionTimer(30 * 1000);
        startMotionDetection();
    }

    void startLowAccuracyUpdates() {

        DebugLogger.log("SDK_Mode_Low", context, true, true);

        try {

            if  (eventLogger.isEnabled(EventType.log)) {

                LogEvent logEvent = new LogEvent(EventType.log, LogEntryFactory.createLogEntry(LogCategory.info, "Requesting LOW Location Updates", null, "PointService", null, "startLocationUpdateLowAccuracy()", 328));

                eventLogger.log(logEvent);
            }
        } catch (Exception e) {
        }

        // Stop locating first
        stopLocationTracking();
        backoffActive = false; // make sure backoff is turned off

        if (locationManager != null) {

            Criteria locationCriteria = new Criteria();
            locationCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
            locationCriteria.setPowerRequirement(Criteria.POWER_LOW);

            try {

                // Low-power coarse updates at most every 10 s and 20 m, sent to this service's own
                // onLocationChanged. The fallback below is the network provider.
                locationManager.requestLocationUpdates(10 * 1000, 20, locationCriteria, this, context.getMainLooper());

            } catch (Exception ex) {
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    try {
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10 * 1000, 20, this);
                    } catch (Exception e) {
                        broadcastError(new LocationServiceNotEnabledError(noProviderMessage, true));
                    }
                } else {
                    broadcastError(new LocationServiceNotEnabledError(noProviderMessage, true));
                }
            }

        } else {
            if (locationClient != null) {
                locationClient.requestUpdates(LocationManager.NETWORK_PROVIDER);
            }
        }

        currentMode.setMode(LocationMode.LOW);
        modeStartTimes.clear();
        modeStartTimes.put(LocationMode.LOW, lastLocationTime);

        // Set in LOW mode too. checkMotionState looks for starving only while this flag is true.
        highAccuracyActive = true;
        //start timer in 30 seconds and wait for a motion event
        startMotionDetectionTimer(30 * 1000);
        startMotionDetection();
    }

    /**
     *  checks whether location updates are starving and whether motion was detected since the last check,
     *  then restarts motion detection and switches the location mode
     *
     */
    void checkMotionState() {

        // Skipped entirely when using the location client alone, or when a motion sensor filter
        // exists.
        if (isUsingFallback()) {
            return;
        }

        boolean starving = false;

        DebugLogger.log("CheckMotionTask.run()", context, true, true);

        // Starving means updates are active and the current mode's last fix is older than
        // backoffInterval. Example: backoffInterval 10000 with the last LOW fix 15 s ago is
        // starving. A mode with no recorded fix never is.
        if (highAccuracyActive) {
            if (currentMode.isMode(LocationMode.LOW)) {
                if (modeLocationTimes.containsKey(LocationMode.LOW)) {
                    long elapsed = System.currentTimeMillis() - modeLocationTimes.get(LocationMode.LOW);

                    if (elapsed > backoffInterval) {
                        starving = true;
                    }
                }
            } else {
                if (currentMode.isMode(LocationMode.HIGH)) {
                    if (modeLocationTimes.containsKey(LocationMode.HIGH)) {
                        long elapsed = System.currentTimeMillis() - modeLocationTimes.get(LocationMode.HIGH);

                        if (elapsed > backoffInterval) {
                            starving = true;
                        }
                    }
                }
            }
        }

        // Starving is only logged here, then execution falls through to switchLocationMode.
        if (starving) {
            DebugLogger.log("CheckMotionTask.run(): starving", context, true, true);
            try {

                if  (eventLogger.isEnabled(EventType.log)) {

                    LogEvent logEvent = new LogEvent(EventType.log, LogEntryFactory.createLogEntry(LogCategory.info, "Starving for Location", null, "PointService.CheckMotionTask", null, "run()", 466));

                    eventLogger.log(logEvent);
                }
            } catch (Exception e) {
            }

        } else {

            // No motion since detection last started: tracking and BLE discovery stop, detection
            // is rearmed and the method returns. After motion, detection is rearmed and the mode
            // switches. startMotionDetection resets lastMotionTime to -1, so each window starts
            // with no motion.
            if (lastMotionTime < 0) {

                DebugLogger.log("SDK_Mode_NoMotion", context, true, true);

                try {

                    if  (eventLogger.isEnabled(EventType.noMotion)) {

                        LogEvent logEvent = new LogEvent(EventType.noMotion, null);

                        eventLogger.log(logEvent);
                    }
                } catch (Exception e) {
                }

                stopLocationTracking();

                if (JobRunner.getInstance(context).isBeaconEnabled()) {
                    stopBleDiscovery();
                }

                // resume motion detection
                startMotionDetection();
                startMotionDetectionTimer(30 * 1000);

                return;
            } else {
                startMotionDetection();
                startMotionDetectionTimer(30 * 1000);
            }
        }
        switchLocationMode();
    }

    void switchLocationMode() {

        // Automotive drops passive updates and uses fine updates. Default keeps passive and uses
        // fine updates. Retail and any other profile keep passive and use the fused listener, so
        // every path ends in a HIGH start method.
        boolean automotive = getLocationProfile().equals("Automotive");
        boolean defaultProfile = getLocationProfile().equals("Default");

        if (automotive) {
            stopPassiveUpdates();
        } else {
            requestPassiveUpdates();
            if (!defaultProfile) {
                startFusedHighAccuracy();
                return;
            }
        }
        startHighAccuracyUpdates();
    }

    /**
     * Resets the backoff and restarts by current mode. In NONE, before any start method has run,
     * nothing starts.
     */
    void resumeLocationUpdates() {
        backoffActive = false;
        backoffInterval = 10 * 1000;  // reset all backoffs

        switch (currentMode.getMode()) {
            case HIGH:
                DebugLogger.log("PS resumeLocationUpdate High", context, true, true);
                switchLocationMode();
                break;
            case LOW:
                DebugLogger.log("PS resumeLocationUpdate Low", context, true, true);
                requestPassiveUpdates();

                startLowAccuracyUpdates();
                break;
            default:
                break;
        }
    }

    void stopPassiveUpdates() {
        if (locationManager != null) {
            // Apart from release, this is the only call that removes passiveListener, since
            // removeAllUpdates leaves it registered.
            locationManager.removeUpdates(passiveListener);
        }
    }

    public void cancelMotionAlarm(Context context) {
        if (motionAlarmIntent != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            DebugLogger.log("PointService: cancelMotionAlarm ", context, true, true);
            alarmManager.cancel(motionAlarmIntent);
        }
    }

    /**
     * Carries the MOTION_ALARM code in both the extra and the request code, so its intent differs
     * from the location alarm's.
     */
    public void setMotionAlarm(Context context, long delay) {
        Intent intent = new Intent(context, BluedotLocationBroadcastReceiver.class);
        intent.putExtra("location_service_code", ServiceCode.MOTION_ALARM);
        motionAlarmIntent = PendingIntent.getBroadcast(context, ServiceCode.MOTION_ALARM, intent, 0);

        DebugLogger.log("PointService: setMotionAlarm " + delay, context, true, true);

        setAlarmIntent(delay, motionAlarmIntent);
    }

    void startMotionDetection() {
        // Starts only when the sensor is supported and not already running. Starting resets
        // lastMotionTime to -1, so motion is judged from this point on.
        if (motionSensorHolder.isSupported() && !motionDetecting) {
            DebugLogger.log("PS startDetectingMotion()", context, false, true);

            try {

                if  (eventLogger.isEnabled(EventType.log)) {

                    LogEvent logEvent = new LogEvent(EventType.log, LogEntryFactory.createLogEntry(LogCategory.info, "Start detecting for motion", null, "PointService", null, "startDetectingMotion()", 360));

                    eventLogger.log(logEvent);
                }
            } catch (Exception e) {
            }

            if (motionSensorHolder != null) {
                lastMotionTime = -1;
                motionSensorHolder.start(this);
                motionDetecting = true;
            }
        }
    }

    void stopBleDiscovery() {
        // Does nothing while the BLE service is not bound. The discovery listener is told only
        // when discovery actually stopped.
        if (bleService != null) {
            bleService.stopDiscovery();

            if (beaconListener != null) {
                beaconListener.onDiscoveryStopped();
            }
        }
    }

    void resumeBleDiscovery() {
        if (bleService != null) {
            bleService.resumeDiscovery();

            if (beaconListener != null) {
                beaconListener.onDiscoveryStarted();
            }
        }
    }

    void stopMotionDetection() {
        DebugLogger.log("PS stopMotionDetection()", context, false, true);

        if (motionSensorHolder != null) {

            motionSensorHolder.stop();
        }
        // Cleared even without a holder, so the next startMotionDetection is not blocked.
        motionDetecting = false;
    }

    void stopMotionDetectionTimer() {

        DebugLogger.log("PS stopMotionDetectionTimer()", context, false, true);
        cancelMotionAlarm(context);

    }

    public BroadcastReceiver getBatteryReceiver() {
        return batteryReceiver;
    }

    /**
     * Only logs device idle mode changes, to the debug log and, when enabled, the event logger,
     * and only from API 23. A failure in the event logging prints its stack trace.
     */
    public class DeviceIdleReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (Build.VERSION.SDK_INT >= 23) {
                PowerManager powerManager  = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                DebugLogger.log("onIdleModeChange, isDeviceIdleMode=" + powerManager.isDeviceIdleMode(), context, true, true);

                try {

                    if  (eventLogger.isEnabled(EventType.log)) {

                        LogEvent logEvent = new LogEvent(EventType.log, LogEntryFactory.createLogEntry(LogCategory.info, "Device Idle Mode Changed, current mode: " + powerManager.isDeviceIdleMode(), null, "PointService.DeviceIdleReceiver", null, "onReceive()", 783));

                        eventLogger.log(logEvent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

}
