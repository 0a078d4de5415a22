package com.taldatix.panelsync.provider;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;

import org.quanodor.appkit.provider.ProviderContext;

/**
 * The storage directory provider.
 *
 */
public class StorageDirectoryProvider implements StorageProvider {

    private ProviderContext providerContext;

    private String mode;

    public String getMode() {
        return this.mode;
    }

    public File getReportDir() throws IOException {
        return ensureDirectory("report");
    }

    public File getSessionDir() throws IOException {
        return ensureDirectory("property/session");
    }

    public File[] getUploadCategoryDirs() throws IOException {
        // Only direct subdirectories of "upload" are returned, such as category dirs; loose files
        // there are skipped.
        return ensureDirectory("upload").listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
    }

    public File getUploadDir() throws IOException {
        return ensureDirectory("upload");
    }

    public File getUserDir() throws IOException {
        return ensureDirectory("property/user");
    }

    @Override
    public void init(ProviderContext providerContext) {
        this.providerContext = providerContext;
    }

    /**
     * A non-null mode adds a subdirectory: mode "test" gives "database/test/<name>", null gives
     * "database/<name>".
     */
    public File getDatabaseFile(String name) throws IOException {
        return ensureDirectory(String.format("database%s/%s",
            this.mode == null ? "" : "/" + this.mode, name));
    }

    /**
     * Paths resolve under the app files directory. The directory and any missing parents are
     * created on first use. IOException is thrown only when the path is absent and mkdirs fails;
     * an existing path is returned unchecked.
     */
    public File ensureDirectory(String name) throws IOException {
        final File dir = new File(String.format("%s/%s", this.providerContext.getContext().getFilesDir(), name));
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException(String.format("Failed to create %s directory.", name));
        }
        return dir;
    }

    public File getMatchFile(String name) throws IOException {
        return ensureDirectory(String.format("match%s/%s",
            this.mode == null ? "" : "/" + this.mode, name));
    }

    public File getReportFile(String name) throws IOException {
        return ensureDirectory("report/" + name);
    }

    public File getUploadCategoryDir(String category) throws IOException {
        return ensureDirectory("upload/" + category);
    }

    /**
     * Mode only affects database, match and fingerprint paths; report, upload and property paths
     * ignore it.
     */
    public void setMode(String mode) {
        this.mode = mode;
    }

    public File getDatabaseDir() throws IOException {
        return ensureDirectory(String.format("database%s", this.mode == null ? "" : "/" + this.mode));
    }

    public Iterable<File> listFilesInFilesDir() {
        return Arrays.asList(this.providerContext.getContext().getFilesDir().listFiles());
    }

    public File getFingerprintDir() throws IOException {
        return ensureDirectory(String.format("fingerprint%s", this.mode == null ? "" : "/" + this.mode));
    }

    public File getMatchDir() throws IOException {
        return ensureDirectory(String.format("match%s", this.mode == null ? "" : "/" + this.mode));
    }
}
