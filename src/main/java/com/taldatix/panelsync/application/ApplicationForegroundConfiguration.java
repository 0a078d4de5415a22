package com.taldatix.panelsync.application;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.taldatix.panelsync.R;
import com.taldatix.panelsync.Status;
import com.taldatix.panelsync.mediarewards.activity.OverviewActivity;
import com.taldatix.panelsync.mediarewards.application.MRConfiguration;
import com.taldatix.panelsync.mediarewards.application.MediaRewardsApplication;
import com.taldatix.panelsync.mediarewards.application.WhiteLabel;
import com.taldatix.panelsync.message.StatusMessage;

import java.util.concurrent.atomic.AtomicBoolean;

import org.quanodor.appkit.AppKitHandle;
import org.quanodor.appkit.ForegroundConfiguration;

/**
 * Supplies the foreground service notification, its type and its texts.
 */
public class ApplicationForegroundConfiguration implements ForegroundConfiguration {

    private static final int FOREGROUND_SERVICE_ID = 10001;
    private static final int CHANNEL_NAME = R.string.notification_foreground_channel_name;
    private static final int ICON = com.taldatix.panelsync.mediarewards.R.drawable.ic_notification;
    private static final int COLOR = com.taldatix.panelsync.mediarewards.R.color.primaryColor;
    private static final int DEFAULT_TITLE = R.string.notification_foreground_default_title;
    private static final int DEFAULT_TEXT = R.string.notification_foreground_default_text;

    private boolean isActiveStateConfirmed(AppKitHandle handle) {
        AtomicBoolean result = new AtomicBoolean();
        // The status comes back synchronously. If the failure callback runs or no status arrives,
        // the result stays false.
        handle.sendSynchronous(new StatusMessage(), new StatusMessage.Delegate() {
            @Override
            public void status(Status status) {
                result.set(status.isActiveStateConfirmed());
            }

            @Override
            public void failure(String error) {
                // ignore
            }
        });
        return result.get();
    }
    @Override
    public String getDynamicText(AppKitHandle handle) {
        // The default text is shown unless the active state is confirmed or it is sleep time.
        if (!isActiveStateConfirmed(handle) && !MRConfiguration.of(handle.getConfiguration()).isSleepTime((System.currentTimeMillis()))) {
            return MediaRewardsApplication.getInstance().getString(DEFAULT_TEXT);
        }
        WhiteLabel whiteLabel = WhiteLabel.of(handle.getConfiguration());

        Context context = MediaRewardsApplication.getInstance();
        final boolean locationEnabled = hasLocationPermission(context) && isLocationServiceEnabled(context);
        return whiteLabel.getForegroundNotificationText(handle.getState(), locationEnabled);
    }

    protected boolean hasLocationPermission(Context context) {
        // Before API 23 there are no runtime permissions, so location counts as granted.
        return (Build.VERSION.SDK_INT < 23 || ContextCompat.checkSelfPermission(context, getLocationPermission()) == PackageManager.PERMISSION_GRANTED);
    }

    protected String getLocationPermission() {
        // From API 29 the service needs background location, not just fine location.
        return Build.VERSION.SDK_INT >= 29 ? Manifest.permission.ACCESS_BACKGROUND_LOCATION : Manifest.permission.ACCESS_FINE_LOCATION;
    }

    @Override
    public int getForegroundServiceType() {
        Context context = MediaRewardsApplication.getInstance();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From API 30 the type must include microphone when that permission is held. Location
            // is added only when both are granted.
            if (hasLocationPermission(context) && hasMicrophonePermission(context))
                return ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            else if (hasMicrophonePermission(context))
                return ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        }

        // On API 29 the location type is declared only with the location permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && hasLocationPermission(context))
            return ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;

        // 0 declares no special foreground service type.
        return 0;
    }

    private boolean hasMicrophonePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public int getForegroundServiceId() {
        return FOREGROUND_SERVICE_ID;
    }

    @Override
    public Notification getDefaultForegroundNotification() {
        Context context = MediaRewardsApplication.getInstance();
        Intent notificationIntent = new Intent(context, OverviewActivity.class);
        notificationIntent.setAction("appkit.ForegroundService.intent.action.main");
        // From API 31 a PendingIntent must state its mutability explicitly.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        return new NotificationCompat.Builder(MediaRewardsApplication.getInstance(), "appkit.ForegroundService.notificationChannel.id")
            .setContentTitle(context.getString(DEFAULT_TITLE))
            .setContentText(context.getString(DEFAULT_TEXT))
            .setSmallIcon(ICON)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(DEFAULT_TEXT)))
            .setColor(ContextCompat.getColor(context, COLOR))
            .build();
    }

    @Override
    public int getChanelName() {
        return CHANNEL_NAME;
    }

    @Override
    public int getIcon() {
        return ICON;
    }

    @Override
    public int getColor() {
        return COLOR;
    }

    @Override
    public String getDynamicTitle(AppKitHandle appKitHandle) {
        return "Media Rewards";
    }

    private static boolean isLocationServiceEnabled(Context context) {
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        // With no LocationManager, location counts as enabled. Otherwise both the GPS and network
        // providers must be on.
        return locationManager == null
                || (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }
}
