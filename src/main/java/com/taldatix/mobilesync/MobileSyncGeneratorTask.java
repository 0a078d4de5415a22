/*
 * Marks a task that produces fingerprint files and pairs it with a callback that adds a per-file
 * hook on top of the general task callback.
 */
package com.taldatix.mobilesync;

import java.io.File;
import java.util.Map;

/**
 * The {@link MobileSyncGeneratorTask} is used to generate fingerprints asynchronously.
 */

public interface MobileSyncGeneratorTask extends MobileSyncTask {

    //******************************************************************************************************************
    // listener interfaces
    //******************************************************************************************************************

    interface GeneratorCallback extends TaskCallback {
        /**
         * Receives the task, the file, its reference string and its info map.
         */
        void onFile(MobileSyncGeneratorTask task, File file, String reference, Map<String, String> info);
    }
}
