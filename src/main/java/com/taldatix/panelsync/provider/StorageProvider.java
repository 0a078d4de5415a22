package com.taldatix.panelsync.provider;

import java.io.File;
import java.io.IOException;

import org.quanodor.appkit.provider.Provider;

/**
 * The directories that reports, properties and uploads are written to and sent from.
 */
public interface StorageProvider extends Provider {

    File getReportDir() throws IOException;

    File getReportFile(String name) throws IOException;

    File getSessionDir() throws IOException;

    File getUserDir() throws IOException;

    File getUploadDir() throws IOException;

    File[] getUploadCategoryDirs() throws IOException;
}
