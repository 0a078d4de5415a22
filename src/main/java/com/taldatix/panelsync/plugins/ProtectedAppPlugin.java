package com.taldatix.panelsync.plugins;

import android.content.ComponentName;
import android.content.Intent;

import com.taldatix.panelsync.Feature;

import org.quanodor.appkit.provider.RuntimeProvider;

/**
 * Devices whose maker stops background apps unless the user lists them as protected offer a
 * settings screen for it. Where that screen exists, the feature is made available and the user is
 * asked to protect the app; the UI asks once.
 */
public final class ProtectedAppPlugin extends FeaturePlugin {

    static final Intent PROTECTED_APPS = new Intent().setComponent(new ComponentName(
            "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));

    @Override
    protected Feature getFeature() {
        return Feature.PROTECTED_APP;
    }

    @Override
    protected boolean isFeatureAvailable() {
        // Whether the user protected the app cannot be read back.
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (context.getProvider(RuntimeProvider.class).getContext().getPackageManager()
                .resolveActivity(PROTECTED_APPS, 0) != null) {
            // Published once the runtime is created: setAvailable services the plugins it satisfies
            // at once, and on the queue's thread the plugins after this one have had no onCreate yet.
            context.getDelegateQueue().post(() -> context.setAvailable(getFeature().token()));
        }
    }
}
