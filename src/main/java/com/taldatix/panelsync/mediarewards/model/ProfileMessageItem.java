/*
 * A ProfileItem whose builder fixes the type to MESSAGE; every other field comes from the
 * inherited builder setters.
 */
package com.taldatix.panelsync.mediarewards.model;

public class ProfileMessageItem extends ProfileItem {
    /**
     * Private, so the nested Builder is the only way to create one.
     */
    private ProfileMessageItem(Builder builder) {
        super(builder);
    }

    public static class Builder extends ProfileItem.Builder<ProfileMessageItem.Builder> {
        public Builder() {
            super(Type.MESSAGE);
        }

        @Override
        public ProfileMessageItem build() {
            return new ProfileMessageItem(this);
        }
    }
}
