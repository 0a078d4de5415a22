/*
 * Profile list row of type FOOTER; it adds no fields, and its builder only fixes the type and
 * builds this subclass.
 */
package com.taldatix.panelsync.mediarewards.model;

public class ProfileFooterItem extends  ProfileItem {
    private ProfileFooterItem(Builder builder) {
        super(builder);
    }

    public static class Builder extends ProfileItem.Builder<Builder> {
        public Builder() {
            super(Type.FOOTER);
        }

        public ProfileFooterItem build() {
            return new ProfileFooterItem(this);
        }
    }
}
