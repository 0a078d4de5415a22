/*
 * Read-only view of one match result: the matched media, the source media, its index and count,
 * several frame positions and an open map of extras. The nested Builder collects these values with
 * chainable setters and hands them all to MobileSync.newMatchInstance. That factory constructs the
 * implementation and turns any construction failure into a MobileSyncException.
 */
package com.taldatix.mobilesync;

import java.util.Map;

/**
 * The {@link MobileSyncMatch} contains data related to a match.
 */

public interface MobileSyncMatch {

    //******************************************************************************************************************
    // instance methods
    //******************************************************************************************************************

    int getIndex();

    int getCount();

    MobileSyncMedia getSourceMedia();

    MobileSyncMedia getMedia();

    int getLiveFrame();

    int getFirstFrame();

    int getLastFrame();

    int getFirstSampleFrame();

    int getLastSampleFrame();

    Map<String, ?> getExtras();

    //******************************************************************************************************************
    // builder classes & interfaces
    //******************************************************************************************************************

    class Builder {

        //**************************************************************************************************************
        // instance fields
        //**************************************************************************************************************

        private int index;
        private int count;
        private MobileSyncMedia sourceMedia;
        private MobileSyncMedia media;
        private int liveFrame;
        private int firstFrame;
        private int lastFrame;
        private int firstSampleFrame;
        private int lastSampleFrame;
        private Map<String, ?> extras;

        /**
         * Starts with a non-null empty media built right away, so creating a Builder already calls
         * the media factory and can throw MobileSyncException. sourceMedia and extras stay null
         * and the int fields stay 0 unless they are set.
         */
        public Builder() {
            super();
            this.media = new MobileSyncMedia.Builder().build();
        }

        public Builder setIndex(int index) {
            this.index = index;
            return this;
        }

        public Builder setCount(int count) {
            this.count = count;
            return this;
        }

        public Builder setSourceMedia(MobileSyncMedia sourceMedia) {
            this.sourceMedia = sourceMedia;
            return this;
        }

        public Builder setMedia(MobileSyncMedia media) {
            this.media = media;
            return this;
        }

        public Builder setLiveFrame(int liveFrame) {
            this.liveFrame = liveFrame;
            return this;
        }

        public Builder setFirstFrame(int firstFrame) {
            this.firstFrame = firstFrame;
            return this;
        }

        public Builder setLastFrame(int lastFrame) {
            this.lastFrame = lastFrame;
            return this;
        }

        public Builder setFirstSampleFrame(int firstSampleFrame) {
            this.firstSampleFrame = firstSampleFrame;
            return this;
        }

        public Builder setLastSampleFrame(int lastSampleFrame) {
            this.lastSampleFrame = lastSampleFrame;
            return this;
        }

        /**
         * Stores the caller's map itself rather than a copy, so changes made to it before build()
         * are what build() passes on.
         */
        public Builder setExtras(Map<String, ?> extras) {
            this.extras = extras;
            return this;
        }

        public MobileSyncMatch build() {
            // Passes the fields to the factory exactly as set, nulls included. Each call
            // constructs a new match from the current values, so one builder can produce several
            // matches.
            return MobileSync.newMatchInstance(index, count, sourceMedia, media, liveFrame, firstFrame, lastFrame, firstSampleFrame, lastSampleFrame, extras);
        }
    }
}
