package com.taldatix.panelsync.plugins;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.taldatix.panelsync.PanelSyncApp;
import com.taldatix.panelsync.Permission;

public final class DozeAvailabilityPlugin extends PermissionPlugin {

	// PRIVATE METHODS

	private Boolean isBatteryOptimizationIgnored() {
		String packageName = PanelSyncApp.getContext().getPackageName();
		PowerManager powerManager = (PowerManager) PanelSyncApp.getContext().getSystemService(Context.POWER_SERVICE);

		// Battery optimization only exists from API 23, so older versions count as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return powerManager.isIgnoringBatteryOptimizations(packageName);
		}

		return true;
	}

	// PERMISSION PLUGIN

	@Override
	protected boolean shouldRequest(boolean userRequested) {

		// The request is always made as if the user asked, whatever the argument.
		return super.shouldRequest(true);
	}

	@Override
	protected Permission getPermission() {

		return Permission.DOZE;
	}

	@Override
	protected boolean isPermissionGranted() {

		return isBatteryOptimizationIgnored();
	}

	@Override
	protected void onPermissionDenied() {

		super.onPermissionDenied();

		// "doze-wake" becomes available only when optimization is not ignored, and
		// DozeWakeupPlugin requires it.
		context.setAvailable("doze-wake");
	}

	@Override
	protected void onPermissionGranted() {

		super.onPermissionGranted();

		context.setUnavailable("doze-wake");
	}

	// PLUGIN

	@Override
	public void onCreate() {

		super.onCreate();
	}
}
