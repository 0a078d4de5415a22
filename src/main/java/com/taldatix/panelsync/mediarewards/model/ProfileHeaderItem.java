/*
 * Profile list row of type HEADER with no fields of its own; its builder passes HEADER to the
 * parent builder and builds this subclass.
 */
package com.taldatix.panelsync.mediarewards.model;

public class ProfileHeaderItem extends ProfileItem {
    private ProfileHeaderItem(Builder builder) {
        super(builder);
    }

    public static class Builder extends ProfileItem.Builder<com.taldatix.panelsync.mediarewards.model.ProfileHeaderItem.Builder> {
        public Builder() {
            super(Type.HEADER);
        }

        public ProfileHeaderItem build() {
            return new ProfileHeaderItem(this);
        }
    }
}
