/*
 * Profile list row of type ITEM with no fields of its own; its builder exists only to fix that
 * type and return this subclass.
 */
package com.taldatix.panelsync.mediarewards.model;

public class ProfileDataItem extends ProfileItem {
    private ProfileDataItem(Builder builder) {
        super(builder);
    }

    public static class Builder extends ProfileItem.Builder<Builder> {
        public Builder() {
            super(Type.ITEM);
        }
        public ProfileDataItem build() {
            return new ProfileDataItem(this);
        }
    }
}
