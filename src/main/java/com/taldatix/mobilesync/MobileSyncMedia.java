/*
 * Describes one media item by a reference string, an info map and a duration, and supplies a
 * Builder whose build() passes those three values to MobileSync.newMediaInstance.
 */
package com.taldatix.mobilesync;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The {@link MobileSyncMedia} contains data related to a media.
 */

public interface MobileSyncMedia {

    //******************************************************************************************************************
    // instance methods
    //******************************************************************************************************************

    String getReference();

    Map<String, String> getInfo();

    int getDuration();

    //******************************************************************************************************************
    // builder classes & interfaces
    //******************************************************************************************************************

    class Builder {

        //**************************************************************************************************************
        // instance fields
        //**************************************************************************************************************

        private String reference;
        private Map<String, String> info;
        private int duration;

        /**
         * The defaults give an empty media: the empty string as reference, an empty
         * insertion-ordered info map and duration 0. A new MobileSyncMatch.Builder starts with
         * this media.
         */
        public Builder() {
            super();
            this.reference = "";
            this.info = new LinkedHashMap<>();
            this.duration = 0;
        }

        public Builder setReference(String reference) {
            this.reference = reference;
            return this;
        }

        /**
         * Replaces the default map with the caller's own map rather than a copy; null is accepted
         * here and passed on by build().
         */
        public Builder setInfo(Map<String, String> info) {
            this.info = info;
            return this;
        }

        public Builder setDuration(int duration) {
            this.duration = duration;
            return this;
        }

        public MobileSyncMedia build() {
            // A failure in the media constructor reaches the caller as a MobileSyncException.
            return MobileSync.newMediaInstance(reference, info, duration);
        }
    }
}
