package com.taldatix.mobilesync;

/**
 * The {@link MobileSyncMatcherTask} is used to perform media matching asynchronously.
 */

public interface MobileSyncMatcherTask extends MobileSyncTask {

    //******************************************************************************************************************
    // listener interfaces
    //******************************************************************************************************************

    interface MatcherCallback extends TaskCallback {
        /**
         * Receives the task with each match, so one callback object can serve several matcher
         * tasks.
         */
        void onMatch(MobileSyncMatcherTask task, MobileSyncMatch match);
    }
}
