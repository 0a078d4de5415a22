/*
 * Profile list row of type BUTTON with no fields of its own; the builder fixes that type and
 * build() returns this subclass.
 */
package com.taldatix.panelsync.mediarewards.model;

public class ProfileButtonItem extends  ProfileItem {
    private ProfileButtonItem(Builder builder) {
        super(builder);
    }

    public static class Builder extends ProfileItem.Builder<Builder> {
        public Builder() {
            super(Type.BUTTON);
        }

        public ProfileButtonItem build() {
            return new ProfileButtonItem(this);
        }
    }
}
