/*
 * Downloads an HTTP resource into a directory on a background thread and reports the result to the
 * requester. onCreate builds a cached thread pool, and onMessage wraps each DownloadMessage in a
 * task from createDownloadTask and submits it. The task fetches into a ".part" file, renames that
 * over the target and calls the delegate through context.handle. A local file whose modification
 * time is at least the server's Last-Modified value is not fetched again and is reported as
 * cached.
 */
package com.taldatix.panelsync.plugins;

import android.util.Log;

import com.taldatix.panelsync.message.DownloadMessage;
import com.taldatix.panelsync.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.quanodor.appkit.AppKitException;
import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.plugin.LifecycleListener;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;

@MessageRegistration(DownloadMessage.class)
public final class DownloadPlugin implements Plugin, LifecycleListener, MessageListener {
    /**
     * Supplied by setContext; pool threads use it to run delegate callbacks and to report errors.
     */
    private PluginContext context;
    /**
     * Created in onCreate, so onCreate has to run before the first onMessage submits a task.
     */
    private ExecutorService executor;

    /**
     * Download /from/ url /to/ file.
     */
    private Runnable createDownloadTask(final URL url, final File directory, final DownloadMessage.Delegate delegate) {
        // The body runs on an executor thread. An IOException ends in delegate.failure with a
        // "Failed to download:" prefix, and an AppKitException ends in context.setError; with a
        // null delegate, IO failures go unreported.
        return () -> {
            try {
                String filename = FileUtils.getUrlFileName(url);

                // Without a file name there is no target path, so the task fails before any
                // connection is opened.
                if (filename == null) {
                    throw new IOException(String.format("Failed to read filename from URL: %s", url));
                }

                URLConnection connection = url.openConnection();

                try {
                    // Only HttpURLConnection, which includes HTTPS, is handled; any other scheme
                    // reaches the else branch and fails as "Not an HTTP url".
                    if (connection instanceof HttpURLConnection) {
                        HttpURLConnection conn = (HttpURLConnection) connection;

                        // connect, check if file exists etc..
                        conn.connect();

                        // A 404 gets its own message, and any status other than 200 fails with the
                        // code and reason text.
                        if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                            throw new IOException(String.format("%s not found", url));
                        }

                        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            throw new IOException("Server returned HTTP "
                                    + conn.getResponseCode() + " "
                                    + conn.getResponseMessage());
                        }

                        // get last modified (can return 0 if not found)
                        long fileTimestamp = conn.getLastModified();

                        // Zero means the header was missing; the download still proceeds and only
                        // the log level differs.
                        if (fileTimestamp == 0) {
                            Log.w("PanelSync", String.format("Failed to get last modified attribute for %s.", url));
                        } else {
                            Log.d("PanelSync", String.format("%s last modified: %s.", url, new Date(fileTimestamp)));
                        }

                        // Writing to the ".part" sibling first means an interrupted download never
                        // replaces the existing file; only a finished copy is renamed over it.
                        File temp = new File(directory, String.format("%s.part", filename));
                        File file = new File(directory, filename);

                        // Example for the check below: a server time of 2000 against a local time
                        // of 1500 downloads, equal times of 2000 skip, and a missing header (0)
                        // always downloads.
                        boolean exists = file.exists();

                        // download unless the local file is still up to date
                        if (!exists ||
                                fileTimestamp <= 0 ||
                                fileTimestamp > file.lastModified()) {
                            Log.d("PanelSync", String.format("Downloading %s to %s.", url, directory));

                            try (InputStream is = new BufferedInputStream(conn.getInputStream());
                                 OutputStream os = new BufferedOutputStream(new FileOutputStream(temp))) {
                                // Copies in 4 KB chunks until read returns -1; try-with-resources
                                // closes and flushes both streams before the rename below.
                                final byte[] data = new byte[4096];
                                int bytes;

                                // read + write contents
                                while ((bytes = is.read(data)) != -1) {
                                    os.write(data, 0, bytes);
                                }
                            }

                            // update last modified
                            if (!temp.setLastModified(fileTimestamp)) {
                                Log.d("PanelSync", String.format("Failed to update last modified attribute of %s.", file));
                            }

                            // If the rename fails, the partial file is deleted and the IOException
                            // sends a failure, so the previous target file stays as it was.
                            if (!temp.renameTo(file)) {
                                temp.delete();
                                throw new IOException(String.format("Failed to move %s to %s", temp, file));
                            } else {
                                Log.d("PanelSync", String.format("Download of %s finished.", file));
                            }
                        } else {
                            Log.d("PanelSync", String.format("Local file %s still valid.", file));

                            // The return skips the cached=false notification below; with no
                            // delegate the code falls through, but that notification is also
                            // guarded by delegate != null.
                            if (delegate != null) {
                                context.handle(new Runnable() {
                                    @Override
                                    public void run() {
                                        delegate.downloaded(file, true);
                                    }
                                });

                                return;
                            }
                        }

                        // notify the delegate of the new file
                        if (delegate != null) {
                            // Only reached after a download. Reports cached=false.
                            context.handle(() -> delegate.downloaded(file, false));
                        }
                    } else {
                        throw new IOException(String.format("Not an HTTP url: %s", url));
                    }
                } finally {
                    // finish
                    if (connection instanceof HttpURLConnection) {
                        // try disconnecting
                        try {
                            ((HttpURLConnection) connection).disconnect();
                        } catch (Exception cause) {
                            // ignore
                        }
                    }
                }
            } catch (AppKitException cause) {
                context.setError(cause);
            } catch (IOException cause) {
                try {
                    if (delegate != null) {
                        // The failure callback is posted through context.handle like the success
                        // callbacks; an AppKitException raised while posting it goes to
                        // context.setError.
                        context.handle(() -> delegate.failure(String.format(
                                "Failed to download: %s", cause.getMessage())));
                    }
                } catch (AppKitException error) {
                    context.setError(error);
                }
            }
        };
    }

    @Override
    public void onCreate() {
        executor = Executors.newCachedThreadPool();
    }

    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message, T callback) {
        // as returns null for any other message type, and those messages get true.
        DownloadMessage downloadMessage = DownloadMessage.TYPE.as(message);

        if (downloadMessage != null) {
            executor.submit(createDownloadTask(downloadMessage.getUrl(), downloadMessage.getTargetDirectory(),
                    downloadMessage.cast(callback)));

            // false marks the message handled as soon as the task is queued; the download itself
            // finishes later on the pool.
            return false;
        }

        return true;
    }

    @Override
    public void setContext(PluginContext context) {
        this.context = context;
    }

    @Override
    public String[] getRequirements() {
        return new String[0];
    }
}
