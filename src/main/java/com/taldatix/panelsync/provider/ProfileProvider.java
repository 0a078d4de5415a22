package com.taldatix.panelsync.provider;

import android.util.Log;

import com.taldatix.mobilesync.MobileSyncRuntime;
import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.Profile;

import java.util.EnumSet;
import java.util.Locale;

import org.quanodor.appkit.provider.Provider;
import org.quanodor.appkit.provider.ProviderContext;

/**
 * Profile utilities.
 */
public final class ProfileProvider implements Provider {
    /**
     * Verbose logging is off and this flag is not read anywhere in this class.
     */
    private static final boolean verbose = false;
    /**
     * Subtracted from the battery capacity before scoring, so a capacity of 1000 mAh or less
     * scores 0 and ends on QUANTA.
     */
    private static final int capacityOffset = 1000;

    /**
     * Implementation of Profile that takes a PanelSync configuration into account.
     */
    public enum ProfileEnum implements Profile {
        /**
         * This is the highest profile which is always on and never calibrates.
         */
        UNIVERSE(true),

        /**
         * Highest calibrated profile.
         */
        GALAXY(1.5f, "low", "high", 0, 0, false),

        /**
         * Calibrated thresholds must stay in descending declaration order, because calibration
         * takes the first match and the next/previous lookups step by ordinal.
         */
        STAR(1.25f, "low", "high", 30000, 15000, false),

        MOLECULE(1.0f, "low", "high", 30000, 30000, false),

        ATOM(0.5f, "low", "high", 15000, 30000, false),

        PARTICLE(0.25f, "low", "high", 15000, 45000, false),

        /**
         * Quanta is the lowest calibrated profile and the fallback when no threshold matches.
         */
        QUANTA(0.0f, "low", "high", 15000, 60000, false),

        /**
         * Offline profile. It never calibrates.
         */
        SINGULARITY(false);

        private final boolean directMatch;
        private final boolean online;
        private final float threshold;
        private final String defaultMode;
        private final String defaultDemoMode;
        private int defaultRunTime;
        private int defaultSuspendTime;

        /**
         * Used by the always-on and offline profiles. Float.MAX_VALUE keeps them out of
         * calibration, since no finite score exceeds it.
         */
        ProfileEnum(boolean online) {
            this.directMatch = online;
            this.online = online;
            threshold = Float.MAX_VALUE;
            defaultMode = "low";
            defaultDemoMode = "high";
            defaultRunTime = 0;
            defaultSuspendTime = 0;
        }

        ProfileEnum(float threshold, String defaultMode, String defaultDemoMode, int defaultRunTime,
                int defaultSuspendTime, boolean directMatch) {
            this.threshold = threshold;
            this.directMatch = directMatch;
            this.online = true;
            this.defaultMode = defaultMode;
            this.defaultDemoMode = defaultDemoMode;
            this.defaultRunTime = defaultRunTime;
            this.defaultSuspendTime = defaultSuspendTime;
        }

        /**
         * Applies the profile's fingerprint range and its profile specific configuration
         * properties to the runtime.
         *
         * @param configuration Configuration to read profile configurations from.
         * @param runtime Target runtime to set the properties on.
         */
        @Override
        public void apply(Configuration configuration, MobileSyncRuntime runtime) {
            // The range is set before the per-profile keys, so a configured key with the same name
            // is applied afterwards and wins.
            runtime.setProperty("fingerprint.range", getMode(configuration));
            for (String property: configuration.getProfileConfigurationKeys(name())) {
                apply(configuration, runtime, property);
            }
        }

        @Override
        public boolean directMatch() {
            return directMatch;
        }

        @Override
        public String getMode(Configuration configuration) {
            // Demo mode only changes the fallback. A configured fingerprint.range for this profile
            // is used either way.
            String defaultMode = configuration.isDemoEnabled() ? this.defaultDemoMode : this.defaultMode;
            return configuration.getProfileConfiguration(name(),
                    "fingerprint.range", defaultMode);
        }

        @Override
        public int getRunTime(Configuration configuration) {
            return configuration.getRunTime(name(), defaultRunTime);
        }

        @Override
        public int getSuspendTime(Configuration configuration) {
            return configuration.getSuspendTime(name(), defaultSuspendTime);
        }

        /**
         * Gets the threshold for this profile. The profile is chosen during calibration
         * when the benchmark score exceeds this threshold.
         *
         * @return threshold to compared to the benchmark score.
         */
        public float getThreshold() {
            return threshold;
        }

        @Override
        public boolean isOnline() {
            return online;
        }

        @Override
        public String toString() {
            if (this == UNIVERSE) {
                return String.format("Profile(%s : AlwaysOn)", name());
            } else if (this == SINGULARITY) {
                return String.format("Profile(%s : Offline)", name());
            }
            return String.format("Profile(%s)", name());
        }

        private void apply(Configuration configuration, MobileSyncRuntime runtime, String property) {
            String value = configuration.getProfileConfiguration(name(), property,"");
            // Keys configured with an empty value are skipped, so the runtime keeps its current
            // value for them.
            if (!value.isEmpty()) {
                runtime.setProperty(property, value);
            }
        }
    }

    private Profile calibratedProfile;
    private Profile overrideProfile;

    @Override
    public void init(ProviderContext context) {
    }

    private static final String TAG = "PanelSync";

    /**
     * Calibrate the profile.
     *
     * @param speedTestResultMillis speed test duration in milliseconds.
     * @param batteryCapacity battery maximum capacity in mAh.
     * @return calibrated profile from ProfileEnum.
     */
    public Profile calibrate(int speedTestResultMillis, float batteryCapacity) {
        Log.d(TAG, "Calibrating profile.");
        ProfileEnum activeProfile = ProfileEnum.QUANTA;
        // A zero capacity skips scoring and leaves QUANTA.
        if (batteryCapacity != 0) {
            float baseCapacity = Math.max(0, batteryCapacity - capacityOffset);
            // Example: 4000 mAh and 2000 ms give (4000 - 1000) / 2000 = 1.5. That is not greater
            // than GALAXY's 1.5 but is greater than 1.25, so STAR is chosen.
            float score = Math.min(baseCapacity / speedTestResultMillis, Float.MAX_VALUE);
            // The capacity is cast to int because the format uses %d.
            Log.d(TAG, String.format(Locale.getDefault(), "Battery capacity: %d mAh Speed test: %d ms Score: %f.",
                    (int)batteryCapacity, speedTestResultMillis, score));
            // EnumSet iterates in ordinal order, so UNIVERSE is tested first and the thresholds
            // are checked from highest to lowest.
            EnumSet<ProfileEnum> profiles = EnumSet.allOf(ProfileEnum.class);
            // The first profile whose threshold the score exceeds wins.
            for (ProfileEnum profile: profiles) {
                // The comparison is strict. A score of exactly 0 matches nothing and keeps the
                // QUANTA default.
                if (score > profile.getThreshold()) {
                    activeProfile = profile;
                    break;
                }
            }
        }
        Log.d(TAG, String.format("Calibrated profile: %s.", activeProfile));
        calibratedProfile = activeProfile;
        return activeProfile;
    }

    /**
     * Gets the previous profile from the provided profile.
     *
     * @param current profile to get previous profile for.
     * @return profile enum previous to the provided profile.
     */
    public Profile getPreviousProfile(Profile current) {
        if (!(current instanceof ProfileEnum)) {
            return null;
        }
        ProfileEnum profile = (ProfileEnum) current;
        int index = profile.ordinal() - 1;
        // Index 0 is excluded, so this never returns UNIVERSE. It returns null for GALAXY and
        // UNIVERSE.
        if (index > 0) {
            return ProfileEnum.values()[index];
        }
        return null;
    }

    /**
     * Gets the current profile.
     *
     * @param demoApp if true then the always on profile is returned.
     * @return the always on profile for the demo application, else the calibrated profile.
     */
    public Profile getProfile(boolean demoApp) {
        // Returns null for the non-demo case until calibrate has run.
        return demoApp ? ProfileEnum.UNIVERSE : calibratedProfile;
    }

    /**
     * Gets the universe profile.
     *
     * @return universe profile.
     */
    public Profile getAlwaysOnProfile() {
        return ProfileEnum.UNIVERSE;
    }

    /**
     * Gets any user/profile override if one exists, null if none.
     *
     * @return user override profile.
     */
    public Profile getOverrideProfile() {
        return overrideProfile;
    }

    /**
     * Returns true if an override profile is set.
     *
     * @return true if the user is overriding the Profile change.
     */
    public boolean hasOverrideProfile() {
        return getOverrideProfile() != null;
    }

    /**
     * Gets the offline profile.
     *
     * @return offline profile.
     */
    public Profile getOfflineProfile() {
        return ProfileEnum.SINGULARITY;
    }

    /**
     * Sets the override profile for basic user interface Profile selection.
     *
     * @param overrideProfile to override the calibrated profile.
     */
    public void setOverrideProfile(Profile overrideProfile) {
        this.overrideProfile = overrideProfile;
    }

    /**
     * Gets the next profile from the provided profile.
     *
     * @return profile enum after the provided profile.
     */
    public Profile getNextProfile(Profile current) {
        if (!(current instanceof ProfileEnum)) {
            return null;
        }
        ProfileEnum profile = (ProfileEnum) current;
        int index = profile.ordinal() + 1;
        // From QUANTA this returns SINGULARITY, and from SINGULARITY it returns null.
        if (index < ProfileEnum.values().length) {
            return ProfileEnum.values()[index];
        }
        return null;
    }

}
