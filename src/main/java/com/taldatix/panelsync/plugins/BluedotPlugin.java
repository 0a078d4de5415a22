/*
 * Connects a geotriggering location SDK to the plugin host: it authenticates and initializes the
 * SDK when the device is online, starts the SDK's geotriggering service, and turns zone updates,
 * entries and exits into geofence lists, delegate callbacks and "geofence" report messages.
 * onActivate, onService, onTimeout and onDiagnostics all lead to startSdk, which resets and
 * initializes the SDK; the result comes back through onInitializationFinished, and success starts
 * the service and flushes stored check-ins. Intents are forwarded to two inner receivers, whose
 * callbacks feed onCheckIntoFence, onCheckedOutFromFence and onRuleUpdate. The authenticating and
 * authenticated flags, the zones list and the event store are shared by these paths. setContext
 * must come before onCreate, and onCreate before every other callback, because they fill the
 * providers the rest of the code uses.
 */
package com.taldatix.panelsync.plugins;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import au.com.melmeren.model.geo.BoundingBox;
import au.com.melmeren.model.geo.Circle;
import au.com.melmeren.model.geo.Geometry;
import au.com.melmeren.model.geo.Point;
import au.com.melmeren.model.geo.Polygon;
import au.com.melmeren.model.geo.Polygonal;
import au.com.melmeren.point.BDAuthenticationError;
import au.com.melmeren.point.net.engine.BDError;
import au.com.melmeren.point.net.engine.BluedotServiceReceiver;
import au.com.melmeren.point.net.engine.FenceInfo;
import au.com.melmeren.point.net.engine.GeoTriggeringEventReceiver;
import au.com.melmeren.point.net.engine.GeoTriggeringService;
import au.com.melmeren.point.net.engine.GeoTriggeringStatusListener;
import au.com.melmeren.point.net.engine.InitializationResultListener;
import au.com.melmeren.point.net.engine.LocationInfo;
import au.com.melmeren.point.net.engine.ServiceManager;
import au.com.melmeren.point.net.engine.ZoneEntryEvent;
import au.com.melmeren.point.net.engine.ZoneExitEvent;
import au.com.melmeren.point.net.engine.ZoneInfo;

import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.Diagnostics;
import com.taldatix.panelsync.DiagnosticsListener;
import com.taldatix.panelsync.DiagnosticsType;
import com.taldatix.panelsync.Feature;
import com.taldatix.panelsync.Geofence;
import com.taldatix.panelsync.GeofenceGroup;
import com.taldatix.panelsync.Permission;
import com.taldatix.panelsync.RewardsMultiplier;
import com.taldatix.panelsync.message.FeatureRequestMessage;
import com.taldatix.panelsync.message.GeofenceListenerMessage;
import com.taldatix.panelsync.message.PermissionRequestMessage;
import com.taldatix.panelsync.message.ReportMessage;
import com.taldatix.panelsync.message.RewardsMessage;
import com.taldatix.panelsync.provider.BlueDotProvider;
import com.taldatix.panelsync.provider.DiagnosticsProvider;
import com.taldatix.panelsync.provider.persistence.GeofenceEventEntity;
import com.taldatix.panelsync.provider.persistence.GeofenceEventStore;
import com.taldatix.panelsync.util.DelegateBroadcaster;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.quanodor.appkit.AppKitException;
import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.ForegroundConfiguration;
import org.quanodor.appkit.plugin.ActivationListener;
import org.quanodor.appkit.plugin.ActivationRegistration;
import org.quanodor.appkit.plugin.IntentListener;
import org.quanodor.appkit.plugin.IntentRegistration;
import org.quanodor.appkit.plugin.LifecycleListener;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.plugin.RegistrationLifecycle;
import org.quanodor.appkit.plugin.ServiceListener;
import org.quanodor.appkit.plugin.TimeoutListener;
import org.quanodor.appkit.plugin.TimeoutRegistration;
import org.quanodor.appkit.provider.RuntimeProvider;
import org.quanodor.appkit.spi.ForegroundConfigurationLoader;

/**
 * The plugin takes activation and timeouts for the service lifecycle, and every intent plus the
 * three listed message types from creation; onMessage has a branch for each of these three message
 * types.
 */
@ActivationRegistration(lifecycle = RegistrationLifecycle.SERVICE)
@IntentRegistration(lifecycle = RegistrationLifecycle.CREATE, wildcard = true)
@MessageRegistration(lifecycle = RegistrationLifecycle.CREATE, value = {
    GeofenceListenerMessage.class,
    RewardsMessage.class,
    FeatureRequestMessage.class })
@TimeoutRegistration(lifecycle = RegistrationLifecycle.SERVICE)
public final class BluedotPlugin implements
    Plugin, LifecycleListener, ActivationListener, ServiceListener, TimeoutListener,
    MessageListener, DiagnosticsListener, InitializationResultListener,
    GeoTriggeringStatusListener, IntentListener {

  // Five minutes (300000 ms). startSdk sets this as the plugin timeout before it authenticates,
  // and onTimeout calls startSdk again; the retry does nothing while an authentication is still in
  // progress.
  private final static long TIMEOUT_MS = 5 * 60 * 1000L;
  // Four hours (14400000 ms). handleError sets this as the timeout after an authentication error,
  // so the next retry through onTimeout waits that long.
  private final static long AUTH_ERROR_BACKOFF_MS = 4 * 60 * 60 * 1000L;
  // One day (86400000 ms). processPendingCheckIns reports and removes a stored check-in once this
  // much time has passed since its check-in with no matching exit.
  private final static long CHECK_IN_EXPIRY_MS = 24 * 60 * 60 * 1000L;
  // Twelve hours (43200000 ms). This transient timeout is set again each time pending check-ins
  // are processed.
  private final static long TRANSIENT_TIMEOUT_MS = 12 * 60 * 60 * 1000L;
  // toGeofenceGroup takes this key out of a zone's custom data and uses its value as the group
  // name.
  private static final String GROUP_NAME_KEY = "group-name";
  // Prefixed to every remaining custom data key in a report, so "region" becomes "custom-region".
  private static final String CUSTOM_PREFIX = "custom-";
  private PluginContext context;
  private RuntimeProvider runtimeProvider;
  private BlueDotProvider settingsProvider;
  private GeofenceEventStore eventStore;
  private Diagnostics diagnostics;
  // Holds the delegates registered through GeofenceListenerMessage; a call on the proxy reaches
  // every registered delegate through the context's delegate queue.
  private DelegateBroadcaster<GeofenceListenerMessage.Delegate> geofenceDelegates;
  // Holds the latest zone list from the SDK. It is null until the first zone update, and
  // buildGeofences returns an empty list while it is null.
  private List<ZoneInfo> zones;
  // Set to sqrt(2) in onCreate. toGeofence divides half a bounding-box diagonal by it to get a
  // radius.
  private double DIAGONAL_FACTOR;
  // The two receivers are created on the first intent and reused for all later ones.
  private GeoTriggerReceiver geoTriggerReceiver;
  private BluedotErrorReceiver serviceReceiver;
  // True from the moment startSdk issues reset and initialize until the SDK reports success or an
  // error; while it is true, startSdk returns without doing anything.
  private boolean authenticating;
  // Set to true by a successful initialization and cleared by any SDK error, so the next startSdk
  // authenticates again.
  private boolean authenticated;

  // Does nothing if the service is already running. On API 26 and later the service starts with
  // the host's default foreground notification and service id; on older versions it starts without
  // one. This plugin is passed as the status listener, so the start result arrives at
  // onGeoTriggeringResult.
  private void startBluedotService() {
    if (!GeoTriggeringService.isRunning()) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        try {
          Log.d("PanelSync", "Starting Bluedot service with notification support.");
          ForegroundConfiguration config = ForegroundConfigurationLoader
              .getLoader(runtimeProvider.getContext())
              .getConfiguration();

          GeoTriggeringService.builder()
              .notification(config.getDefaultForegroundNotification())
              .notificationId(config.getForegroundServiceId())
              .start(runtimeProvider.getContext(), this);

          Log.d("PanelSync", "Started Bluedot service.");
        } catch (Exception e) {
          // The exception is matched by its simple class name and only logged; it is still
          // rethrown to whoever called this method.
          if (e.getClass().getSimpleName().equals("ForegroundServiceStartNotAllowedException")) {
            Log.d("PanelSync", "Not allowed to start foreground service.");
          }
          throw e;
        }
      } else {
        Log.d("PanelSync", "Starting Bluedot service without notification support.");
        GeoTriggeringService.builder().start(runtimeProvider.getContext(), this);
        Log.d("PanelSync", "Started Bluedot service.");
      }
    }
  }

  // Runs when onInitializationFinished gets no error. The flag changes, the service start and the
  // check-in flush all run inside context.handle.
  private void handleInitSuccess() {
    Log.d("PanelSync", "Bluedot point initialization success.");
    context.handle(() -> {
      authenticating = false;
      authenticated = true;

      if (Configuration.of(context.getConfiguration()).isBluedotDebugEnabled()) {
        context.send(new ReportMessage("debug", Collections.singletonMap(
            "bluedot", "onBlueDotPointServiceStartedSuccess")));
      }

      startBluedotService();
      processPendingCheckIns();
    });
  }

  // Each call moves the transient timeout 12 hours ahead. When the device is online, every stored
  // check-in at least a day old is reported as check-in only and removed. When it is offline, a
  // connectivity listener is registered; onDiagnostics then calls startSdk, which comes back here
  // once authenticated.
  private void processPendingCheckIns() {
    Log.d("PanelSync", "Processing pending check ins.");
    context.setTransientTimeout(System.currentTimeMillis() + TRANSIENT_TIMEOUT_MS);
    if (diagnostics.isConnected()) {
      long currentTimeMillis = System.currentTimeMillis();

      for (GeofenceEventEntity event : eventStore.findAll()) {
        Date checkInDate = event.getCheckInTimestamp();
        // Stored entries that have no check-in time are skipped and stay in the store.
        if (checkInDate != null) {
          long checkInTime = checkInDate.getTime();
          // Example: a check-in at 1,000,000 ms qualifies once the current time reaches 87,400,000
          // ms, because the test is greater than or equal.
          if (currentTimeMillis >= checkInTime + CHECK_IN_EXPIRY_MS) {
            // The entry is removed before it is reported, so a later exit for the same fence will
            // not find it. The report is flagged checkIn true and checkOut false and carries the
            // original check-in time.
            eventStore.remove(event);
            context.send(new ReportMessage("geofence",
                toReportMap(event, true, false), checkInDate.getTime()));
          }
        }
      }
    } else {
      diagnostics.registerListener(this, EnumSet.of(DiagnosticsType.CONNECTIVITY));
    }
  }

  @Override
  public String[] getRequirements() {
    // The host must supply these three tokens (ready, the geofence feature and location
    // permission) before it treats the plugin's requirements as met.
    return new String[] { "ready", Feature.GEOFENCE.token(), Permission.LOCATION.token() };
  }

  @Override
  public void onActivate() {
    startSdk();
  }

  @Override
  public void onPassivate() {
  }

  @Override
  public void onCreate() {
    // Relies on setContext having run already. It resolves the providers, the event store and the
    // diagnostics that every later path uses.
    runtimeProvider = context.getProvider(RuntimeProvider.class);
    settingsProvider = context.getProvider(BlueDotProvider.class);
    eventStore = settingsProvider.createGeofenceEventStore();
    diagnostics = context.getProvider(DiagnosticsProvider.class).getDiagnostics();
    geofenceDelegates = new DelegateBroadcaster<>(
        GeofenceListenerMessage.Delegate.class,
        context.getDelegateQueue());
    DIAGONAL_FACTOR = Math.sqrt(2);
  }

  @Override
  public void onDiagnostics(Diagnostics diagnostics, DiagnosticsType type) {
    if (diagnostics.isConnected()) {
      diagnostics.unregisterListener(this);
      startSdk();
    }
  }

  @Override
  public void onGeoTriggeringResult(@Nullable BDError bdError) {
    runSafely(() -> {
      if (bdError != null) {
        handleError(bdError);
      } else {
        Log.d("PanelSync", "Bluedot onGeoTriggeringResult.");
      }
    });
  }

  @Override
  public void onInitializationFinished(@Nullable BDError bdError) {
    runSafely(() -> {
      Log.d("PanelSync", "Bluedot onInitializationFinished()");

      if (bdError == null) {
        handleInitSuccess();
      } else {
        handleError(bdError);
      }
    });
  }

  @Override
  public void onIntent(Intent intent) {
    Log.d("PanelSync", "Bluedot onIntent " + intent);
    Context appContext = runtimeProvider.getContext();

    if (geoTriggerReceiver == null) {
      geoTriggerReceiver = new GeoTriggerReceiver();
    }

    if (serviceReceiver == null) {
      serviceReceiver = new BluedotErrorReceiver();
    }

    geoTriggerReceiver.onReceive(appContext, intent);
    serviceReceiver.onReceive(appContext, intent);
  }

  @Override
  public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message, T delegate) {
    GeofenceListenerMessage geofenceMessage = GeofenceListenerMessage.TYPE.as(message);
    RewardsMessage rewardsMessage = RewardsMessage.TYPE.as(message);
    FeatureRequestMessage featureMessage = FeatureRequestMessage.TYPE.as(message);

    if (geofenceMessage != null) {
      GeofenceListenerMessage.Delegate geofenceDelegate = geofenceMessage.cast(delegate);
      if (geofenceDelegate != null) {
        geofenceDelegates.addListener(geofenceDelegate);
        // Sends the current geofences at once, as an empty list if no zones have arrived yet, so a
        // new listener does not have to wait for the next zone update.
        geofenceDelegate.geofences(buildGeofences());
      }
    } else if (rewardsMessage != null && context.isAvailable(Feature.GEOFENCE.token())) {
      // The multiplier's location requirement is set by whether location permission is currently
      // available, not as a fixed value.
      boolean requiresLocation = context.isAvailable(Permission.LOCATION.token());
      float multiplierRate = Configuration.of(context.getConfiguration()).getMultiplierRate(Feature.GEOFENCE);
      rewardsMessage.apply(new RewardsMultiplier(Feature.GEOFENCE, multiplierRate,
          requiresLocation, EnumSet.of(Feature.MONITOR), true, EnumSet.of(Feature.LOCATION_INFO)));
    } else if (featureMessage != null && context.isAvailable(Feature.GEOFENCE.token())) {
      // Requests location permission only when the request names the geofence feature, and passes
      // on whether the request is interactive.
      if (featureMessage.getFeatures().contains(Feature.GEOFENCE)) {
        PermissionRequestMessage permissionMessage = new PermissionRequestMessage(Permission.LOCATION,
            featureMessage.isInteractive());
        context.send(permissionMessage);
      }
    }

    return true;
  }

  @Override
  public void onService() {
    startSdk();
  }

  @Override
  public void onTimeout() {
    startSdk();
  }

  @Override
  public void setContext(PluginContext context) {
    this.context = context;
  }

  private void startSdk() {
    // When not authenticated, it sets the five-minute retry timeout. If online, it reads the
    // settings, marks authentication in progress, resets the SDK and then initializes it with the
    // project id. If offline, it waits for connectivity. When already authenticated, it makes sure
    // the service is running and flushes stored check-ins.
    if (!authenticating) {
      ServiceManager manager = ServiceManager.getInstance(runtimeProvider.getContext());
      if (!authenticated) {
        // The timeout is set before the connectivity check, so an attempt made while offline is
        // also retried by onTimeout.
        context.setTimeout(System.currentTimeMillis() + TIMEOUT_MS);

        if (diagnostics.isConnected()) {
          Log.d("PanelSync", "Authenticating Bluedot SDK.");
          String packageName = settingsProvider.getPackageName();
          String apiKey = settingsProvider.getApiKey();
          String projectId = settingsProvider.getProjectId();
          String userName = settingsProvider.getUserName();
          boolean legacyModeEnabled = settingsProvider.isLegacyModeEnabled();

          if ( Configuration.of(context.getConfiguration()).isBluedotDebugEnabled()) {
            context.send(new ReportMessage("debug", Collections.singletonMap("bluedot", String.format(
                "sendAuthenticationRequest(%s, %s, %s, %b)", packageName, apiKey, userName, legacyModeEnabled))));
          }

          // The flag is set before reset is called, so a second startSdk call made while reset or
          // initialize is pending returns at once.
          authenticating = true;
          // Reset any previous SDK state before initializing with the project id.
          manager.reset(result -> manager.initialize(projectId, this));

        } else {
          diagnostics.registerListener(this, EnumSet.of(DiagnosticsType.CONNECTIVITY));
        }
      } else {
        startBluedotService();
        processPendingCheckIns();
      }
    }
  }


  // Turns every fence of every zone into a Geofence and returns a read-only list, so delegates
  // cannot change the shared result.
  private List<Geofence> buildGeofences() {
    List<Geofence> geofences = new ArrayList<>();
    if (zones != null) {
      for (ZoneInfo zoneInfo : zones) {
        for (FenceInfo fenceInfo : zoneInfo.getFences()) {
          geofences.add(toGeofence(fenceInfo, zoneInfo));
        }
      }
    }
    return Collections.unmodifiableList(geofences);
  }

  // Clears both flags, logs the error and records it on the context as an AppKitException. This
  // covers errors from initialization, the service start and the service receiver.
  private void handleError(BDError error) {
    context.handle(() -> {
      authenticating = false;
      authenticated = false;

      Log.w("PanelSync", "Bluedot error (" + error.getErrorCode() + "): " + error.getReason());

      if (Configuration.of(context.getConfiguration()).isBluedotDebugEnabled()) {
        context.send(new ReportMessage("debug", Collections.singletonMap("bluedot", String.format(
            "onBlueDotPointServiceError(%s, %s)", error.getErrorCode(), error.getReason()))));
      }

      context.setError(new AppKitException(String.format(
          Locale.getDefault(), "Bluedot error code: %d reason: %s",
          error.getErrorCode(), error.getReason())));

      // Other kinds of error keep whatever timeout startSdk last set.
      if (error instanceof BDAuthenticationError) {
        context.setTimeout(System.currentTimeMillis() + AUTH_ERROR_BACKOFF_MS);
      }
    });
  }

  // Reduces a fence's geometry to a center and a radius. A point gives radius 0, and a circle
  // gives its own center and radius. A bounding box, whether given directly or taken from a
  // polygon, gives the box center and a radius worked out from the box diagonal.
  private Geofence toGeofence(FenceInfo fenceInfo, ZoneInfo zoneInfo) {
    // Other geometry types keep -1 for latitude, longitude and radius.
    double latitude = -1, longitude = -1, radius = -1;
    BoundingBox boundingBox = null;
    Geometry geometry = fenceInfo.getGeometry();
    if (geometry instanceof Point) {
      Point point = (Point) geometry;
      latitude = point.getLatitude();
      longitude = point.getLongitude();
      radius = 0;
    } else if (geometry instanceof Circle) {
      Circle circleArea = (Circle) geometry;
      latitude = circleArea.getCenter().getLatitude();
      longitude = circleArea.getCenter().getLongitude();
      radius = circleArea.getRadius();
    } else if (geometry instanceof BoundingBox) {
      boundingBox = (BoundingBox) geometry;
    } else if (geometry instanceof Polygon) {
      // If a polygon has no bounding box of its own, one is built from the smallest and largest
      // latitude and longitude among its vertices.
      Polygonal polygon = (Polygon) geometry;
      boundingBox = polygon.getBoundingBox();
      if (boundingBox == null) {
        // Example: vertices (1,2), (3,5) and (2,4) give latitudes from 1 to 3 and longitudes from
        // 2 to 5.
        double minLatitude = Double.MAX_VALUE, maxLatitude = -Double.MAX_VALUE;
        double minLongitude = Double.MAX_VALUE, maxLongitude = -Double.MAX_VALUE;
        for (Point point : polygon.getVertices()) {
          double curLatitude = point.getLatitude();
          minLatitude = Math.min(minLatitude, curLatitude);
          maxLatitude = Math.max(maxLatitude, curLatitude);
          double curLongitude = point.getLongitude();
          minLongitude = Math.min(minLongitude, curLongitude);
          maxLongitude = Math.max(maxLongitude, curLongitude);
        }
        // The arguments are passed as max latitude, max longitude, min latitude, min longitude.
        boundingBox = new BoundingBox(maxLatitude, maxLongitude, minLatitude, minLongitude);
      }
    } else {
      Log.d("PanelSync", String.format("Unknown geometry: %s", geometry.getGeometryType()));
    }

    if (boundingBox != null) {
      // LatLngBounds takes the southwest corner first, then the northeast corner; its center
      // becomes the fence center.
      LatLngBounds bounds = new LatLngBounds(
          new LatLng(boundingBox.getSouthWest().getLatitude(), boundingBox.getSouthWest().getLongitude()),
          new LatLng(boundingBox.getNorthEast().getLatitude(), boundingBox.getNorthEast().getLongitude()));

      latitude = bounds.getCenter().latitude;
      longitude = bounds.getCenter().longitude;

      // distanceBetween writes the distance between the two corners, in metres, into result[0].
      // Example: a 1000 m diagonal gives (1000 / 2) / 1.414, about 353.6 m.
      float[] result = new float[1];
      Location.distanceBetween(boundingBox.getSouthWest().getLatitude(), boundingBox.getSouthWest().getLongitude(),
          boundingBox.getNorthEast().getLatitude(), boundingBox.getNorthEast().getLongitude(),
          result);

      // Approximate the box by a circle: half the diagonal divided by sqrt(2).
      radius = (result[0] / 2f) / DIAGONAL_FACTOR;
    }

    // Each Geofence gets its zone's id and name rather than the fence's, so every fence in one
    // zone carries the same zone identity.
    return new Geofence(zoneInfo.getZoneId(), zoneInfo.getZoneName(), latitude, longitude, radius);
  }

  // Copies the map before removing the group-name key, so the caller's map is left unchanged. The
  // name is null if the key is absent, and all other entries become the group's custom data.
  private GeofenceGroup toGeofenceGroup(Map<String, String> customData) {
    Map<String, String> customMap = new HashMap<>(customData);
    String name = customMap.remove(GROUP_NAME_KEY);
    return new GeofenceGroup(name, customMap);
  }

  // The location fields are filled only when location info is present, and speed and bearing only
  // when the location reports having them; otherwise they stay unset and toReportMap leaves them
  // out.
  private GeofenceEventEntity buildCheckInEntity(Geofence geofence, GeofenceGroup group,
                                                 String triggerUuid, String triggerName, Date checkInTimestamp,
                                                 LocationInfo locationInfo) {
    GeofenceEventEntity entity = new GeofenceEventEntity();
    entity.setUuid(geofence.getUuid());
    entity.setReference(geofence.getReference());
    entity.setGroupName(group.getName());
    entity.setTriggerUuid(triggerUuid);
    entity.setTriggerName(triggerName);
    entity.setCheckInTimestamp(checkInTimestamp);

    if (locationInfo != null) {
      entity.setLatitude(locationInfo.getLatitude());
      entity.setLongitude(locationInfo.getLongitude());
      // The location timestamp is wrapped as epoch milliseconds in a Date.
      entity.setLocationTimestamp(new Date(locationInfo.getTimeStamp()));

      if (locationInfo.hasSpeed()) {
        entity.setSpeed(locationInfo.getSpeed());
      }
      if (locationInfo.hasBearing()) {
        entity.setBearing(locationInfo.getBearing());
      }
    }

    entity.setCustomData(group.getCustomData());

    return entity;
  }

  // Used only when an exit arrives with no stored check-in, so it carries no check-in time or
  // location.
  private GeofenceEventEntity buildCheckOutEntity(Geofence geofence, GeofenceGroup group,
                                                  String triggerUuid, String triggerName,
                                                  Date checkOutTimestamp, int dwellTime) {
    GeofenceEventEntity entity = new GeofenceEventEntity();
    entity.setUuid(geofence.getUuid());
    entity.setReference(geofence.getReference());
    entity.setGroupName(group.getName());
    entity.setTriggerUuid(triggerUuid);
    entity.setTriggerName(triggerName);
    entity.setCheckOutTimestamp(checkOutTimestamp);
    entity.setDwellTime(dwellTime);
    entity.setCustomData(group.getCustomData());

    return entity;
  }

  // Fixed fields are always present. Each optional field is added only when non-null, the checkIn
  // and checkOut flags are written as the strings "true" or "false", and each custom entry is
  // added with its prefix, e.g. {"region":"north"} becomes "custom-region":"north".
  private Map<String,Object> toReportMap(GeofenceEventEntity event, boolean checkIn, boolean checkOut) {
    Map<String,Object> reportMap = new HashMap<>();

    reportMap.put("platform", "android");
    reportMap.put("provider", "bluedot");
    reportMap.put("timeZone", TimeZone.getDefault().getID());
    reportMap.put("uuid", event.getUuid());
    reportMap.put("reference", event.getReference());
    reportMap.put("triggerName", event.getTriggerName());
    reportMap.put("triggerUuid", event.getTriggerUuid());

    if (event.getGroupName() != null) {
      reportMap.put("groupName", event.getGroupName());
    }
    if (event.getCheckInTimestamp() != null) {
      reportMap.put("checkInTimestamp", event.getCheckInTimestamp().getTime());
    }
    if (event.getLatitude() != null) {
      reportMap.put("latitude", event.getLatitude());
    }
    if (event.getLongitude() != null) {
      reportMap.put("longitude", event.getLongitude());
    }
    if (event.getLocationTimestamp() != null) {
      reportMap.put("locationTimestamp", event.getLocationTimestamp().getTime());
    }
    if (event.getSpeed() != null) {
      reportMap.put("speed", event.getSpeed());
    }
    if (event.getBearing() != null) {
      reportMap.put("bearing", event.getBearing());
    }
    if (event.getDwellTime() != null) {
      reportMap.put("dwellTime", event.getDwellTime());
    }
    if (event.getCheckOutTimestamp() != null) {
      reportMap.put("checkOutTimestamp", event.getCheckOutTimestamp().getTime());
    }

    reportMap.put("checkIn", String.valueOf(checkIn));
    reportMap.put("checkOut", String.valueOf(checkOut));

    for (Map.Entry<String, String> entry : event.getCustomData().entrySet()) {
      reportMap.put(CUSTOM_PREFIX + entry.getKey(), entry.getValue());
    }
    return reportMap;
  }

  // The log line and the debug report run on the calling thread. The zone list is replaced and the
  // fresh geofences are pushed to all delegates inside context.handle.
  private void onRuleUpdate(List<ZoneInfo> zoneInfoList) {
    Log.d("PanelSync", String.format(Locale.getDefault(), "Bluedot rule update (%d).", zoneInfoList.size()));
    final boolean debugEnabled = Configuration.of(context.getConfiguration()).isBluedotDebugEnabled();

    if (debugEnabled) {
      context.send(new ReportMessage("debug", Collections.singletonMap("bluedot",
          String.format(Locale.getDefault(), "onRuleUpdate(%d)", zoneInfoList.size()))));
    }

    context.handle(() -> {
      BluedotPlugin.this.zones = zoneInfoList;

      geofenceDelegates
          .getProxy()
          .geofences(buildGeofences());

      if (debugEnabled) {
        for (ZoneInfo zoneInfo : zoneInfoList) {
          Log.d("PanelSync", zoneInfo.toString());
          for (FenceInfo fenceInfo : zoneInfo.getFences()) {
            Log.d("PanelSync", fenceInfo.toString());
          }
        }
      }
    });
  }

  // The check-in time is taken when the callback runs, before the work is queued through
  // context.handle.
  private void onCheckIntoFence (
      FenceInfo fenceInfo, ZoneInfo zoneInfo, LocationInfo locationInfo,
      Map<String,String> customData, boolean isEntry) {
    Log.d("PanelSync", "onCheckIntoFence");
    if (Configuration.of(context.getConfiguration()).isBluedotDebugEnabled()) {
      context.send(new ReportMessage("debug", Collections.singletonMap(
          "bluedot", String.format(Locale.getDefault(),
          "onCheckIntoFence(%s)", fenceInfo.getId()))));
    }

    Date checkInDate = new Date();

    context.handle(() -> {
      try {
        Geofence geofence = toGeofence(fenceInfo, zoneInfo);

        final Map<String,String> safeCustomData = customData == null ? Collections.emptyMap() : customData;
        GeofenceGroup geofenceGroup = toGeofenceGroup(safeCustomData);
        GeofenceEventEntity event = buildCheckInEntity(geofence, geofenceGroup,
            fenceInfo.getId(), fenceInfo.getName(), checkInDate, locationInfo);

        // The caller passes isExitEnabled here. When exits are tracked, the check-in is stored to
        // be paired with the later exit. Otherwise it is reported at once, with checkIn true and
        // checkOut false.
        if (isEntry) {
          eventStore.save(event);
        } else {
          context.send(new ReportMessage("geofence", toReportMap(event, true, false), checkInDate.getTime()));
        }

        // Delegates are told about every entry, whether it was stored or reported, along with the
        // isEntry flag.
        geofenceDelegates.getProxy().checkIn(geofence, isEntry);

      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
  }

  // Looks up the stored check-in by the geofence uuid. If one is found, it is completed and
  // reported with both flags true. If none is found, a check-out-only entity is reported with
  // checkIn false and an error is set. In both cases the store entry is removed and the delegates
  // are told.
  private void onCheckedOutFromFence (
      FenceInfo fenceInfo, ZoneInfo zoneInfo, int dwellTime, Map<String,String> customData) {
    Log.d("PanelSync", "onCheckedOutFromFence");
    if (Configuration.of(context.getConfiguration()).isBluedotDebugEnabled()) {
      context.send(new ReportMessage("debug", Collections.singletonMap(
          "bluedot", String.format(Locale.getDefault(),
          "onCheckedOutFromFence(%s)", fenceInfo.getId()))));
    }

    Date checkOutDate = new Date();

    context.handle(() -> {
      Geofence geofence = toGeofence(fenceInfo, zoneInfo);
      Map<String,String> safeCustomData = customData == null ? Collections.emptyMap() : customData;
      GeofenceGroup geofenceGroup = toGeofenceGroup(safeCustomData);
      GeofenceEventEntity event = eventStore.findByUuid(geofence.getUuid());

      boolean checkIn;

      if (event == null) {
        event = buildCheckOutEntity(geofence, geofenceGroup,
            fenceInfo.getId(), fenceInfo.getName(), checkOutDate, dwellTime * 60);
        checkIn = false;

        context.setError(new AppKitException("Geofence check in data not found."));
      } else {
        event.setCheckOutTimestamp(checkOutDate);
        event.setDwellTime(dwellTime * 60);
        checkIn = true;
      }

      // Removing the entry here means processPendingCheckIns will not later report this check-in a
      // second time.
      eventStore.remove(event);

      context.send(new ReportMessage("geofence", toReportMap(event, checkIn, true), checkOutDate.getTime()));
      geofenceDelegates.getProxy().checkOut(geofence, dwellTime * 60);
    });
  }

  // Used by every SDK callback, so nothing thrown in the callback propagates out of it. An
  // AppKitException is recorded as it is; any other Throwable is wrapped in one first.
  void runSafely(@NonNull Runnable callback) {
    try {
      callback.run();
    } catch (AppKitException e) {
      context.setError(e);
    } catch (Throwable e) {
      context.setError(new AppKitException(e));
    }
  }

  // Sends service errors from the SDK into the same handleError path used for initialization
  // errors.
  class BluedotErrorReceiver extends BluedotServiceReceiver {
    @Override
    public void onBluedotServiceError(@NonNull BDError error, @NonNull Context context) {
      runSafely(() -> handleError(error));
    }
  }

  class GeoTriggerReceiver extends GeoTriggeringEventReceiver {
    @Override
    public void onZoneEntryEvent(@NonNull ZoneEntryEvent zoneEntryEvent, @NonNull Context context) {
      runSafely(() -> {
        Log.d("PanelSync", "Bluedot onZoneEntryEvent");
        // The SDK's isExitEnabled flag is passed as isEntry, and the custom data comes from the
        // zone, not the fence.
        onCheckIntoFence(
            zoneEntryEvent.getFenceInfo(),
            zoneEntryEvent.getZoneInfo(),
            zoneEntryEvent.getLocationInfo(),
            zoneEntryEvent.getZoneInfo().getCustomData(),
            zoneEntryEvent.isExitEnabled());
      });
    }

    @Override
    public void onZoneExitEvent(@NonNull ZoneExitEvent zoneExitEvent, @NonNull Context context) {
      runSafely(() -> {
        Log.d("PanelSync", "Bluedot onZoneExitEvent");
        onCheckedOutFromFence(
            zoneExitEvent.getFenceInfo(),
            zoneExitEvent.getZoneInfo(),
            zoneExitEvent.getDwellTime(),
            zoneExitEvent.getZoneInfo().getCustomData());
      });
    }

    /**
     * Zone list updates go to onRuleUpdate, which replaces the zones and rebroadcasts the
     * geofences.
     */
    @Override
    public void onZoneInfoUpdate(@NonNull List<ZoneInfo> list, @NonNull Context context) {
      runSafely(() -> {
        Log.d("PanelSync", "Bluedot onZoneInfoUpdate");
        onRuleUpdate(list);
      });
    }
  }

}
