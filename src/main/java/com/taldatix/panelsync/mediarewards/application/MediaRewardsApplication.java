package com.taldatix.panelsync.mediarewards.application;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.os.Build;

import com.taldatix.panelsync.PanelSyncApp;
import com.taldatix.panelsync.mediarewards.R;

import java.util.Collections;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import org.quanodor.appkit.AppKit;

/**
 * The app. It tells the runtime the app version before the runtime is built, and sets up what
 * every screen needs: the fonts and the notification channel that no screen creates.
 */
public class MediaRewardsApplication extends PanelSyncApp {

    public static MediaRewardsApplication getInstance() {
        return (MediaRewardsApplication) getContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Plugins read "version" from the environment (monitor reports, diagnostics).
        AppKit.setEnvironment(Collections.singletonMap("version", getVersionName()));

        // The screens wrap their context with ViewPump; text without a font of its own gets the
        // regular font.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder()
                        .setDefaultFontPath(getString(R.string.fontRegular))
                        .setFontAttrId(io.github.inflationx.calligraphy3.R.attr.fontPath)
                        .build()))
                .build());

        // Messages of the day and the multiplier summary are posted to the default channel, which
        // an app targeting Android 8 or later has to create itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    NotificationChannel.DEFAULT_CHANNEL_ID, getString(R.string.notification_channel_miscellaneous),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    private String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed.
            throw new IllegalStateException(e);
        }
    }
}
