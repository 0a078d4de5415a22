package com.taldatix.panelsync.plugins;

import android.os.Build;

import com.taldatix.panelsync.message.AdvertisingIdMessage;
import com.taldatix.panelsync.message.PropertyMessage;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.quanodor.appkit.plugin.ActivationListener;
import org.quanodor.appkit.plugin.ActivationRegistration;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.plugin.ServiceListener;

/**
 * Tells the server about the device as session properties: model, OS and app version, locale,
 * time zone and, once Play services has given it, the advertising id. They are queued as a
 * PropertyMessage on service and again on activation when any of them changed.
 */
@ActivationRegistration
public final class DeviceInfoPlugin implements Plugin, ServiceListener, ActivationListener {

    private PluginContext context;
    private Map<String, String> sent;

    private void sendChanges() {
        final Map<String, String> info = new LinkedHashMap<>();
        info.put("device.model", Build.MANUFACTURER + " " + Build.MODEL);
        info.put("device.os_version", Build.VERSION.RELEASE);
        info.put("device.app_version", context.getEnvironment().get("version"));
        info.put("device.locale", Locale.getDefault().toString());
        info.put("device.timezone", TimeZone.getDefault().getID());
        context.sendSynchronous(new AdvertisingIdMessage(), new AdvertisingIdMessage.Delegate() {
            @Override
            public void advertisingId(String advertisingId) {
                info.put("device.advertising_id", advertisingId);
            }

            @Override
            public void failure(String reason) {
            }
        });
        if (!info.equals(sent)) {
            sent = info;
            context.send(new PropertyMessage(info, PropertyMessage.PropertySource.SESSION));
        }
    }

    @Override
    public String[] getRequirements() {
        return new String[]{"rest"};
    }

    @Override
    public void setContext(PluginContext context) {
        this.context = context;
    }

    @Override
    public void onService() {
        sendChanges();
    }

    @Override
    public void onActivate() {
        sendChanges();
    }

    @Override
    public void onPassivate() {
    }
}
