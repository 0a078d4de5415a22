/*
 * Profile list row of type EXTENDED_ITEM with no fields of its own; its builder fixes that type
 * and build() returns this subclass.
 */
package com.taldatix.panelsync.mediarewards.model;

public class ProfileExtendedDataItem extends ProfileItem {
    private ProfileExtendedDataItem(Builder builder) {
        super(builder);
    }

    public static class Builder extends ProfileItem.Builder<com.taldatix.panelsync.mediarewards.model.ProfileExtendedDataItem.Builder> {
        public Builder() {
            super(Type.EXTENDED_ITEM);
        }

        public ProfileExtendedDataItem build() {
            return new ProfileExtendedDataItem(this);
        }
    }
}
