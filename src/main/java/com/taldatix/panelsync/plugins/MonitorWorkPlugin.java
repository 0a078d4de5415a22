package com.taldatix.panelsync.plugins;

import com.taldatix.panelsync.Feature;
import com.taldatix.panelsync.provider.PreferencesProvider;
import com.taldatix.panelsync.state.ActiveState;
import com.taldatix.panelsync.work.BackgroundWorker;

import org.quanodor.appkit.AppKitState;
import org.quanodor.appkit.plugin.LifecycleListener;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.plugin.StateChangeListener;

/**
 * Keeps the CPU awake while a capture runs, so the recording goes on with the screen off.
 */
public final class MonitorWorkPlugin implements Plugin, LifecycleListener, StateChangeListener {

    private PluginContext context;
    private BackgroundWorker worker;

    @Override
    public String[] getRequirements() {
        return new String[]{Feature.MONITOR.token()};
    }

    @Override
    public void setContext(PluginContext context) {
        this.context = context;
    }

    @Override
    public void onCreate() {
        worker = context.getProvider(PreferencesProvider.class).createWorkHandler();
    }

    @Override
    public void onStateChange(AppKitState from, AppKitState to) {
        if (ActiveState.TYPE.is(to) && !ActiveState.TYPE.is(from)) {
            worker.acquire();
        } else if (ActiveState.TYPE.is(from) && !ActiveState.TYPE.is(to)) {
            worker.release();
        }
    }
}
