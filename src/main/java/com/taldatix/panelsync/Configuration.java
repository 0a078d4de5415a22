/*
 * Reads typed settings from a string-to-string map given at construction: each getter looks up one
 * or more keys, parses the text into an int, long, float, boolean, list or map, and falls back to
 * a built-in default when a key is absent. Many defaults depend on other settings, so getters call
 * one another; for example, the app-activity timeout depends on the internal, inclusion and
 * exclusion app lists. The three package lists, and an explicitly set audio-focus list, are
 * computed once and kept in fields. The time-window getters turn an hour setting into the next
 * matching instant, and two predicates compare those instants to decide whether a moment lies
 * inside prime time or the sleep window.
 */
package com.taldatix.panelsync;

import android.os.Build;
import android.text.format.DateUtils;

import androidx.annotation.Nullable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.quanodor.appkit.AppKitException;

/**
 * Holds no state besides the wrapped map and the lazily filled array caches. The caches are filled
 * without locking, so two threads calling a list getter at once may each compute it, though both
 * store equal contents.
 */
public class Configuration {

    /**
     * Default for internal_app.list, a single package name. It is also the first entry of the
     * default inclusion list, so getInclusionAppList drops it whenever the internal-app feature is
     * on.
     */
    private static final String DEFAULT_INTERNAL_APPS = "com.google.android.youtube";
    /**
     * Default for inclusion_app.list, comma-separated with no spaces. Values are split on commas
     * as they stand, so any spaces in a configured value stay part of the package names.
     */
    private static final String DEFAULT_INCLUSION_APPS = "com.google.android.youtube,com.android.chrome,com.sec.android.app.sbrowser";
    /**
     * Default for exclusion_app.list; any duplicates would collapse, because getExclusionAppList
     * passes the split entries through a set.
     */
    private static final String DEFAULT_EXCLUSION_APPS = "com.whatsapp,com.skype.raider,com.snapchat.android,com.instagram.android,com.google.android.GoogleCamera,com.google.android.deskclock,com.oneplus.camera,com.oneplus.deskclock,com.sec.android.app.camera,com.sec.android.app.clockpackage";

    /**
     * Backing map, kept by reference rather than copied, so later changes to the caller's map show
     * through every getter except the cached lists.
     */
    private final Map<String, String> configuration;
    /**
     * Filled on first call by its getter; null means not yet computed. The audio-focus cache is
     * only filled when audio_focus_app.list is set explicitly.
     */
    private String[] audioFocusAppList;
    /**
     * The exclusion, inclusion and internal caches are filled once and then returned as the same
     * array on every call, so a caller writing into the array changes what later callers see.
     */
    private String[] exclusionAppList;
    private String[] inclusionAppList;
    private String[] internalAppList;

    /**
     * A null map is replaced by an immutable empty map, so every getter then yields its default
     * with no null checks.
     */
    public Configuration(Map<String, String> configuration) {
        if (configuration != null) {
            this.configuration = configuration;
        } else {
            this.configuration = Collections.emptyMap();
        }
    }

    /**
     * Shared fallback for the property, report and upload charging-only day counts, default 1. A
     * non-numeric value is rethrown wrapped in AppKitException, as in the other wrapped int and
     * long getters.
     */
    private int getDaysChargingOnly() {
        try {
            return Integer.parseInt(getProperty("days_charging_only", "1"));
        } catch (NumberFormatException e) {
            throw new AppKitException(e);
        }
    }

    /**
     * Shared fallback for the property, report and upload wifi-only day counts, default 1.
     */
    private int getDaysWifiOnly() {
        try {
            return Integer.parseInt(getProperty("days_wifi_only", "1"));
        } catch (NumberFormatException e) {
            throw new AppKitException(e);
        }
    }

    /**
     * Prefix word for the download key family read by getDownloadConfiguration.
     */
    private String getDownloadTag() {
        return getProperty("download_tag", "download");
    }

    /**
     * Hour of day at which prime time ends, read by getPrimeTimeEnd. The range is not checked
     * here; the lenient Calendar from getInstance rolls a value such as 24 over into the next day.
     */
    private int getPrimeEndHour() {
        try {
            return Integer.parseInt(getProperty("window_prime_time_end_hour", "22"));
        } catch (NumberFormatException e) {
            throw new AppKitException(e);
        }
    }

    /**
     * Hour at which prime time starts, 18 by default, so with the default end of 22 the window
     * spans four hours.
     */
    private int getPrimeStartHour() {
        try {
            return Integer.parseInt(getProperty("window_prime_time_start_hour", "18"));
        } catch (NumberFormatException e) {
            throw new AppKitException(e);
        }
    }

    /**
     * One-argument lookup: an absent key reads as the empty string, which callers such as
     * getMOTDKeys and getPrizeDrawDate treat as unset.
     */
    private String getProperty(String name) {
        return getProperty(name, "");
    }

    /**
     * Hour the sleep window begins; the default 0 is midnight.
     */
    private int getSleepHour() {
        try {
            return Integer.parseInt(getProperty("window_sleep_hour", "0"));
        } catch (NumberFormatException e) {
            throw new AppKitException(e);
        }
    }

    /**
     * Prefix word for the upload key family read by getUploadConfiguration.
     */
    private String getUploadTag() {
        return getProperty("upload_tag", "upload");
    }

    /**
     * Hour the sleep window ends, default 6.
     */
    private int getWakeHour() {
        try {
            return Integer.parseInt(getProperty("window_wake_hour", "6"));
        } catch (NumberFormatException e) {
            throw new AppKitException(e);
        }
    }

    /**
     * Master switch checked first by isPrimeTime; it also picks the non-prime default in
     * getBatteryOfflineLevel.
     */
    private boolean isPrimeTimeEnabled() {
        return Boolean.parseBoolean(getProperty("prime_time", "true"));
    }

    /**
     * Static factory equivalent to the constructor, including its null handling.
     */
    public static Configuration of(Map<String, String> configuration) {
        return new Configuration(configuration);
    }

    /**
     * As in every boolean getter here, parseBoolean returns true only for the text true in any
     * letter case; any other value, a typo included, reads as false rather than failing.
     */
    public boolean archiveMatchFileIfNoDatabase() {
        return Boolean.parseBoolean(getProperty("match_archive_if_no_database", "false"));
    }

    /**
     * Milliseconds; the default of 15 minutes is 900000.
     */
    public long getActiveDuration() {
        try {
            return Long.parseLong(getProperty("active_duration", String.valueOf(TimeUnit.MINUTES.toMillis(15))));
        } catch (NumberFormatException e) {
            throw new AppKitException(e);
        }
    }

    /**
     * The default is 5000 when the internal-app feature is on with a non-empty internal list, or
     * when app fingerprinting is on with either package list non-empty; otherwise it is 0. The
     * default is worked out even when the key is present, and non-numeric text throws
     * NumberFormatException unwrapped. With an empty map the first condition already holds, giving
     * 5000.
     */
    public int getAppActivityTimeout() {
        return Integer.parseInt(getProperty("app_activity.timeout", (isInternalAppFeatureEnabled() && getInternalAppList().length > 0) || (isFingerprintAppEnabled() && (getInclusionAppList().length > 0 || getExclusionAppList().length > 0)) ? "5000" : "0"));
    }

    public String getAppTrackExclusionFilter() {
        return getProperty("app_track.exclude", "$^");
    }

    public String getAppTrackInclusionFilter() {
        return getProperty("app_track.include", "$^");
    }

    /**
     * Empty when unset, through the one-argument getProperty.
     */
    public String getAppVersion() {
        return getProperty("app_version");
    }

    /**
     * When audio_focus_app.list is set, its comma-separated entries are cached as given,
     * duplicates kept. Otherwise the result is the union of the inclusion list and, with the
     * internal-app feature on, the internal list. That union is built in a set and returned
     * without being cached, so it is rebuilt on every call. With an empty map it holds three
     * packages: the internal entry plus the two remaining inclusion entries.
     */
    public String[] getAudioFocusAppList() {
        if (audioFocusAppList == null) {
            String audioFocusAppList = getProperty("audio_focus_app.list");
            if (audioFocusAppList.isEmpty()) {
                Set<String> value = new HashSet<>();
                if (isInternalAppFeatureEnabled()) {
                    value.addAll(Arrays.asList(getInternalAppList()));
                }
                value.addAll(Arrays.asList(getInclusionAppList()));
                return value.toArray(new String[value.size()]);
            }
            this.audioFocusAppList = audioFocusAppList.split(",");
        }
        return audioFocusAppList;
    }

    /**
     * By default the prime-time rate is 0.065 and the rate outside it is 0.045. The caller picks
     * the branch by passing whether it is prime time, for example from isPrimeTime.
     */
    public float getBatteryDowngradeRate(boolean primeTime) {
        if (primeTime) {
            try {
                return Float.parseFloat(getProperty("battery_downgrade_rate.prime_time", "0.065"));
            } catch (NumberFormatException e) {
                throw new AppKitException(e);
            }
        } else {
            try {
                return Float.parseFloat(getProperty("battery_downgrade_rate", "0.045"));
            } catch (NumberFormatException e) {
                throw new AppKitException(e);
            }
        }
    }

    /**
     * Outside prime time the default is 0.30 when prime time is enabled at all, and 0.10 when it
     * is not. So a configuration with the window disabled gets the same 0.10 default as the
     * prime-time branch.
     */
    public float getBatteryOfflineLevel(boolean primeTime) {
        if (primeTime) {
            try {
                return Float.parseFloat(getProperty("battery_offline_level.prime_time", "0.10"));
            } catch (NumberFormatException e) {
                throw new AppKitException(e);
            }
        } else {
            try {
                return Float.parseFloat(getProperty("battery_offline_level", isPrimeTimeEnabled() ? "0.30" : "0.10"));
            } catch (NumberFormatException e) {
                throw new AppKitException(e);
            }
        }
    }

    /**
     * Defaults are 0.04 in prime time and 0.025 outside it; each branch reads only its own key.
     */
    public float getBatteryUpgradeRate(boolean primeTime) {
        if (primeTime) {
            try {
                return Float.parseFloat(getProperty("battery_upgrade_rate.prime_time", "0.04"));
            } catch (NumberFormatException e) {
                throw new AppKitException(e);
            }
        } else {
            try {
                return Float.parseFloat(getProperty("battery_upgrade_rate", "0.025"));
            } catch (NumberFormatException e) {
                throw new AppKitException(e);
            }
        }
    }

    /**
     * Default 0 days.
     */
    public int getCleanupDays() {
        try {
            return Integer.parseInt(getProperty("cleanup_days", "0"));
        } catch (NumberFormatException e) {
            throw new AppKitException(e);
        }
    }

    /**
     * Returns the backing map itself, not a copy: the caller's map, or an immutable empty map when
     * the constructor got null.
     */
    public Map<String, String> getConfiguration() {
        return configuration;
    }

    /**
     * The default of 12 hours, 43200000 ms, fits in an int; a configured value above
     * Integer.MAX_VALUE throws NumberFormatException unwrapped.
     */
    public int getConfigurationTimeout() {
        return Integer.parseInt(getProperty("configuration.timeout", String.valueOf(TimeUnit.HOURS.toMillis(12))));
    }

    /**
     * The default mode is live; isHoldToMatchEnabled checks for the exact text progressive.
     */
    public String getDemoMode() {
        return getProperty("demo.mode", "live");
    }

    /**
     * Collects entries whose key starts with the download tag plus a dot, keyed by the rest of the
     * key. Keys under android.<tag>. are read in a second pass, so they overwrite a plain entry
     * with the same suffix. Empty suffixes and empty values are skipped. Example with the default
     * tag: download.logs=/a and android.download.logs=/b give {logs=/b}.
     */
    public Map<String, String> getDownloadConfiguration() {
        String tagPrefix = String.format("%s.", getDownloadTag());
        String androidTagPrefix = String.format("android.%s.", getDownloadTag());
        Map<String, String> downloadConfiguration = new HashMap<>();
        for (Map.Entry<String, String> downloadEntry : this.configuration.entrySet()) {
            // An android-prefixed key never matches here, because startsWith compares from the
            // first character.
            if (downloadEntry.getKey().startsWith(tagPrefix)) {
                String value = downloadEntry.getKey().substring(tagPrefix.length());
                if (value.isEmpty()) continue;
                String path = downloadEntry.getValue();
                if (path.isEmpty()) continue;
                downloadConfiguration.put(value, path);
            }
        }
        // A separate second pass makes the android-prefixed entries win whatever order the map
        // iterates in.
        for (Map.Entry<String, String> downloadEntry : this.configuration.entrySet()) {
            if (downloadEntry.getKey().startsWith(androidTagPrefix)) {
                String value = downloadEntry.getKey().substring(androidTagPrefix.length());
                if (value.isEmpty()) continue;
                String path = downloadEntry.getValue();
                if (path.isEmpty()) continue;
                downloadConfiguration.put(value, path);
            }
        }
        return downloadConfiguration;
    }

    /**
     * Default 7 days.
     */
    public int getDownloadDays() {
        try {
            return Integer.parseInt(getProperty("download_days", "7"));
        } catch (NumberFormatException e) {
            throw new AppKitException(e);
        }
    }

    /**
     * Entries pass through a set, so duplicates collapse and the array order is unspecified. An
     * empty configured value still yields one empty-string entry, since splitting an empty string
     * returns a single element.
     */
    public String[] getExclusionAppList() {
        if (exclusionAppList == null) {
            Set<String> exclusionAppList = new HashSet<>(Arrays.asList(getProperty("exclusion_app.list", DEFAULT_EXCLUSION_APPS).split(",")));
            this.exclusionAppList = exclusionAppList.toArray(new String[exclusionAppList.size()]);
        }
        return exclusionAppList;
    }

    /**
     * Appends /faq to the mediarewards_url base by plain concatenation, so a base ending in a
     * slash gives two slashes.
     */
    public String getFAQUrl() {
        return String.format("%s%s", getProperty("mediarewards_url", "https://portal.example"), "/faq");
    }

    /**
     * base.image wins, then image_base, then the empty string; the inner lookup runs even when
     * base.image is set.
     */
    public String getImageBase() {
        return getProperty("base.image", getProperty("image_base", ""));
    }

    /**
     * Builds a set from inclusion_app.list or the default. When the internal-app feature is on, it
     * then removes every internal package, so no app sits in both lists. The result is cached;
     * with an empty map it holds the two default entries left after the internal one is removed.
     */
    public String[] getInclusionAppList() {
        if (inclusionAppList == null) {
            Set<String> inclusionAppList = new HashSet<>(Arrays.asList(getProperty("inclusion_app.list", DEFAULT_INCLUSION_APPS).split(",")));
            if (isInternalAppFeatureEnabled()) {
                inclusionAppList.removeAll(Arrays.asList(getInternalAppList()));
            }
            this.inclusionAppList = inclusionAppList.toArray(new String[inclusionAppList.size()]);
        }
        return inclusionAppList;
    }

    /**
     * Split as given, so order and duplicates are kept; cached on first call.
     */
    public String[] getInternalAppList() {
        if (internalAppList == null) {
            this.internalAppList = getProperty("internal_app.list", DEFAULT_INTERNAL_APPS).split(",");
        }
        return internalAppList;
    }

    /**
     * Parsed with Integer.parseInt though returned as a long, so values beyond the int range
     * throw. The default of 5 days is 432000000 ms.
     */
    public long getInviteMultiplierTime() {
        return Integer.parseInt(getProperty("invite.multiplier_time", String.valueOf(TimeUnit.DAYS.toMillis(5))));
    }

    /**
     * The default is 4 hours, 14400000 ms, when debug logging is on, and 0 otherwise.
     */
    public int getLogTimeout() {
        return Integer.parseInt(getProperty("log.timeout", isLogDebugEnabled() ? String.valueOf(TimeUnit.HOURS.toMillis(4)) : "0"));
    }

    /**
     * Reads motd.<motd>.body, with ids taken from getMOTDKeys; empty when unset.
     */
    public String getMOTDBody(String motd) {
        return getProperty(String.format("motd.%s.body", motd));
    }

    /**
     * Comma-separated ids. When set, the result is a mutable copy; when unset, it is an immutable
     * empty list, so callers must not add to that case.
     */
    public List<String> getMOTDKeys() {
        String motdString = getProperty("motd.keys");
        if (motdString.isEmpty()) return Collections.emptyList();
        return new ArrayList<>(Arrays.asList(motdString.split(",")));
    }

    /**
     * Title counterpart of getMOTDBody, read from motd.<motd>.title.
     */
    public String getMOTDTitle(String motd) {
        return getProperty(String.format("motd.%s.title", motd));
    }

    /**
     * Default 50. This and the next several getters parse without wrapping, so bad text throws
     * NumberFormatException.
     */
    public int getMatchBatteryFileLimit() {
        return Integer.parseInt(getProperty("match_battery_file_limit", "50"));
    }

    public int getMatchBatteryFileThreshold() {
        return Integer.parseInt(getProperty("match_battery_file_threshold", "10"));
    }

    /**
     * Default 1.0.
     */
    public float getMatchBatteryThreshold() {
        return Float.parseFloat(getProperty("match_battery_threshold", "1.0"));
    }

    public long getMonitorDurationThreshold() {
        try {
            return Long.parseLong(getProperty("monitor_duration_threshold", "0"));
        } catch (NumberFormatException e) {
            throw new AppKitException(e);
        }
    }

    /**
     * Default 67.
     */
    public int getMotionConfidenceThreshold() {
        return Integer.parseInt(getProperty("motion.confidence_threshold", "67"));
    }

    /**
     * Default 15 minutes, 900000 ms, turned into text by concatenation with an empty string.
     */
    public long getMotionExpirationTime() {
        return Long.parseLong(getProperty("motion.expiration_time", "" + TimeUnit.MINUTES.toMillis(15)));
    }

    /**
     * Default 5 minutes, 300000 ms.
     */
    public long getMotionUpdateTime() {
        return Long.parseLong(getProperty("motion.update_time", "" + TimeUnit.MINUTES.toMillis(5)));
    }

    /**
     * The key is multiplier. followed by the feature's key(); the default factor is 1.
     */
    public float getMultiplierRate(Feature feature) {
        return Float.parseFloat(getProperty("multiplier." + feature.key(), "1"));
    }

    /**
     * Default 10 minutes, 600000 ms.
     */
    public long getMuteDuration() {
        try {
            return Long.parseLong(getProperty("mute_duration", String.valueOf(TimeUnit.MINUTES.toMillis(10))));
        } catch (NumberFormatException e) {
            throw new AppKitException(e);
        }
    }

    /**
     * Defaults 30 here and 23 in getMuteThreshold, written as integers and parsed as floats.
     */
    public float getMuteRetryThreshold() {
        try {
            return Float.parseFloat(getProperty("mute_retry_threshold", String.valueOf(30)));
        } catch (NumberFormatException e) {
            throw new AppKitException(e);
        }
    }

    public float getMuteThreshold() {
        try {
            return Float.parseFloat(getProperty("mute_threshold", String.valueOf(23)));
        } catch (NumberFormatException e) {
            throw new AppKitException(e);
        }
    }

    /**
     * The default is demo when the demo flag is on and generic otherwise; getProject applies the
     * same rule under its own key.
     */
    public String getPanel() {
        return getProperty("panel", isDemoEnabled() ? "demo" : "generic");
    }

    /**
     * Default one day, 86400000 ms.
     */
    public long getPermissionBackoffTime() {
        return Long.parseLong(getProperty("permission.backoff_time", String.valueOf(TimeUnit.DAYS.toMillis(1))));
    }

    /**
     * Returns the next prime-time end at or after time: the instant's calendar day at the end hour
     * with minutes, seconds and milliseconds zeroed, moved a fixed 24 hours later if that moment
     * has passed. With end hour 22, 21:30 gives 22:00 the same day, 22:10 gives 22:00 the next
     * day, and exactly 22:00 returns itself. Calendar uses the device's default time zone.
     */
    public long getPrimeTimeEnd(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, getPrimeEndHour());
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long deadline = calendar.getTimeInMillis();
        if (time > deadline) {
            deadline += DateUtils.DAY_IN_MILLIS;
        }
        return deadline;
    }

    /**
     * Same rule with the start hour; at 19:00, with the default start of 18, it returns 18:00 the
     * following day.
     */
    public long getPrimeTimeStart(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, getPrimeStartHour());
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long deadline = calendar.getTimeInMillis();
        if (time > deadline) {
            deadline += DateUtils.DAY_IN_MILLIS;
        }
        return deadline;
    }

    /**
     * Appends /privacy to the mediarewards_url base.
     */
    public String getPrivacyPolicyUrl() {
        return String.format("%s%s", getProperty("mediarewards_url", "https://portal.example"), "/privacy");
    }

    /**
     * Reads prize.details_<level>, for example prize.details_2; empty when unset.
     */
    public String getPrizeDetails(int level) {
        return getProperty("prize.details_" + level);
    }

    /**
     * Returns null when prize.draw_date is unset or cannot be parsed. The pattern reads
     * year-month-day in the default time zone. parse(String) may stop before the end of the text,
     * so trailing characters after a valid date are accepted.
     */
    @Nullable
    public Date getPrizeDrawDate() {
        String drawDate = getProperty("prize.draw_date");
        if (drawDate.isEmpty()) {
            return null;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            return dateFormat.parse(drawDate);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Null when unset; otherwise one float per comma-separated entry, in the given order. A
     * non-numeric entry throws NumberFormatException, which also escapes through isRewardsEnabled
     * when it builds its default.
     */
    @Nullable
    public float[] getPrizeLevels() {
        String prizeLevels = getProperty("prize.levels");
        if (prizeLevels.isEmpty()) {
            return null;
        }
        String[] split = prizeLevels.split(",");
        float[] levels = new float[split.length];
        for (int i = 0; i < split.length; i++) {
            levels[i] = Float.parseFloat(split[i]);
        }
        return levels;
    }

    /**
     * Reads prize.value_<level>.
     */
    public String getPrizeValue(int level) {
        return getProperty("prize.value_" + level);
    }

    /**
     * Looks up profile.<lower-cased profile>.<name>, then the shared profile.<name>, then
     * defaultValue; an empty string at either key counts as unset. For example, profile Night with
     * name gain reads profile.night.gain first. Locale.ROOT keeps the lower-casing independent of
     * the device language.
     */
    public String getProfileConfiguration(String profile, String name, String defaultValue) {
        String value = getProperty(String.format("profile.%s.%s", profile.toLowerCase(Locale.ROOT), name));
        if (value.isEmpty()) {
            value = getProperty(String.format("profile.%s", name));
            if (!value.isEmpty()) {
                defaultValue = value;
            }
        } else {
            defaultValue = value;
        }
        return defaultValue;
    }

    /**
     * A per-profile key list overrides the shared profile.keys list. The Arrays.asList result is
     * fixed-size and the empty result is immutable, so callers cannot add or remove entries.
     */
    public List<String> getProfileConfigurationKeys(String profile) {
        String keys = getProperty(String.format("profile.%s.keys", profile.toLowerCase(Locale.ROOT)));
        if (keys.isEmpty()) {
            keys = getProperty("profile.keys");
        }
        if (!keys.isEmpty()) {
            return Arrays.asList(keys.split(","));
        }
        return Collections.emptyList();
    }

    public String getProject() {
        return getProperty("project", isDemoEnabled() ? "demo" : "generic");
    }

    /**
     * property_days_charging_only falls back to days_charging_only, then to 1. The fallback is
     * parsed first, so a malformed days_charging_only throws even when the specific key is valid.
     */
    public int getPropertyDaysChargingOnly() {
        try {
            return Integer.parseInt(getProperty("property_days_charging_only", String.valueOf(getDaysChargingOnly())));
        } catch (NumberFormatException e) {
            throw new AppKitException(e);
        }
    }

    /**
     * Same two-level fallback for the wifi-only day count.
     */
    public int getPropertyDaysWifiOnly() {
        try {
            return Integer.parseInt(getProperty("property_days_wifi_only", String.valueOf(getDaysWifiOnly())));
        } catch (NumberFormatException e) {
            throw new AppKitException(e);
        }
    }

    /**
     * Report counterpart of the charging-only fallback chain, with the same eager parsing of the
     * shared value.
     */
    public int getReportDaysChargingOnly() {
        try {
            return Integer.parseInt(getProperty("report_days_charging_only", String.valueOf(getDaysChargingOnly())));
        } catch (NumberFormatException e) {
            throw new AppKitException(e);
        }
    }

    public int getReportDaysWifiOnly() {
        try {
            return Integer.parseInt(getProperty("report_days_wifi_only", String.valueOf(getDaysWifiOnly())));
        } catch (NumberFormatException e) {
            throw new AppKitException(e);
        }
    }

    /**
     * The default is 0 while VoIP compatibility is on, which holds unless voip_compatibility is
     * set to something other than true; otherwise it is 30000 ms.
     */
    public long getRestartDelay() {
        try {
            return Long.parseLong(getProperty("restart_delay", isVoipCompatibilityEnabled() ? "0" : String.valueOf(30000)));
        } catch (NumberFormatException e) {
            throw new AppKitException(e);
        }
    }

    /**
     * Default 5 minutes, 300000 ms.
     */
    public long getRetryDelay() {
        try {
            return Long.parseLong(getProperty("retry_delay", String.valueOf(TimeUnit.MINUTES.toMillis(5))));
        } catch (NumberFormatException e) {
            throw new AppKitException(e);
        }
    }

    /**
     * Reads profile.<lower-cased key>.run_time, falling back to the caller's minutes; a parse
     * failure is not wrapped.
     */
    public int getRunTime(String key, int minutes) {
        return Integer.parseInt(getProperty(String.format("profile.%s.run_time", key.toLowerCase(Locale.ROOT)), String.valueOf(minutes)));
    }

    /**
     * Scoring defaults: active interval 5000 ms, limit 10000, passive interval 300000 ms (5
     * minutes), rate 0.2, read interval and time limit 7200000 ms (2 hours), write interval
     * 3600000 ms (1 hour), write threshold 120000 ms (2 minutes). None of them wrap parse
     * failures.
     */
    public long getScoreActiveInterval() {
        return Long.parseLong(getProperty("score.active_interval", String.valueOf(5000)));
    }

    public int getScoreLimit() {
        return Integer.parseInt(getProperty("score.limit", String.valueOf(10000)));
    }

    public long getScorePassiveInterval() {
        return Long.parseLong(getProperty("score.passive_interval", String.valueOf(300000)));
    }

    public float getScorePerSecond() {
        return Float.parseFloat(getProperty("score.rate", "0.2"));
    }

    public long getScoreReadInterval() {
        return Long.parseLong(getProperty("score.read_interval", String.valueOf(7200000)));
    }

    public long getScoreTimeLimit() {
        return Long.parseLong(getProperty("score.time_limit", String.valueOf(7200000)));
    }

    public long getScoreWriteInterval() {
        return Long.parseLong(getProperty("score.write_interval", String.valueOf(3600000)));
    }

    public long getScoreWriteThreshold() {
        return Long.parseLong(getProperty("score.write_threshold", String.valueOf(120000)));
    }

    /**
     * Empty when unset.
     */
    public String getSiteUrl() {
        return getProperty("site");
    }

    /**
     * Returns the next sleep start at or after time, computed as in getPrimeTimeEnd; with the
     * default hour 0, any time past midnight returns the following midnight.
     */
    public long getSleepTime(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, getSleepHour());
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long deadline = calendar.getTimeInMillis();
        if (time > deadline) {
            deadline += DateUtils.DAY_IN_MILLIS;
        }
        return deadline;
    }

    /**
     * Default 5000 ms.
     */
    public long getStartDelay() {
        try {
            return Long.parseLong(getProperty("start_delay", String.valueOf(5000)));
        } catch (NumberFormatException e) {
            throw new AppKitException(e);
        }
    }

    /**
     * Reads profile.<lower-cased key>.suspend_time, with the caller's minutes as the fallback.
     */
    public int getSuspendTime(String key, int minutes) {
        return Integer.parseInt(getProperty(String.format("profile.%s.suspend_time", key.toLowerCase(Locale.ROOT)), String.valueOf(minutes)));
    }

    /**
     * Appends /terms to the mediarewards_url base.
     */
    public String getTermsUrl() {
        return String.format("%s%s", getProperty("mediarewards_url", "https://portal.example"), "/terms");
    }

    /**
     * Default 4 hours in milliseconds as an int; getTimelineTimeout uses the same default.
     */
    public int getTextTimeout() {
        return Integer.parseInt(getProperty("text.timeout", String.valueOf(TimeUnit.HOURS.toMillis(4))));
    }

    public int getTimelineTimeout() {
        return Integer.parseInt(getProperty("timeline.timeout", String.valueOf(TimeUnit.HOURS.toMillis(4))));
    }

    /**
     * Same two-pass scan as getDownloadConfiguration but with the upload tag, so
     * android.upload.<name> overrides upload.<name>.
     */
    public Map<String, String> getUploadConfiguration() {
        String tagPrefix = String.format("%s.", getUploadTag());
        String androidTagPrefix = String.format("android.%s.", getUploadTag());
        Map<String, String> uploadConfiguration = new HashMap<>();
        for (Map.Entry<String, String> uploadEntry : this.configuration.entrySet()) {
            if (uploadEntry.getKey().startsWith(tagPrefix)) {
                String value = uploadEntry.getKey().substring(tagPrefix.length());
                if (value.isEmpty()) continue;
                String path = uploadEntry.getValue();
                if (path.isEmpty()) continue;
                uploadConfiguration.put(value, path);
            }
        }
        for (Map.Entry<String, String> uploadEntry : this.configuration.entrySet()) {
            if (uploadEntry.getKey().startsWith(androidTagPrefix)) {
                String value = uploadEntry.getKey().substring(androidTagPrefix.length());
                if (value.isEmpty()) continue;
                String path = uploadEntry.getValue();
                if (path.isEmpty()) continue;
                uploadConfiguration.put(value, path);
            }
        }
        return uploadConfiguration;
    }

    /**
     * Default 7 days.
     */
    public int getUploadDays() {
        try {
            return Integer.parseInt(getProperty("upload_days", "7"));
        } catch (NumberFormatException e) {
            throw new AppKitException(e);
        }
    }

    /**
     * Falls back to days_charging_only, which is parsed before the specific key is checked.
     */
    public int getUploadDaysChargingOnly() {
        try {
            return Integer.parseInt(getProperty("upload_days_charging_only", String.valueOf(getDaysChargingOnly())));
        } catch (NumberFormatException e) {
            throw new AppKitException(e);
        }
    }

    /**
     * Wifi-only counterpart, falling back to days_wifi_only.
     */
    public int getUploadDaysWifiOnly() {
        try {
            return Integer.parseInt(getProperty("upload_days_wifi_only", String.valueOf(getDaysWifiOnly())));
        } catch (NumberFormatException e) {
            throw new AppKitException(e);
        }
    }

    /**
     * Returns the next wake-up at or after time; with the default hour 6, 05:00 gives 06:00 the
     * same day and 07:00 gives 06:00 the next day.
     */
    public long getWakeTime(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, getWakeHour());
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long deadline = calendar.getTimeInMillis();
        if (time > deadline) {
            deadline += DateUtils.DAY_IN_MILLIS;
        }
        return deadline;
    }

    /**
     * The ZIP code settings default to the example 1234, the features text N and an empty regular
     * expression; isZIPCodeEnabled reads user_info.zip_code, default false.
     */
    public String getZIPCodeExample() {
        return getProperty("user_info.zip_code.example", "1234");
    }

    public String getZIPCodeFeatures() {
        return getProperty("user_info.zip_code.features", "N");
    }

    public String getZIPCodeRegex() {
        return getProperty("user_info.zip_code.regex", "");
    }

    /**
     * Defaults to true and feeds the defaults of isInternalAppFeatureEnabled and
     * isFingerprintAppEnabled.
     */
    public boolean isAppActivityEnabled() {
        return Boolean.parseBoolean(getProperty("app_activity", "true"));
    }

    public boolean isAppActivityInfoFeatureEnabled() {
        return Boolean.parseBoolean(getProperty("feature.app_activity_info", "false"));
    }

    public boolean isAppActivityInfoFeatureMerged() {
        return Boolean.parseBoolean(getProperty("feature.app_activity_info.merge", "true"));
    }

    public boolean isAppActivityIntroEnabled() {
        return Boolean.parseBoolean(getProperty("intro.app_activity", "false"));
    }

    public boolean isAppIntervalEnabled() {
        return Boolean.parseBoolean(getProperty("app.interval", "false"));
    }

    public boolean isAppTrackEnabled() {
        return Boolean.parseBoolean(getProperty("app_track", "false"));
    }

    public boolean isAppTrackMD5Only() {
        return Boolean.parseBoolean(getProperty("app_track.md5_only", "false"));
    }

    /**
     * Defaults to true only with rewards enabled and demo off; rewards itself defaults on when
     * both a draw date and prize levels are configured.
     */
    public boolean isAppVersionFeatureEnabled() {
        return Boolean.parseBoolean(getProperty("feature.app_version", isRewardsEnabled() && !isDemoEnabled() ? "true" : "false"));
    }

    public boolean isAppVersionFeaturePromptEnabled() {
        return Boolean.parseBoolean(getProperty("feature.app_version.prompt", "true"));
    }

    public boolean isAudioWaveVisible() {
        return Boolean.parseBoolean(getProperty("view.audio_wave", "false"));
    }

    /**
     * Follows the general debug flag unless bluedot.debug is set.
     */
    public boolean isBluedotDebugEnabled() {
        return Boolean.parseBoolean(getProperty("bluedot.debug", String.valueOf(isDebugEnabled())));
    }

    /**
     * The internal and non-internal variants read separate keys, both defaulting to true.
     */
    public boolean isBluetoothAndPlaybackSupported(boolean internal) {
        if (internal) {
            return Boolean.parseBoolean(getProperty("bluetooth_playback_supported.internal", "true"));
        }
        return Boolean.parseBoolean(getProperty("bluetooth_playback_supported", "true"));
    }

    public boolean isBluetoothSupported(boolean internal) {
        if (internal) {
            return Boolean.parseBoolean(getProperty("bluetooth_supported.internal", "true"));
        }
        return Boolean.parseBoolean(getProperty("bluetooth_supported", "true"));
    }

    public boolean isBroadcastFingerprintFileEnabled() {
        return Boolean.parseBoolean(getProperty("broadcast_fingerprint_file", "true"));
    }

    /**
     * With doze awareness on, which is the default, this reads capture_while_suspended.doze,
     * defaulting to true on API 23 and later. Otherwise it reads capture_while_suspended, default
     * false.
     */
    public boolean isCaptureWhileSuspendedEnabled() {
        if (isDozeAware()) {
            return Boolean.parseBoolean(getProperty("capture_while_suspended.doze", Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? "true" : "false"));
        } else {
            return Boolean.parseBoolean(getProperty("capture_while_suspended", "false"));
        }
    }

    public boolean isConfigurationRequired() {
        return Boolean.parseBoolean(getProperty("configuration.required", "true"));
    }

    public boolean isDebugEnabled() {
        return Boolean.parseBoolean(getProperty("debug", "false"));
    }

    public boolean isDemoBackgroundSupported() {
        return Boolean.parseBoolean(getProperty("demo.background", "false"));
    }

    /**
     * Sets the defaults of panel, project, manual start and stop, internal-app merging, the
     * app-version feature and the geofence getters.
     */
    public boolean isDemoEnabled() {
        return Boolean.parseBoolean(getProperty("demo", "false"));
    }

    /**
     * The default follows isRewardsEnabled, as does isStatusTabVisible.
     */
    public boolean isDetailsTabVisible() {
        return Boolean.parseBoolean(getProperty("tab.details", isRewardsEnabled() ? "true" : "false"));
    }

    public boolean isDiagnosticsEnabled() {
        return Boolean.parseBoolean(getProperty("diagnostics", "false"));
    }

    public boolean isDiagnosticsErrorEnabled() {
        return Boolean.parseBoolean(getProperty("diagnostics.error", "true"));
    }

    public boolean isDiagnosticsWarningEnabled() {
        return Boolean.parseBoolean(getProperty("diagnostics.warning", "true"));
    }

    public boolean isDownloadOnStartEnabled() {
        return Boolean.parseBoolean(getProperty("download_on_start", "true"));
    }

    public boolean isDownloadWifiRequired() {
        return Boolean.parseBoolean(getProperty("download_wifi_required", "false"));
    }

    public boolean isDozeAware() {
        return Boolean.parseBoolean(getProperty("doze_aware", "true"));
    }

    public boolean isDozeWhitelistingEnabled() {
        return Boolean.parseBoolean(getProperty("doze_whitelisting", "false"));
    }

    public boolean isDynamicUploadEnabled() {
        return Boolean.parseBoolean(getProperty("upload_dynamic", "false"));
    }

    public boolean isFeedbackEnabled() {
        return Boolean.parseBoolean(getProperty("feedback", "true"));
    }

    /**
     * Defaults to true when app activity is on and either package list has entries. Both lists
     * have built-in defaults, so with an empty map this is true. Building the default fills the
     * inclusion and exclusion caches.
     */
    public boolean isFingerprintAppEnabled() {
        return Boolean.parseBoolean(getProperty("fingerprint_app", isAppActivityEnabled() && (getInclusionAppList().length > 0 || getExclusionAppList().length > 0) ? "true" : "false"));
    }

    public boolean isFirstNameEnabled() {
        return Boolean.parseBoolean(getProperty("user_info.first_name", "true"));
    }

    public boolean isForegroundModeEnabled() {
        return Boolean.parseBoolean(getProperty("foreground_mode", "true"));
    }

    /**
     * The default follows the debug flag.
     */
    public boolean isForegroundModeSupported() {
        return Boolean.parseBoolean(getProperty("foreground_mode_supported", String.valueOf(isDebugEnabled())));
    }

    public boolean isGDPREnabled() {
        return Boolean.parseBoolean(getProperty("gdpr", "false"));
    }

    public boolean isGeofenceFeatureEnabled() {
        return Boolean.parseBoolean(getProperty("feature.geofence", "false"));
    }

    /**
     * Defaults to true only with the geofence feature on and either demo or debug enabled;
     * isGeofenceTabVisible applies the same rule.
     */
    public boolean isGeofenceGPSButtonVisible() {
        return Boolean.parseBoolean(getProperty("tab.geofence.gps_button", isGeofenceFeatureEnabled() && (isDemoEnabled() || isDebugEnabled()) ? "true" : "false"));
    }

    public boolean isGeofenceTabVisible() {
        return Boolean.parseBoolean(getProperty("tab.geofence", isGeofenceFeatureEnabled() && (isDemoEnabled() || isDebugEnabled()) ? "true" : "false"));
    }

    /**
     * The non-internal default is false here, unlike the other support flags taking an internal
     * argument.
     */
    public boolean isHeadsetAndPlaybackSupported(boolean internal) {
        if (internal) {
            return Boolean.parseBoolean(getProperty("headset_playback_supported.internal", "true"));
        }
        return Boolean.parseBoolean(getProperty("headset_playback_supported", "false"));
    }

    public boolean isHeadsetSupported(boolean internal) {
        if (internal) {
            return Boolean.parseBoolean(getProperty("headset_supported.internal", "true"));
        }
        return Boolean.parseBoolean(getProperty("headset_supported", "true"));
    }

    /**
     * Exact, case-sensitive comparison with the demo mode, so the default live gives false.
     */
    public boolean isHoldToMatchEnabled() {
        return getDemoMode().equals("progressive");
    }

    /**
     * Reads report_immediate.<category>, falling back to the caller's immediate flag.
     */
    public boolean isImmediateReport(String category, boolean immediate) {
        return Boolean.parseBoolean(getProperty(String.format("report_immediate.%s", category), immediate ? "true" : "false"));
    }

    /**
     * Defaults to true when app activity is on and the internal list has at least one entry; with
     * an empty map the default internal list has one, so this is true.
     */
    public boolean isInternalAppFeatureEnabled() {
        return Boolean.parseBoolean(getProperty("feature.internal_app", isAppActivityEnabled() && getInternalAppList().length > 0 ? "true" : "false"));
    }

    /**
     * Merged by default except in demo.
     */
    public boolean isInternalAppFeatureMerged() {
        return Boolean.parseBoolean(getProperty("feature.internal_app.merge", isDemoEnabled() ? "false" : "true"));
    }

    public boolean isInternalAppIntervalEnabled() {
        return Boolean.parseBoolean(getProperty("internal_app.interval", "false"));
    }

    public boolean isInternalHeadsetAndPlaybackEnabled() {
        return Boolean.parseBoolean(getProperty("internal_headset_playback", "false"));
    }

    public boolean isInternalHeadsetEnabled() {
        return Boolean.parseBoolean(getProperty("internal_headset", "false"));
    }

    public boolean isInternalHeadsetIntervalEnabled() {
        return Boolean.parseBoolean(getProperty("internal_headset.interval", "true"));
    }

    public boolean isInviteEnabled() {
        return Boolean.parseBoolean(getProperty("invite", "false"));
    }

    /**
     * The feature and tab defaults both follow invite.
     */
    public boolean isInviteFeatureEnabled() {
        return Boolean.parseBoolean(getProperty("feature.invite", isInviteEnabled() ? "true" : "false"));
    }

    public boolean isInviteFeaturePromptEnabled() {
        return Boolean.parseBoolean(getProperty("feature.invite.prompt", "true"));
    }

    public boolean isInviteTabVisible() {
        return Boolean.parseBoolean(getProperty("tab.invite", isInviteEnabled() ? "true" : "false"));
    }

    public boolean isLegacyUploadEnabled() {
        return Boolean.parseBoolean(getProperty("upload_legacy", "false"));
    }

    public boolean isLocationEnabled() {
        return Boolean.parseBoolean(getProperty("location", "false"));
    }

    public boolean isLocationForegroundMessageEnabled() {
        return Boolean.parseBoolean(getProperty("location_foreground_message", "false"));
    }

    public boolean isLocationInfoFeatureEnabled() {
        return Boolean.parseBoolean(getProperty("feature.location_info", "false"));
    }

    /**
     * Follows debug unless log.debug is set, and drives the getLogTimeout default.
     */
    public boolean isLogDebugEnabled() {
        return Boolean.parseBoolean(getProperty("log.debug", String.valueOf(isDebugEnabled())));
    }

    public boolean isLogWifiRequired() {
        return Boolean.parseBoolean(getProperty("log.wifi_required", "true"));
    }

    /**
     * Boolean.valueOf is unboxed to the same result that parseBoolean would give.
     */
    public boolean isMOTDAlert(String motd) {
        return Boolean.valueOf(getProperty(String.format("motd.%s.alert", motd), "false"));
    }

    public boolean isMOTDEnabled() {
        return Boolean.parseBoolean(getProperty("motd", "true"));
    }

    /**
     * Manual start and manual stop default on only in demo; manual start also feeds
     * isMonitorTabVisible.
     */
    public boolean isManualStartSupported() {
        return Boolean.parseBoolean(getProperty("manual_start", isDemoEnabled() ? "true" : "false"));
    }

    public boolean isManualStopSupported() {
        return Boolean.parseBoolean(getProperty("manual_stop", isDemoEnabled() ? "true" : "false"));
    }

    public boolean isMessagesEnabled() {
        return Boolean.parseBoolean(getProperty("messages", "true"));
    }

    public boolean isMessagesReadOnly() {
        return Boolean.parseBoolean(getProperty("messages.read_only", "true"));
    }

    public boolean isMonitorFeatureEnabled() {
        return Boolean.parseBoolean(getProperty("feature.monitor", "true"));
    }

    /**
     * Defaults to true with the monitor feature on and either the progressive demo mode or manual
     * start. With an empty map both of the latter fail, so this is false.
     */
    public boolean isMonitorTabVisible() {
        return Boolean.parseBoolean(getProperty("tab.monitor", isMonitorFeatureEnabled() && (isHoldToMatchEnabled() || isManualStartSupported()) ? "true" : "false"));
    }

    /**
     * motion_info wins, then feature.motion_info, then false.
     */
    public boolean isMotionInfoEnabled() {
        return Boolean.parseBoolean(getProperty("motion_info", getProperty("feature.motion_info", "false")));
    }

    public boolean isPlatformSupported() {
        return Boolean.parseBoolean(getProperty("platform", "true"));
    }

    public boolean isPlaybackSupported(boolean internal) {
        if (internal) {
            return Boolean.parseBoolean(getProperty("playback_supported.internal", "true"));
        }
        return Boolean.parseBoolean(getProperty("playback_supported", "true"));
    }

    /**
     * Comparing the next start with the next end, rather than hour numbers, also handles a window
     * that crosses midnight. With 18 to 22: at 19:00 the next start is tomorrow at 18:00 and the
     * next end is today at 22:00, so this is true; at 10:00 the start at 18:00 precedes the end at
     * 22:00, so false. Exactly 18:00 gives false and exactly 22:00 gives true, and equal hours
     * always give false.
     */
    public boolean isPrimeTime(long time) {
        if (!isPrimeTimeEnabled()) return false;
        // Inside the window when the next start comes after the next end
        return getPrimeTimeStart(time) > getPrimeTimeEnd(time);
    }

    public boolean isRejectReasonDisplayed() {
        return Boolean.parseBoolean(getProperty("reject_reason", "true"));
    }

    /**
     * From API 30 the android11-suffixed key is read, default true; earlier versions read the
     * plain key, default false. The wake-up getters below follow the same split.
     */
    public boolean isRewardsActiveStateRequired() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Boolean.parseBoolean(getProperty("rewards.active_state_required.android11", "true"));
        } else {
            return Boolean.parseBoolean(getProperty("rewards.active_state_required", "false"));
        }
    }

    /**
     * Defaults on when a parseable draw date and non-empty prize levels are both present. Both are
     * evaluated even when rewards is set, so a malformed prize.levels throws here.
     */
    public boolean isRewardsEnabled() {
        return Boolean.parseBoolean(getProperty("rewards", (getPrizeDrawDate() != null && getPrizeLevels() != null) ? "true" : "false"));
    }

    public boolean isRewardsSleepAware() {
        return Boolean.parseBoolean(getProperty("rewards.sleep", "true"));
    }

    public boolean isShowDemo() {
        return Boolean.parseBoolean(getProperty("demo.show", "true"));
    }

    /**
     * window_hibernate set to true forces sleep at every time. Otherwise, with sleep at 0 and wake
     * at 6: at 02:00 the next sleep is tomorrow at 00:00 and the next wake is today at 06:00, so
     * asleep; at 10:00 both fall tomorrow with sleep first, so awake.
     */
    public boolean isSleepTime(long time) {
        if (Boolean.parseBoolean(getProperty("window_hibernate", "false"))) return true;
        // Asleep when the next sleep comes after the next wake-up
        return getSleepTime(time) > getWakeTime(time);
    }

    public boolean isStaticUploadEnabled() {
        return Boolean.parseBoolean(getProperty("upload_static", "true"));
    }

    public boolean isStatusTabVisible() {
        return Boolean.parseBoolean(getProperty("tab.status", isRewardsEnabled() ? "true" : "false"));
    }

    public boolean isSurveyEnabled() {
        return Boolean.parseBoolean(getProperty("survey", "false"));
    }

    public boolean isSuspendIndefinitelySupported() {
        return Boolean.parseBoolean(getProperty("suspend_indefinitely", "false"));
    }

    public boolean isTimelineFeatureEnabled() {
        return Boolean.parseBoolean(getProperty("feature.activity", "false"));
    }

    /**
     * The default follows the timeline feature, which reads feature.activity.
     */
    public boolean isTimelineTabVisible() {
        return Boolean.parseBoolean(getProperty("tab.activity", isTimelineFeatureEnabled() ? "true" : "false"));
    }

    public boolean isUploadOnStartEnabled() {
        return Boolean.parseBoolean(getProperty("upload_on_start", "true"));
    }

    public boolean isUploadWifiRequired() {
        return Boolean.parseBoolean(getProperty("upload_wifi_required", "false"));
    }

    public boolean isUserAttributeEnabled() {
        return Boolean.parseBoolean(getProperty("user_attribute", "false"));
    }

    public boolean isUserAttributeFeatureEnabled() {
        return Boolean.parseBoolean(getProperty("feature.user_attribute", isUserAttributeEnabled() ? "true" : "false"));
    }

    public boolean isUserAttributeFeaturePromptEnabled() {
        return Boolean.parseBoolean(getProperty("feature.user_attribute.prompt", "true"));
    }

    public boolean isUserInfoEmailRequired() {
        return Boolean.parseBoolean(getProperty("user_info.email_required", "true"));
    }

    public boolean isUserInfoEnabled() {
        return Boolean.parseBoolean(getProperty("user_info", "true"));
    }

    public boolean isUserInfoFeatureEnabled() {
        return Boolean.parseBoolean(getProperty("feature.user_info", isUserInfoEnabled() ? "true" : "false"));
    }

    public boolean isUserInfoFeaturePromptEnabled() {
        return Boolean.parseBoolean(getProperty("feature.user_info.prompt", "true"));
    }

    /**
     * The default follows user_info.
     */
    public boolean isUserInfoRequiredForInvite() {
        return Boolean.parseBoolean(getProperty("invite.user_info_required", isUserInfoEnabled() ? "true" : "false"));
    }

    public boolean isUserRateEnabled() {
        return Boolean.parseBoolean(getProperty("user_rate", "true"));
    }

    /**
     * Defaults to true, which makes the getRestartDelay default 0.
     */
    public boolean isVoipCompatibilityEnabled() {
        return Boolean.parseBoolean(getProperty("voip_compatibility", "true"));
    }

    public boolean isVoipCompatibilityOptional() {
        return Boolean.parseBoolean(getProperty("voip_compatibility.optional", "true"));
    }

    public boolean isWakeLockForced() {
        return Boolean.parseBoolean(getProperty("wake_lock_forced", "false"));
    }

    /**
     * Wake-up is on by default from API 30 and off before it.
     */
    public boolean isWakeUpEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Boolean.parseBoolean(getProperty("wakeup.android11", "true"));
        } else {
            return Boolean.parseBoolean(getProperty("wakeup", "false"));
        }
    }

    public boolean isWakeUpSupportedWhenActive() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Boolean.parseBoolean(getProperty("wakeup_when_active.android11", "true"));
        } else {
            return Boolean.parseBoolean(getProperty("wakeup_when_active", "true"));
        }
    }

    /**
     * Before API 30 this defaults to false, unlike the active-only and playing-only variants.
     */
    public boolean isWakeUpSupportedWhenActiveAndPlaying() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Boolean.parseBoolean(getProperty("wakeup_when_active_and_playing.android11", "true"));
        } else {
            return Boolean.parseBoolean(getProperty("wakeup_when_active_and_playing", "false"));
        }
    }

    public boolean isWakeUpSupportedWhenPlaying() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Boolean.parseBoolean(getProperty("wakeup_when_playing.android11", "true"));
        } else {
            return Boolean.parseBoolean(getProperty("wakeup_when_playing", "true"));
        }
    }

    public boolean isZIPCodeEnabled() {
        return Boolean.parseBoolean(getProperty("user_info.zip_code", "false"));
    }

    /**
     * Diagnostics and debug reports are never retained. Any other category reads
     * report_retain.<category>, then report_retain, then true; the category match is exact and
     * case-sensitive.
     */
    public boolean retainReportFile(String category) {
        if (category.equals("diagnostics") || category.equals("debug")) return false;
        return Boolean.parseBoolean(getProperty(String.format("report_retain.%s", category), getProperty("report_retain", "true")));
    }

    /**
     * Central lookup: only a missing key or a null value yields the default, so a key present with
     * an empty string returns the empty string. The default argument is evaluated before the call,
     * which is why fallback chains elsewhere parse their inner settings even when the outer key is
     * set.
     */
    private String getProperty(String key, String defaultValue) {
        String value = this.configuration.get(key);
        return value != null ? value : defaultValue;
    }

    /**
     * Joins base, path and token with no encoding or separator; with the default path and token
     * abc, the result is the base followed by /gdpr?token=abc. A null token becomes the text null
     * through String.format.
     */
    public String getGDPRUrl(String userToken) {
        String url = getProperty("mediarewards_url", "https://portal.example");
        String gdprPath = getProperty("gdpr.path", "/gdpr?token=");
        String build = String.format("%s%s", gdprPath, userToken);
        return String.format("%s%s", url, build);
    }

    /**
     * Same assembly using survey.path, whose default is /survey?token=.
     */
    public String getSurveyUrl(String userToken) {
        String url = getProperty("mediarewards_url", "https://portal.example");
        String surveyPath = getProperty("survey.path", "/survey?token=");
        String build = String.format("%s%s", surveyPath, userToken);
        return String.format("%s%s", url, build);
    }
}
