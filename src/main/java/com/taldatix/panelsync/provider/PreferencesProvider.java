package com.taldatix.panelsync.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.taldatix.panelsync.state.AuthenticatedState;
import com.taldatix.panelsync.state.InactiveState;
import com.taldatix.panelsync.state.LockedState;
import com.taldatix.panelsync.state.SuspendedState;
import com.taldatix.panelsync.work.BackgroundWorker;
import com.taldatix.panelsync.work.PanelWorker;
import com.taldatix.panelsync.work.WorkExecutionStrategy;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.quanodor.appkit.AppKitDelegateQueue;
import org.quanodor.appkit.AppKitException;
import org.quanodor.appkit.AppKitRuntime;
import org.quanodor.appkit.AppKitState;
import org.quanodor.appkit.provider.ProviderContext;
import org.quanodor.appkit.provider.RuntimeProvider;

/**
 * The runtime provider: it keeps the configuration, the last state and the account values in
 * private preferences, runs the runtime on the main thread and hands out background work handles.
 */
public class PreferencesProvider extends RuntimeProvider implements SyncSettings, AppKitRuntime.RuntimeCallback {

    private static final String FILE = "PanelSyncPreferenceFile";
    private static final String HEADERS = "headers";
    private static final String CUSTOM_PROPERTIES = "customProperties";
    private static final String STATE = "state";
    private static final String STATE_UNTIL = "stateUntil";
    private static final Gson gson = new Gson();

    private SharedPreferences preferences;
    private MainQueue delegateQueue;

    @Override
    public void init(ProviderContext context) {
        super.init(context);
        preferences = getContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
        delegateQueue = new MainQueue();
    }

    @Override
    public AppKitDelegateQueue getDelegateQueue() {
        return delegateQueue;
    }

    /**
     * The licence's settings with the server's on top, so the server decides where both set a key.
     */
    @Override
    public Map<String, String> getConfiguration() {
        Map<String, String> configuration = readMap(CUSTOM_PROPERTIES);
        configuration.putAll(readMap(HEADERS));
        return configuration;
    }

    public boolean hasUserConfiguration() {
        return preferences.contains(HEADERS);
    }

    public boolean hasRuntimeConfiguration() {
        return preferences.contains(CUSTOM_PROPERTIES);
    }

    @Override
    public void setHeaders(Map<String, String> headers) {
        put(HEADERS, headers == null ? null : gson.toJson(headers));
    }

    @Override
    public void setCustomProperties(Map<String, String> properties) {
        put(CUSTOM_PROPERTIES, gson.toJson(properties));
    }

    private Map<String, String> readMap(String key) {
        String json = preferences.getString(key, null);
        return json == null ? new LinkedHashMap<>()
                : gson.fromJson(json, new TypeToken<LinkedHashMap<String, String>>() { }.getType());
    }

    /**
     * The state stored at the last change; Locked on first start. The runtime tells providers of
     * no change, so this one listens as a runtime callback once the runtime is built. A capture
     * does not outlive its process, so an Active state comes back as Inactive.
     */
    @Override
    public AppKitState getState() {
        delegateQueue.post(() -> AppKitRuntime.getRuntime(getContext()).registerRuntimeCallback(this));
        switch (preferences.getString(STATE, "")) {
            case "Ready":
                return new AuthenticatedState();
            case "Inactive":
            case "Active":
                return new InactiveState();
            case "Suspended":
                return new SuspendedState(preferences.getLong(STATE_UNTIL, 0));
            default:
                return new LockedState();
        }
    }

    @Override
    public void onStateChange(AppKitRuntime handle, AppKitState from, AppKitState to) {
        SuspendedState suspended = SuspendedState.TYPE.as(to);
        preferences.edit().putString(STATE, to.name())
                .putLong(STATE_UNTIL, suspended == null ? 0 : suspended.until()).apply();
    }

    @Override
    public void onConfiguration(AppKitRuntime handle, Map<String, String> configuration) {
        // Kept through setHeaders and setCustomProperties.
    }

    @Override
    public void onError(AppKitRuntime handle, AppKitException error) {
        // Not stored.
    }

    public BackgroundWorker createWorkHandler() {
        return new PanelWorker((PowerManager) getContext().getSystemService(Context.POWER_SERVICE),
                WorkExecutionStrategy.WAKE_LOCK);
    }

    // Account

    @Override
    public String getSiteUrl() {
        return preferences.getString("siteUrl", null);
    }

    @Override
    public void setSiteUrl(String siteUrl) {
        put("siteUrl", siteUrl);
    }

    @Override
    public String getEmail() {
        return preferences.getString("email", null);
    }

    @Override
    public void setEmail(String email) {
        put("email", email);
    }

    @Override
    public String getPendingEmail() {
        return preferences.getString("pendingEmail", null);
    }

    @Override
    public void setPendingEmail(String email) {
        put("pendingEmail", email);
    }

    @Override
    public String getUserToken() {
        return preferences.getString("userToken", null);
    }

    @Override
    public void setUserToken(String token) {
        put("userToken", token);
    }

    @Override
    public String getAccessToken() {
        return preferences.getString("accessToken", null);
    }

    @Override
    public void setAccessToken(String token) {
        put("accessToken", token);
    }

    @Override
    public String getPublicToken() {
        return preferences.getString("publicToken", null);
    }

    @Override
    public void setPublicToken(String token) {
        put("publicToken", token);
    }

    @Override
    public String getUuid() {
        return preferences.getString("uuid", null);
    }

    @Override
    public void setUuid(String uuid) {
        put("uuid", uuid);
    }

    @Override
    public Date getActivationTime() {
        return getDate("activationTime");
    }

    @Override
    public void setActivationTime(Date date) {
        put("activationTime", date);
    }

    @Override
    @Deprecated
    public String getLegacyToken() {
        return preferences.getString("legacyToken", null);
    }

    @Override
    @Deprecated
    public void setLegacyToken(String token) {
        put("legacyToken", token);
    }

    @Override
    public Boolean getUserInfoComplete() {
        return preferences.contains("userInfoComplete") ? preferences.getBoolean("userInfoComplete", false) : null;
    }

    @Override
    public void setUserInfoComplete(Boolean complete) {
        put("userInfoComplete", complete);
    }

    @Override
    public Boolean getTrackingEnabled() {
        return preferences.contains("userAttributeTracking") ? preferences.getBoolean("userAttributeTracking", false) : null;
    }

    @Override
    public void setTrackingEnabled(Boolean trackingEnabled) {
        put("userAttributeTracking", trackingEnabled);
    }

    @Override
    public Float getUserAttributeCompletion() {
        return preferences.contains("userAttributeCompletion") ? preferences.getFloat("userAttributeCompletion", 0) : null;
    }

    @Override
    public void setUserAttributeCompletion(float completion) {
        put("userAttributeCompletion", completion);
    }

    // Score

    @Override
    public float getPendingScore() {
        return preferences.getFloat("pendingScore", 0);
    }

    @Override
    public void setPendingScore(float score) {
        put("pendingScore", score);
    }

    @Override
    public float getWrittenScore() {
        return preferences.getFloat("writtenScore", 0);
    }

    @Override
    public void setWrittenScore(float score) {
        put("writtenScore", score);
    }

    @Override
    public Date getScoreTimestamp() {
        return getDate("scoreTimestamp");
    }

    @Override
    public void setScoreTimestamp(Date date) {
        put("scoreTimestamp", date);
    }

    @Override
    public int getScore() {
        return preferences.getInt("score", 0);
    }

    @Override
    public void setScore(int score) {
        put("score", score);
    }

    @Override
    public float getRank() {
        return preferences.getFloat("rank", 0);
    }

    @Override
    public void setRank(float rank) {
        put("rank", rank);
    }

    @Override
    public Set<String> getMotdKeys() {
        // A copy: the set that preferences hand out must not be changed.
        return new HashSet<>(preferences.getStringSet("motdKeys", new HashSet<>()));
    }

    @Override
    public void addMotdKey(String key) {
        Set<String> keys = getMotdKeys();
        keys.add(key);
        preferences.edit().putStringSet("motdKeys", keys).apply();
    }

    @Override
    public void removeMotdKey(String key) {
        Set<String> keys = getMotdKeys();
        keys.remove(key);
        preferences.edit().putStringSet("motdKeys", keys).apply();
    }

    @Override
    public void setSuspendedUntil(Long until) {
        put("suspendedUntil", until);
    }

    private Date getDate(String key) {
        return preferences.contains(key) ? new Date(preferences.getLong(key, 0)) : null;
    }

    /**
     * Stores one value under its key; null removes the key.
     */
    private void put(String key, Object value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Date) {
            editor.putLong(key, ((Date) value).getTime());
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putBoolean(key, (Boolean) value);
        }
        editor.apply();
    }

    /**
     * The runtime's queue on the main thread, where the screens get their callbacks. While
     * suspended it holds what is posted and runs it, in order, on resume.
     */
    private static final class MainQueue implements AppKitDelegateQueue {

        private final Handler handler = new Handler(Looper.getMainLooper());
        private final List<Runnable> held = new ArrayList<>();
        private boolean suspended;

        @Override
        public Handler getHandler() {
            return handler;
        }

        @Override
        public boolean isCurrentThread() {
            return Looper.myLooper() == Looper.getMainLooper();
        }

        @Override
        public synchronized boolean isSuspended() {
            return suspended;
        }

        @Override
        public synchronized void post(Runnable runnable) {
            if (suspended) {
                held.add(runnable);
            } else {
                handler.post(runnable);
            }
        }

        @Override
        public void postDelayed(Runnable runnable, long delayMillis) {
            handler.postDelayed(() -> post(runnable), delayMillis);
        }

        @Override
        public synchronized void setSuspended(boolean suspended) {
            this.suspended = suspended;
            if (!suspended) {
                for (Runnable runnable : held) {
                    handler.post(runnable);
                }
                held.clear();
            }
        }
    }
}
