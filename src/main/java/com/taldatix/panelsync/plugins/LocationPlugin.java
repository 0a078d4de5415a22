/*
 * Tracks the device's last known location through the fused location provider and adds it to start
 * messages. It also answers rewards messages and feature requests for the location info feature.
 * Service start connects the Google API client, creates the location client and fetches a first
 * fix, and each exit from the active state fetches again. Rewards messages get a location
 * multiplier whose active flag follows the location permission. A feature request naming location
 * info triggers a location permission request.
 */
package com.taldatix.panelsync.plugins;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.Feature;
import com.taldatix.panelsync.Permission;
import com.taldatix.panelsync.RewardsMultiplier;
import com.taldatix.panelsync.message.FeatureRequestMessage;
import com.taldatix.panelsync.message.PermissionRequestMessage;
import com.taldatix.panelsync.message.RewardsMessage;
import com.taldatix.panelsync.message.StartMessage;
import com.taldatix.panelsync.state.ActiveState;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.AppKitState;
import org.quanodor.appkit.plugin.LifecycleListener;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.MessageRegistrations;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.plugin.RegistrationLifecycle;
import org.quanodor.appkit.plugin.ServiceListener;
import org.quanodor.appkit.plugin.StateChangeListener;
import org.quanodor.appkit.provider.RuntimeProvider;

@MessageRegistrations({
        @MessageRegistration(lifecycle = RegistrationLifecycle.CREATE,
                         value = { RewardsMessage.class, FeatureRequestMessage.class }),
        @MessageRegistration(lifecycle = RegistrationLifecycle.SERVICE, value = StartMessage.class),
})
@SuppressLint({ "Registered" })
public class LocationPlugin implements Plugin, LifecycleListener, ServiceListener,
                                       MessageListener, StateChangeListener, GoogleApiClient.ConnectionCallbacks,
                                       GoogleApiClient.OnConnectionFailedListener {

    private PluginContext context;
    private RuntimeProvider runtimeProvider;
    // Its connection callbacks only log; location reads go through locationClient instead.
    private GoogleApiClient googleClient;
    // Null until onService creates it, which requestLastLocation checks for.
    private FusedLocationProviderClient locationClient;
    // Holds the newest non-null fix; it is written from the success callback and read when a start
    // message arrives.
    private AtomicReference<Location> lastLocation;

    // Location info, monitor and the location permission tokens must all be available.
    @Override
    public String[] getRequirements() {
        return new String[] {
                Feature.LOCATION_INFO.token(), Feature.MONITOR.token(), Permission.LOCATION.token(),
        };
    }

    @Override
    public void onConnected(final @Nullable Bundle bundle) {
        Log.d("PanelSync", "Google API client connected.");
    }

    @Override
    public void onConnectionFailed(final @NonNull ConnectionResult connectionResult) {
        Log.d("PanelSync", String.format("Google API client connection failed: %s", connectionResult));
    }

    @Override
    public void onConnectionSuspended(final int cause) {
        Log.d("PanelSync",
              String.format(Locale.getDefault(), "Google API client connection suspended: %d",
                            cause));
    }

    @Override
    public void onCreate() {
        this.runtimeProvider = this.context.getProvider(RuntimeProvider.class);
        // The plugin itself receives the connection callbacks and failures, which are only logged.
        this.googleClient = new GoogleApiClient.Builder(this.runtimeProvider.getContext()).addApi(
                LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(
                this).build();
        this.lastLocation = new AtomicReference<>();
    }

    @SuppressLint({ "MissingPermission" })
    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(final AppKitMessage<T> message,
                                                               final T delegate) throws Exception {
        final RewardsMessage rewardsMessage = RewardsMessage.TYPE.as(message);
        final FeatureRequestMessage featureRequest = FeatureRequestMessage.TYPE.as(message);
        final StartMessage startMessage = StartMessage.TYPE.as(message);

        // Rewards and feature requests are handled only while location info is available;
        // otherwise they fall through to the start-message check and are ignored.
        if (rewardsMessage != null && this.context.isAvailable(Feature.LOCATION_INFO.token())) {
            // The multiplier is applied even without location permission, just with its active
            // flag false.
            final boolean active = this.context.isAvailable(Permission.LOCATION.token());
            final Configuration configuration = Configuration.of(
                    this.context.getConfiguration());
            // The rate is read from the current context configuration on each message, so it
            // follows the latest fetched values.
            final float rate = configuration.getMultiplierRate(Feature.LOCATION_INFO);
            rewardsMessage.apply(
                    new RewardsMultiplier(Feature.LOCATION_INFO, rate, active, EnumSet.of(Feature.MONITOR), true));
        } else if (featureRequest != null && this.context.isAvailable(Feature.LOCATION_INFO.token())) {
            if (featureRequest.getFeatures().contains(Feature.LOCATION_INFO)) {
                this.context.send(
                        new PermissionRequestMessage(Permission.LOCATION, featureRequest.isInteractive()));
            }
        } else if (startMessage != null) {
            final Location location = this.lastLocation.get();
            // With no fix yet, the start info is left untouched.
            if (location != null) {
                // The map from the start message is changed in place, so the four values travel
                // with that message as strings.
                final Map<String, String> info = startMessage.getInfo();
                info.put("latitude", String.valueOf(location.getLatitude()));
                info.put("longitude", String.valueOf(location.getLongitude()));
                info.put("locationAccuracy", String.valueOf(location.getAccuracy()));
                info.put("locationTimestamp", String.valueOf(location.getTime()));
            }
        }
        return true;
    }

    @Override
    public void onService() {
        this.googleClient.connect();
        this.locationClient = LocationServices.getFusedLocationProviderClient(
                this.runtimeProvider.getContext());
        requestLastLocation();
    }

    @Override
    public void onStateChange(final AppKitState fromState, final AppKitState toState) {
        // Fires on every exit from the active state, whatever the new state is.
        if (ActiveState.TYPE.is(fromState)) {
            requestLastLocation();
        }
    }

    @Override
    public void setContext(final PluginContext context) {
        this.context = context;
    }

    private void requestLastLocation() {
        if (this.locationClient != null) {
            // The lookup is asynchronous and updates the stored location only when it succeeds
            // with a fix, so a null result keeps the previous one.
            this.locationClient.getLastLocation().addOnSuccessListener(location -> {
                if (location != null) {
                    this.lastLocation.set(location);
                }
            });
        }
    }
}
