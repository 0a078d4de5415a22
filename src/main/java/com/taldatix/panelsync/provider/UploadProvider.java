package com.taldatix.panelsync.provider;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;

import org.quanodor.appkit.provider.Provider;

/**
 * Sends files to the server, streamed or, the legacy way, encoded into a form.
 */
public interface UploadProvider extends Provider {

    Executor getUploadExecutor();

    boolean upload(String category, File file) throws IOException;

    boolean uploadLegacy(String category, File file) throws IOException;
}
