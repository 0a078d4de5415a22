/*
 * Runs as a scheduled job that starts the SDK work and keeps location updates flowing while the
 * job lives. onStartJob builds and connects a Google API client, and its onConnected callback asks
 * for fused updates, which arrive as broadcasts at LocationUpdatesReceiver. For the job whose id
 * is REQUEST_CODE, onStartJob also registers battery and connectivity receivers, queues a START
 * for BlueDotPointJobService, and asks either the platform LocationManager or a test
 * LocationClient for fixes. Platform fixes reach onLocationChanged and go to PointService while
 * the SDK is enabled. onStopJob undoes this, and in restart mode it sets an alarm that broadcasts
 * START again after ten seconds.
 */
package au.com.melmeren.point.net.engine;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import au.com.melmeren.point.net.engine.testlocation.LocationClient;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * API level 22 (Lollipop MR1) matches the level that setServiceAlarm and the receiver's onReceive
 * are marked with.
 */
@RequiresApi(api = 22)
public final class BDJobRegistryService extends JobService implements LocationListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * onStartJob sets this instead of mLocationManager when SdkSettings enables test location, so
     * the test client is used only when that manager is null.
     */
    private LocationClient mTestLocationEngine;
    /**
     * Built once in createLocationRequest, just after connect() is called, and read by
     * requestLocationUpdates once onConnected fires.
     */
    private LocationRequest mLocationRequest;
    private GoogleApiClient mGoogleApiClient;
    private static final String TAG = "BDJobRegistryService";

    /**
     * Fused update interval in milliseconds. At 1000 ms, FASTEST_UPDATE_INTERVAL works out to 500
     * ms and MAX_WAIT_TIME to 3000 ms, so each delivery can batch about three fixes.
     */
    private static final long UPDATE_INTERVAL = 1000;

    private static final long FASTEST_UPDATE_INTERVAL = UPDATE_INTERVAL / 2;

    private static final long MAX_WAIT_TIME = UPDATE_INTERVAL * 3;

    /**
     * The job id that takes the full start path in onStartJob. setServiceAlarm also uses it as the
     * PendingIntent request code and as the requestCode extra.
     */
    public static final int REQUEST_CODE = 786;


    /**
     * Platform location source. It stays null when test location is enabled, which is why each use
     * checks it for null.
     */
    LocationManager mLocationManager;
    /**
     * Read from the job extras on each start. onStopJob uses it to decide whether to set the
     * restart alarm, and setServiceAlarm passes it on as background_mode.
     */
    boolean restartMode;
    JobParameters params;

    @Override
    public boolean onStartJob(JobParameters params) {
        this.params = params;
        int jobId = params.getJobId();

        DebugLogger.log("-- onStartJob()", this, true, true);
        // getBoolean returns false when the extras hold no restartMode key.
        restartMode = params.getExtras().getBoolean("restartMode");
        // This runs for every job id, not only REQUEST_CODE. A later start on the same instance
        // keeps the existing client, because buildGoogleApiClient returns early.
        buildGoogleApiClient();
        if(jobId == REQUEST_CODE) {

            // Both receivers are registered on the application context. In onStopJob,
            // unRegisterBroadcasts tries that context and then the service context.
            registerBroadcasts(getApplicationContext());

            Intent serviceIntent =  new Intent(this, BlueDotPointJobService.class);
            // The same restartMode flag decides whether BlueDotPointJobService starts the worker
            // as sticky.
            serviceIntent.putExtra(BlueDotPointJobService.EXTRA_BACKGROUND_MODE, params.getExtras().getBoolean("restartMode"));
            serviceIntent.setAction("START");
            // START runs on the JobIntentService's own serial work queue, not inside this job.
            BlueDotPointJobService.enqueueWork(getApplicationContext(),serviceIntent);

            DebugLogger.log("-- BlueDotPointService work enqueued", this, true, true);

            // Picks the location source: the platform LocationManager by default, or a
            // LocationClient set to the test mode from the settings.
            if(!SdkSettings.getInstance(getApplicationContext()).isTestLocationEnabled()) {
                mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            } else {
                mTestLocationEngine = LocationClient.create(getApplicationContext(), this);
                mTestLocationEngine.configure(SdkSettings.getInstance(getApplicationContext()).getTestLocationMode());
            }
            if (mLocationManager != null) {
                Criteria criteria = new Criteria();

                // Coarse accuracy and no power limit, but bearing and speed are required and
                // bearing accuracy must be high. The manager picks a provider that matches these
                // criteria.
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
                criteria.setBearingRequired(true);
                criteria.setSpeedRequired(true);
                criteria.setBearingAccuracy(Criteria.ACCURACY_HIGH);

                try {
                    // With neither fine nor coarse permission the job returns false, which tells
                    // the scheduler the work is done. The receivers and the START work queued
                    // above stay in place.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {  
                        return false;
                    }
                    // Asks for fixes at least 10000 ms and 20 m apart, delivered on the main
                    // looper to onLocationChanged. Any exception here, including a
                    // SecurityException, is swallowed.
                    mLocationManager.requestLocationUpdates(10000, 20, criteria, this, this.getMainLooper());
                } catch (Exception e) {
                    //ignore
                }
            } else if (mTestLocationEngine != null) {
                // The test client was created with this service and is asked for fixes under the
                // GPS provider name.
                mTestLocationEngine.requestLocation(LocationManager.GPS_PROVIDER);
            }
        }
        // Returning true keeps the job running until onStopJob, so the location callbacks stay
        // registered.
        return true;
    }

    private void registerBroadcasts(Context context) {

        // Receivers are registered only while the SDK is enabled. Each one has its own try block,
        // so a failure on the battery receiver still lets the network receiver register.
        if (BlueDotPointWorker.sdkEnabled) {

            try {
                getApplicationContext().registerReceiver(
                        PointService.getInstance(context).getBatteryReceiver(),
                        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            }catch (Exception e){
                //ignore
            }
            try {
                IntentFilter mNetworkStateFilter = new IntentFilter();
                mNetworkStateFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                getApplicationContext().registerReceiver(
                        JobRunner.getInstance(context).getReceiver(), mNetworkStateFilter);
            }catch (Exception e){
                //ignore
            }
        }

    }

    /**
     * Sets a one-shot alarm that broadcasts START, carrying restartMode and REQUEST_CODE, to
     * BDJobBroadcastReceiver after interval milliseconds.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private void setServiceAlarm(Context context, long interval) {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, BDJobBroadcastReceiver.class);
        intent.setAction("START");
        intent.putExtra("background_mode", restartMode);
        intent.putExtra("requestCode", REQUEST_CODE);
        // With flags 0, a matching PendingIntent that already exists is returned as it is. An
        // alarm set with the same PendingIntent replaces the earlier one.
        PendingIntent pi = PendingIntent.getBroadcast(context, REQUEST_CODE, intent, 0);


        // From API 23 this uses setAlarmClock with wall-clock time; for example, interval 10000
        // gives now plus ten seconds. Older levels use an exact wakeup alarm on elapsed realtime.
        if (Build.VERSION.SDK_INT >= 23) {
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + interval,pi),pi);
        } else if(Build.VERSION.SDK_INT >= 19) {
            am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, pi);
        } else {
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, pi);
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Undoes onStartJob: receivers, fused and location manager updates, then the Google client;
        // returning true asks the system to reschedule the job.
        unRegisterBroadcasts(getApplicationContext());
        removeLocationUpdates();
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
        mGoogleApiClient.disconnect();

        // The restart alarm is set only if the job started in restart mode and the SDK is still
        // enabled; 10000 ms is the delay before START is broadcast.
        if(restartMode && BlueDotPointWorker.sdkEnabled){
            setServiceAlarm(getApplicationContext(), 10000);
        }
        DebugLogger.log("-- onStopJob()", this, true, true);
        return true;
    }

    @Override
    public void onLocationChanged(Location location) {

        // Once the SDK is disabled, the next platform fix removes this listener from the manager
        // and is not forwarded.
        if (BlueDotPointWorker.sdkEnabled) {
            PointService.getInstance(getApplicationContext()).onLocationChanged(location);
        } else {
            if (mLocationManager != null) {
                mLocationManager.removeUpdates(this);
            }
        }
    }

    /**
     * LocationListener requires these provider callbacks, but they are left empty.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * Creates and connects the client once per service instance. connect() returns before the
     * connection completes, and onConnected then reads the request built just below.
     */
    private void buildGoogleApiClient() {

        if (mGoogleApiClient != null) {
            return;
        }
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        mGoogleApiClient.connect();
        createLocationRequest();
    }

    private void createLocationRequest() {

        mLocationRequest = new LocationRequest();


        // Sets the desired interval for active location updates. This interval is
        // inexact; updates may arrive slower or faster than requested.
        mLocationRequest.setInterval(UPDATE_INTERVAL);

        // Sets the fastest rate for active location updates.
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL);

        // Asks for the most precise fixes available, unlike the coarse platform criteria in
        // onStartJob.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Sets the maximum time when batched location updates are delivered.
        mLocationRequest.setMaxWaitTime(MAX_WAIT_TIME);
    }

    /**
     * Returns the broadcast PendingIntent that delivers fused location updates to {@link LocationUpdatesReceiver}.
     */

    private PendingIntent getPendingIntent() {
        // The explicit component and custom action define the broadcast. Request code 0 with
        // FLAG_UPDATE_CURRENT gives an equal PendingIntent on each call, so removeLocationUpdates
        // cancels what requestLocationUpdates registered.
        Intent intent = new Intent(this, LocationUpdatesReceiver.class);
        intent.setAction("au.com.melmeren.point.net.engine.PROCESS_UPDATES");
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Undoes registerBroadcasts. Each receiver is unregistered from the application context and
     * then from the service context, each in its own try, so a context where it is not registered
     * causes no harm.
     */
    private void unRegisterBroadcasts(Context context) {

        if (BlueDotPointWorker.sdkEnabled) {
            BroadcastReceiver batteryReceiver = PointService.getInstance(context).getBatteryReceiver();
            BroadcastReceiver networkReceiver = JobRunner.getInstance(context).getReceiver();
            if (batteryReceiver != null) {
                try {
                    getApplicationContext().unregisterReceiver(batteryReceiver);
                } catch (Exception e) {
                }
                try {
                    unregisterReceiver(batteryReceiver);
                } catch (Exception e) {
                    //ignore
                }
            }
            if (networkReceiver != null) {
                try {
                    getApplicationContext().unregisterReceiver(networkReceiver);
                } catch (Exception e) {
                }
                try {
                    unregisterReceiver(networkReceiver);
                } catch (Exception e) {
                    //ignore
                }
            }
        }
    }

    /**
     * Runs when the client connects, and only then are fused updates requested with
     * mLocationRequest.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        DebugLogger.log("-- GoogleApiClient connected", this, true, true);
        requestLocationUpdates();
    }

    /**
     * Suspension and connection failure are only logged; nothing here tries again.
     */
    @Override
    public void onConnectionSuspended(int i) {
        DebugLogger.log("-- GoogleApiClient onConnectionSuspended", this, true, true);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        DebugLogger.log("-- GoogleApiClient onConnectionFailed", this, true, true);
    }

    /**
     * Stops the fused location updates delivered to the pending intent.
     */
    public void removeLocationUpdates() {
        DebugLogger.log("-- Removing location updates", getApplicationContext(), true, true);
        // A new client is fine for removal, because updates are found by the equal PendingIntent
        // and not by the client that asked for them.
        FusedLocationProviderClient mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        mFusedLocationProviderClient.removeLocationUpdates(getPendingIntent());
    }

    public void requestLocationUpdates() {

        try {
            DebugLogger.log("-- Starting location updates", getApplicationContext(), true, true);
            FusedLocationProviderClient mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
            // If this fails, the stack trace is printed and the job goes on with no fused updates.
            mFusedLocationProviderClient.requestLocationUpdates(mLocationRequest,getPendingIntent());
        } catch (SecurityException securityException) {
            // Thrown if the app lacks location permission.
            securityException.printStackTrace();
        }
    }
}
