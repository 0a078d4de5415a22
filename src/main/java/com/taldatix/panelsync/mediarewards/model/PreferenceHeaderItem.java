/*
 * Preference row whose builder fixes the type to HEADER and adds nothing else; all text and the
 * active flag come from PreferenceItem.
 */
package com.taldatix.panelsync.mediarewards.model;

public class PreferenceHeaderItem extends PreferenceItem {
    private PreferenceHeaderItem(Builder builder) {
        super(builder);
    }

    public static class Builder extends PreferenceItem.Builder<Builder> {
        public Builder() {
            super(Type.HEADER);
        }

        public PreferenceHeaderItem build() {
            return new PreferenceHeaderItem(this);
        }
    }
}
