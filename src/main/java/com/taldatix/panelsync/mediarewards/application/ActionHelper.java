package com.taldatix.panelsync.mediarewards.application;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.taldatix.panelsync.Action;
import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.mediarewards.activity.ActionActivity;

import java.util.ArrayList;

import org.quanodor.appkit.AppKitRuntime;

/**
 * Builds the intents of the intro, action and message-of-the-day screens, and keeps how often and
 * when each action was asked for, so that the runtime's background requests are shown only once
 * per backoff time.
 */
public final class ActionHelper {

    private ActionHelper() {
    }

    /**
     * The intro after signing in: a welcome page, a page for each part that the configuration uses
     * (its key is also the action that the page asks for), and a closing page that makes the
     * runtime ready and opens the overview.
     */
    public static Intent getIntroActionIntent(Context context, MRConfiguration configuration) {
        WhiteLabel whiteLabel = configuration.getWhiteLabel();
        ArrayList<String> keys = new ArrayList<>();
        keys.add("welcome");
        if (configuration.isUserInfoFeatureEnabled()) keys.add("user_info");
        if (configuration.isMonitorFeatureEnabled()) keys.add("record");
        if (configuration.isLocationEnabled()) keys.add("location");
        if (configuration.isAppActivityIntroEnabled()) keys.add("app_activity");
        keys.add("done");

        ArrayList<String> titles = new ArrayList<>();
        ArrayList<String> texts = new ArrayList<>();
        for (String key : keys) {
            titles.add(whiteLabel.getIntroTitle(key));
            texts.add(whiteLabel.getIntroText(key));
        }
        return new Intent(context, ActionActivity.class)
                .putStringArrayListExtra(ActionActivity.EXTRA_KEYS, keys)
                .putStringArrayListExtra(ActionActivity.EXTRA_TITLES, titles)
                .putStringArrayListExtra(ActionActivity.EXTRA_TEXTS, texts)
                .putExtra(ActionActivity.EXTRA_INTRO, true);
    }

    /**
     * One page asking for the action; an exclusive one (asked for before) offers no "not now".
     */
    public static Intent getActionIntent(Context context, Action action, WhiteLabel whiteLabel, boolean exclusive) {
        return page(context, action.key(), whiteLabel.getActionTitle(action), whiteLabel.getActionText(action))
                .putExtra(ActionActivity.EXTRA_EXCLUSIVE, exclusive);
    }

    public static Intent getMessageIntent(Context context, String title, String message) {
        return page(context, null, title, message);
    }

    private static Intent page(Context context, String key, String title, String text) {
        ArrayList<String> keys = new ArrayList<>();
        keys.add(key);
        ArrayList<String> titles = new ArrayList<>();
        titles.add(title);
        ArrayList<String> texts = new ArrayList<>();
        texts.add(text);
        return new Intent(context, ActionActivity.class)
                .putStringArrayListExtra(ActionActivity.EXTRA_KEYS, keys)
                .putStringArrayListExtra(ActionActivity.EXTRA_TITLES, titles)
                .putStringArrayListExtra(ActionActivity.EXTRA_TEXTS, texts);
    }

    /**
     * How often the action's screen was shown.
     */
    public static int getActionRequestCount(Context context, Action action) {
        return MediaRewardsApplication.getPreferences().getInt("action." + action.key() + ".count", 0);
    }

    /**
     * Counts a showing of the action's screen (ActionActivity).
     */
    public static void countAction(String key) {
        SharedPreferences preferences = MediaRewardsApplication.getPreferences();
        preferences.edit().putInt("action." + key + ".count", preferences.getInt("action." + key + ".count", 0) + 1).apply();
    }

    /**
     * Whether to show the action now: always when the user asked, otherwise once the configured
     * backoff time has passed since it was last requested.
     */
    public static boolean requestAction(Context context, Action action, boolean requestedByUser) {
        SharedPreferences preferences = MediaRewardsApplication.getPreferences();
        long now = System.currentTimeMillis();
        long backoff = Configuration.of(AppKitRuntime.getRuntime(context).getConfiguration()).getPermissionBackoffTime();
        if (!requestedByUser && now - preferences.getLong("action." + action.key() + ".time", 0) < backoff) {
            return false;
        }
        preferences.edit().putLong("action." + action.key() + ".time", now).apply();
        return true;
    }

    /**
     * The app's page in the store app, or on the store's web site where no store app is installed.
     */
    public static void openAppStore(Context context) {
        String appPackageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
