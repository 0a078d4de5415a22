/*
 * Preference row whose builder fixes the type to CLICKABLE. It adds no fields, so the title,
 * description, tag and active flag come from PreferenceItem.
 */
package com.taldatix.panelsync.mediarewards.model;

public class PreferenceClickableItem extends PreferenceItem {
    private PreferenceClickableItem(Builder builder) {
        super(builder);
    }

    public static class Builder extends PreferenceItem.Builder<Builder> {
        public Builder() {
            super(Type.CLICKABLE);
        }

        public PreferenceClickableItem build() {
            return new PreferenceClickableItem(this);
        }
    }
}
