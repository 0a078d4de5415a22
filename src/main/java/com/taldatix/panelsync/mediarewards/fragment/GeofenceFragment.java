/*
 * Shows geofences on a map, colours each fence by its check-in state, and controls the my-location
 * layer and a GPS follow button. Map setup is asynchronous and happens once per view. When the map
 * is ready, its reference is stored in an atomic field and a GeofenceListenerMessage subscribes
 * this fragment to fence updates. geofences rebuilds every marker and circle. checkIn and checkOut
 * update the state sets, and all three recolour through updateMarker. The location layer is
 * switched on when the map is ready, on resume and when the fragment is displayed. It is switched
 * off on pause, when hidden and on destroy. A null map reference makes these calls do nothing.
 */
package com.taldatix.panelsync.mediarewards.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.taldatix.panelsync.Feature;
import com.taldatix.panelsync.Geofence;
import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.application.MRConfiguration;
import com.taldatix.panelsync.mediarewards.util.LocationServiceUtil;
import com.taldatix.panelsync.mediarewards.util.ViewUtils;
import com.taldatix.panelsync.message.FeatureRequestMessage;
import com.taldatix.panelsync.message.GeofenceListenerMessage;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class GeofenceFragment extends OverviewBaseFragment implements GeofenceListenerMessage.Delegate {

	// --------------------------------------------------------------------------------
	// Fields
	// --------------------------------------------------------------------------------

	private final AtomicReference<GoogleMap> googleMap = new AtomicReference<>();
	private FloatingActionButton fabGPS;
	private LinearLayout linearLayoutLocationPermissionWrapper;
	private SupportMapFragment mapFragment;
	/**
	 * Set after the first location fix has zoomed the camera to level 13. After that, location
	 * changes only recentre the camera at its current zoom.
	 */
	private boolean mapZoomed = false;

	/**
	 * Both maps are keyed by fence uuid and are emptied and refilled on every geofences call.
	 */
	private Map<String, Marker> fenceIdsToMarkers = new HashMap<>();
	private Map<String, Circle> fenceIdsToMarkerCircles = new HashMap<>();

	private String checkedOutFenceId; // most recent checked out fence
	private Set<String> checkedInFenceIds = new HashSet<>(); // multiple checked in fences possible
	/**
	 * Only the latest fence checked in without an available checkout is kept. A new one replaces
	 * it, and the old fence is recoloured.
	 */
	private String checkedInWithoutCheckoutFenceId;

	/**
	 * Whether the camera follows location changes and the my-location layer is on. It is flipped
	 * by the GPS button and forced false when configuration hides that button.
	 */
	private boolean gpsEnabled = true;

	// --------------------------------------------------------------------------------
	// Static methods
	// --------------------------------------------------------------------------------

	public static GeofenceFragment newInstance(boolean compensateBottomNavigationSpace) {
		GeofenceFragment f = new GeofenceFragment();
		Bundle args = new Bundle();
		args.putBoolean("compensateBottomNavigationSpace", compensateBottomNavigationSpace);
		f.setArguments(args);
		return f;
	}

	// --------------------------------------------------------------------------------
	// Overrides
	// --------------------------------------------------------------------------------

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
	                         @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_geofence, container, false);
	}

	@SuppressLint("RestrictedApi")
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ViewUtils.setDarkModeBackgroundColor(view, Objects.requireNonNull(getActivity()));

		if (getActivity() != null) {
			if (getView() != null) {
				fabGPS = getView().findViewById(R.id.fab_gps);

				linearLayoutLocationPermissionWrapper = getView().findViewById(R.id.linear_layout_location_permission_wrapper);

				Button button = getView().findViewById(R.id.button_give_permission);
				// Tapping asks the runtime for the GEOFENCE feature. The prompt and the button are
				// checked again in onResume.
				button.setOnClickListener(v -> runtime.send(new FeatureRequestMessage(Feature.GEOFENCE, true)));

				if (linearLayoutLocationPermissionWrapper != null && fabGPS != null) {
					// The permission prompt and the GPS button are never shown together. One is
					// VISIBLE and the other is GONE, depending on permission and location
					// services.
					if (isLocationPermissionGranted()) {
						linearLayoutLocationPermissionWrapper.setVisibility(View.GONE);
						fabGPS.setVisibility(View.VISIBLE);
					} else {
						linearLayoutLocationPermissionWrapper.setVisibility(View.VISIBLE);
						fabGPS.setVisibility(View.GONE);
					}
				}
			}
		}

		renderGoogleMap();
	}

	private void renderGoogleMap() {
		// Guards against setting up the map more than once for the current view.
		if (mapFragment == null) {
			// The cast assumes this id names a SupportMapFragment in fragment_geofence.
			mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapFragment);
			mapFragment.getMapAsync(new OnMapReadyCallback() {
				@SuppressLint("RestrictedApi")
				@Override
				public void onMapReady(GoogleMap googleMap) {
					// The map is stored before the listener is sent because geofences adds markers
					// through this reference.
					GeofenceFragment.this.googleMap.set(googleMap);
					runtime.send(new GeofenceListenerMessage(), GeofenceFragment.this);
					// The built-in location button is turned off, and fabGPS takes its place.
					googleMap.getUiSettings().setMyLocationButtonEnabled(false);

					// When configuration hides the GPS button, gpsEnabled becomes false, so the
					// camera does not follow location. The button is shown only if permission is
					// also granted.
					if (MRConfiguration.of(runtime.getConfiguration()).isGeofenceGPSButtonVisible()) {
						if (isLocationPermissionGranted()) {
							fabGPS.setVisibility(View.VISIBLE);
						}
						gpsEnabled = true;
					} else {
						fabGPS.setVisibility(View.GONE);
						gpsEnabled = false;
					}

					fabGPS.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Each tap flips the flag, the my-location layer and the icon
								// together, so the three stay in step.
								if (gpsEnabled) {
									gpsEnabled = false;
									setGPSEnabled(false);

									fabGPS.setImageDrawable(getResources().getDrawable(R.drawable.ic_gps_off_black_24dp));
								} else {
									gpsEnabled = true;
									setGPSEnabled(true);

									fabGPS.setImageDrawable(getResources().getDrawable(R.drawable.ic_gps_fixed_black_24dp));
								}
							}
						});

					googleMap.setOnMyLocationChangeListener(
						new GoogleMap.OnMyLocationChangeListener() {

							@Override
							public void onMyLocationChange(Location location) {

								// Until an animation either finishes or is cancelled, each fix
								// starts a zoom to 13 around the new position. A later fix that
								// replaces a running animation ends it through onCancel, and that
								// also counts as zoomed.
								if (!mapZoomed) {
									GeofenceFragment.this.googleMap.get().animateCamera(
										CameraUpdateFactory.newLatLngZoom(
											new LatLng(location.getLatitude(), location.getLongitude()), 13f), new GoogleMap.CancelableCallback() {

											@Override
											public void onFinish() {
												// Zoom in on the current location only once
												mapZoomed = true;
											}

											@Override
											public void onCancel() {
												mapZoomed = true;
											}
										});
								} else if (gpsEnabled) {
									// Follow mode recentres on the fix but keeps the user's
									// current zoom level.
									GeofenceFragment.this.googleMap.get().animateCamera(
										CameraUpdateFactory.newLatLngZoom(
											new LatLng(location.getLatitude(), location.getLongitude()), GeofenceFragment.this.googleMap.get().getCameraPosition().zoom));
								}

								// The layer state is reapplied on every fix, so it matches
								// gpsEnabled even after the button toggles it.
								setGPSEnabled(gpsEnabled);
							}
						});

					// The layer is turned on as soon as the map is ready, whatever the configured
					// button visibility.
					setGPSEnabled(true);
				}
			});
		}
	}

	public void setGPSEnabled(boolean enable) {
		GoogleMap googleMap = this.googleMap.get();
		// Before the map is ready, and after onDestroy clears the reference, this call does
		// nothing.
		if (googleMap == null) {
			return;
		}

		try {
			// Without location permission setMyLocationEnabled throws SecurityException. The
			// exception is caught and ignored, so the layer stays as it was.
			googleMap.setMyLocationEnabled(enable);
		} catch (SecurityException e) {
		}
	}

	// --------------------------------------------------------------------------------
	// GeofenceListenerMessage.Delegate
	// --------------------------------------------------------------------------------

	@Override
	public void geofences(List<Geofence> geofences) {
		System.out.println("*** didUpdateGeofences");
		for (Geofence geofence : geofences) {
			System.out.println("***  " + geofence.toString());
		}

		// Old markers and circles are taken off the map before the maps are cleared. The check-in
		// state fields are kept, so the rebuilt markers get their colours back.
		for (Marker marker : fenceIdsToMarkers.values()) {
			marker.remove();
		}

		for (Circle circle : fenceIdsToMarkerCircles.values()) {
			circle.remove();
		}

		fenceIdsToMarkers.clear();
		fenceIdsToMarkerCircles.clear();

		for (Geofence geofence : geofences) {
			double latitude = geofence.getLatitude();
			double longitude = geofence.getLongitude();
			// A fence without a coordinate (NaN) gets no marker.
			if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
				continue;
			}
			// The map reference was set before the listener message was sent, so it is present
			// when fence lists arrive.
			Marker marker = googleMap.get().addMarker(
				new MarkerOptions()
					.position(new LatLng(latitude, longitude))
					.title(geofence.getReference())
			);
			fenceIdsToMarkers.put(geofence.getUuid(), marker);

			double radius = geofence.getRadius();
			// A negative radius gets no circle. A zero radius still gets one.
			if (radius >= 0) {
				Circle circle = googleMap.get().addCircle(
					new CircleOptions()
						.center(new LatLng(latitude, longitude))
						.radius(radius)
				);
				fenceIdsToMarkerCircles.put(geofence.getUuid(), circle);
			}

			// Colour comes from the current state fields, so a fence checked in before this
			// refresh stays green.
			updateMarker(geofence.getUuid());
		}
	}

	@Override
	public void checkIn(Geofence geofence, boolean checkOutAvailable) {
		System.out.println("*** checkIn " + geofence.toString() + " willCheckOut: " + checkOutAvailable);
		// With checkout available, several fences can be checked in at once. Without it, only the
		// single most recent fence is tracked.
		if (checkOutAvailable) {
			checkedInFenceIds.add(geofence.getUuid());
			updateMarker(geofence.getUuid());
		} else {
			String previousCheckedInWithoutCheckoutFenceId = checkedInWithoutCheckoutFenceId;
			checkedInWithoutCheckoutFenceId = geofence.getUuid();

			// The previous fence is recoloured so it falls back to whatever other state applies. A
			// null previous id is ignored by updateMarker.
			updateMarker(previousCheckedInWithoutCheckoutFenceId);
			updateMarker(geofence.getUuid());
		}
	}

	@Override
	public void checkOut(Geofence geofence, int reason) {
		System.out.println("*** checkOut " + geofence.toString());
		// Check-out removes the fence from the checked-in set and makes it the latest checked-out
		// fence. The fence that held that role before is recoloured.
		String previousCheckedOutFenceId = checkedOutFenceId;
		checkedOutFenceId = geofence.getUuid();
		checkedInFenceIds.remove(geofence.getUuid());

		updateMarker(previousCheckedOutFenceId);
		updateMarker(geofence.getUuid());
	}

	// --------------------------------------------------------------------------------
	// Private methods
	// --------------------------------------------------------------------------------

	public void updateMarker(String geofenceId) {
		// Precedence is checked-in (green), then checked in without checkout (orange), then latest
		// checked-out (red), then gray. For example, a fence that is both checked in and the
		// latest checked-out fence shows green. Ids with no marker or circle are skipped.
		if (geofenceId != null) {
			Marker marker = fenceIdsToMarkers.get(geofenceId);
			if (marker != null) {
				if (checkedInFenceIds.contains(geofenceId)) {
					// checked in
					marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_green));
				} else if (geofenceId.equals(checkedInWithoutCheckoutFenceId)) {
					// checked in without checkout
					marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_orange));
				} else if (geofenceId.equals(checkedOutFenceId)) {
					// checked out
					marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_red));
				} else {
					// outside
					marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_gray));
				}
			}
			Circle circle = fenceIdsToMarkerCircles.get(geofenceId);
			if (circle != null) {
				// Fills use an alpha of 77 out of 255, about 30% opacity, so the map stays visible
				// under each circle.
				circle.setStrokeWidth(2f);
				if (checkedInFenceIds.contains(geofenceId)) {
					// checked in
					circle.setStrokeColor(Color.GREEN);
					circle.setFillColor(ColorUtils.setAlphaComponent(Color.GREEN, 77));
				} else if (geofenceId.equals(checkedInWithoutCheckoutFenceId)) {
					// checked in without checkout
					circle.setStrokeColor(Color.rgb(255, 128, 0));
					// The orange fill uses the same alpha of 77 as the other states, built
					// directly with argb.
					circle.setFillColor(Color.argb(77, 255, 128, 0));
				} else if (geofenceId.equals(checkedOutFenceId)) {
					// checked out
					circle.setStrokeColor(Color.RED);
					circle.setFillColor(ColorUtils.setAlphaComponent(Color.RED, 77));
				} else {
					// outside
					circle.setStrokeColor(Color.LTGRAY);
					circle.setFillColor(ColorUtils.setAlphaComponent(Color.LTGRAY, 77));
				}
			}
		}
	}

	private boolean isLocationPermissionGranted() {
		// Starts true, so the method returns true when the fragment has no activity.
		boolean isLocationServiceEnabled = true;

		if (getActivity() != null) {
			// No runtime permission check before API 23.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				return LocationServiceUtil.isLocationServiceEnabled(getActivity());
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

				// From Android 10 (Q), fine or background location permission is enough. Location
				// services must also be enabled for the result to be true.
				if (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) || hasPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
					isLocationServiceEnabled = LocationServiceUtil.isLocationServiceEnabled(getActivity());
				} else {
					return false;
				}

			} else {
				// Below Q only fine location permission counts.
				if (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
					isLocationServiceEnabled = LocationServiceUtil.isLocationServiceEnabled(getActivity());
				} else {
					return false;
				}
			}
		}

		return isLocationServiceEnabled;
	}

	private boolean hasPermission(String permission) {
		// A detached fragment reports every permission as not granted.
		return getActivity() != null && ContextCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_GRANTED;
	}

	// --------------------------------------------------------------------------------
	// OverviewBaseFragment
	// --------------------------------------------------------------------------------

	@Override
	public void onPause() {
		super.onPause();
		// The location layer is off while the fragment is paused.
		setGPSEnabled(false);
	}

	@SuppressLint("RestrictedApi")
	@Override
	public void onResume() {
		super.onResume();
		// Checked again on resume so the prompt and the button reflect a permission or
		// location-services change made while the fragment was paused.
		if (getActivity() != null && linearLayoutLocationPermissionWrapper != null && fabGPS != null) {
			if (isLocationPermissionGranted()) {
				linearLayoutLocationPermissionWrapper.setVisibility(View.GONE);
				fabGPS.setVisibility(View.VISIBLE);
			} else {
				linearLayoutLocationPermissionWrapper.setVisibility(View.VISIBLE);
				fabGPS.setVisibility(View.GONE);
			}
		}

		// Restores the layer to the state of the GPS button.
		setGPSEnabled(gpsEnabled);
	}

	@Override
	public void onDestroyView() {
		// Clearing this lets renderGoogleMap run again for the next view.
		super.onDestroyView();
		// A recreated view needs its map set up again.
		mapFragment = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Clearing the reference makes later map callbacks and setGPSEnabled see no map.
		setGPSEnabled(false);
		GoogleMap googleMap = this.googleMap.getAndSet(null);
		if (googleMap != null) {
			// clear removes all markers, circles and overlays from the map.
			googleMap.clear();
		}
	}

	@Override
	public void willBeDisplayed() {
		super.willBeDisplayed();
		// Becoming visible restores the layer to the GPS button state, in the same way as
		// onResume.
		setGPSEnabled(gpsEnabled);
	}

	@Override
	public void willBeHidden() {
		super.willBeHidden();
		// Being hidden turns the layer off, in the same way as onPause.
		setGPSEnabled(false);
	}

}
