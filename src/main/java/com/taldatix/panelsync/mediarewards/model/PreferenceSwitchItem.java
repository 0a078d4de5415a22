/*
 * Preference row of type SWITCH that also records whether the switch should start on; that value
 * is fixed once built.
 */
package com.taldatix.panelsync.mediarewards.model;

public class PreferenceSwitchItem extends PreferenceItem {
    private final boolean enabledByDefault;

    private PreferenceSwitchItem(Builder builder) {
        super(builder);
        this.enabledByDefault = builder.enabledByDefault;
    }

    public boolean isEnabledByDefault() {
        return enabledByDefault;
    }

    public static class Builder extends PreferenceItem.Builder<Builder> {
        /**
         * Switches start on unless enabledByDefault(false) is called.
         */
        private boolean enabledByDefault = true;
        public Builder() {
            super(Type.SWITCH);
        }

        public Builder enabledByDefault(boolean enabledByDefault) {
            this.enabledByDefault = enabledByDefault;
            return this;
        }

        public PreferenceSwitchItem build() {
            return new PreferenceSwitchItem(this);
        }
    }
}
