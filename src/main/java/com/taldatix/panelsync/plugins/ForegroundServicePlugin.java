package com.taldatix.panelsync.plugins;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.PanelSyncApp;
import com.taldatix.panelsync.state.ActiveState;

import org.quanodor.appkit.AppKitState;
import org.quanodor.appkit.ForegroundService;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.plugin.StateChangeListener;
import org.quanodor.appkit.provider.RuntimeProvider;

/**
 * Runs the foreground service, with its ongoing notification, while a capture runs (foreground
 * mode). Where the settings offer the choice (foreground_mode_supported), only when the user
 * turned it on there.
 */
public final class ForegroundServicePlugin implements Plugin, StateChangeListener {

    private PluginContext context;

    @Override
    public String[] getRequirements() {
        return new String[]{"foreground"};
    }

    @Override
    public void setContext(PluginContext context) {
        this.context = context;
    }

    @Override
    public void onStateChange(AppKitState from, AppKitState to) {
        Context app = context.getProvider(RuntimeProvider.class).getContext();
        Intent service = new Intent(app, ForegroundService.class);
        if (ActiveState.TYPE.is(to) && !ActiveState.TYPE.is(from)
                && (!Configuration.of(context.getConfiguration()).isForegroundModeSupported()
                || PanelSyncApp.getPreferences().getBoolean("preference.monitoring.foreground", false))) {
            ContextCompat.startForegroundService(app,
                    service.setAction(ForegroundService.INTENT_ACTION_START_FOREGROUND_SERVICE));
        } else if (ActiveState.TYPE.is(from) && !ActiveState.TYPE.is(to)) {
            app.stopService(service);
        }
    }
}
