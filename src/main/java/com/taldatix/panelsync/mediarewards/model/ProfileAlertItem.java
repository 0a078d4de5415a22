/*
 * Profile list row of type ALERT; it adds no fields, and its builder only fixes the type passed to
 * ProfileItem.Builder.
 */
package com.taldatix.panelsync.mediarewards.model;

public class ProfileAlertItem extends ProfileItem {
    private ProfileAlertItem(Builder builder) {
        super(builder);
    }

    public static class Builder extends ProfileItem.Builder<Builder> {
        public Builder() {
            super(Type.ALERT);
        }

        public ProfileAlertItem build() {
            return new ProfileAlertItem(this);
        }
    }
}
