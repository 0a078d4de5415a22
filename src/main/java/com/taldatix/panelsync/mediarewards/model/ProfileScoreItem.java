/*
 * Follows the same pattern as the message item, but its builder fixes the type to SCORE, so a
 * score row can't be built with another type.
 */
package com.taldatix.panelsync.mediarewards.model;

public class ProfileScoreItem extends ProfileItem {
    private ProfileScoreItem(Builder builder) {
        super(builder);
    }

    public static class Builder extends ProfileItem.Builder<ProfileScoreItem.Builder> {
        public Builder() {
            super(Type.SCORE);
        }

        @Override
        public ProfileScoreItem build() {
            return new ProfileScoreItem(this);
        }
    }
}
