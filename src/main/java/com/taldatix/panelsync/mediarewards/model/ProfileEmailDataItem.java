/*
 * Profile list row of type EMAIL with no fields of its own. The builder's fully qualified type
 * argument names the same class as Builder.
 */
package com.taldatix.panelsync.mediarewards.model;

public class ProfileEmailDataItem extends ProfileItem {
    private ProfileEmailDataItem(Builder builder) {
        super(builder);
    }

    public static class Builder extends ProfileItem.Builder<com.taldatix.panelsync.mediarewards.model.ProfileEmailDataItem.Builder> {
        public Builder() {
            super(Type.EMAIL);
        }

        public ProfileEmailDataItem build() {
            return new ProfileEmailDataItem(this);
        }
    }
}
