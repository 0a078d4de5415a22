/*
 * Stateless static helpers that derive names, directory paths and embedded timestamps from files
 * and URLs, plus a channel-based whole-file copy; only the timestamp pair calls one another.
 */
package com.taldatix.panelsync.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.FileChannel;

public final class FileUtils {

    public static final String FINGERPRINTS_DIR = "fingerprints";
    public static final String MATCHES_DIR = "matches";
    public static final String UPLOADS_DIR = "uploads";

    private static final String TAG = "PanelSync";

    private FileUtils() {
    }

    /**
     * Example: a URL whose getFile() is /a/b/clip.bin?x=1 yields clip.bin?x=1 after the last
     * slash, then clip.bin once the query is cut; a path ending in a slash yields an empty string.
     */
    public static String getUrlFileName(URL url) {
        String filename = url.getFile();
        filename = filename.substring(filename.lastIndexOf('/') + 1);
        filename = filename.split("\\?")[0];
        filename = filename.split("#")[0];
        return filename;
    }

    /**
     * Builds the parents' path without the file's own name: base /data/f and file
     * /data/f/a/b/x.raw give a/b. Returns null when the file sits directly in baseDir or baseDir
     * is never reached; File.equals compares path strings, so both need the same form.
     */
    public static String getRelativePath(File file, File baseDir) {
        final StringBuilder path = new StringBuilder();
        File parent = file;
        while ((parent = parent.getParentFile()) != null && !parent.equals(baseDir)) {
            if (path.length() != 0) {
                path.insert(0, "/");
            }
            path.insert(0, parent.getName());
        }
        return parent == null || path.length() == 0 ? null : path.toString();
    }

    /**
     * The output stream truncates an existing dst; the nested finally blocks close the input even
     * when opening the output fails.
     */
    public static void copyFile(File src, File dst) throws IOException {
        FileChannel inChannel = new FileInputStream(src).getChannel();
        try {
            FileChannel outChannel = new FileOutputStream(dst).getChannel();
            try {
                inChannel.transferTo(0, inChannel.size(), outChannel);
            } finally {
                outChannel.close();
            }
        } finally {
            inChannel.close();
        }
    }

    public static long parseFileTimestamp(File file, boolean start) {
        return parseTimestamp(file.getName(), start);
    }

    /**
     * Only text before the first dot counts, and it must split into exactly three dash-separated
     * parts: rec-1500-1800.wav gives 1500 for start and 1800 otherwise. Any other shape gives 0; a
     * non-numeric part throws NumberFormatException.
     */
    public static long parseTimestamp(String filename, boolean start) {
        if (filename.contains("."))
            filename = filename.substring(0, filename.indexOf("."));

        String[] splits = filename.split("-");
        String timestamp = null;
        if (start) {
            if (splits.length == 3)
                timestamp = splits[1];
        } else {
            if (splits.length == 3)
                timestamp = splits[2];
        }

        if (timestamp != null)
            return Long.parseLong(timestamp);
        else
            return 0;
    }
}
