/*
 * Runs a file-matching pass whenever a FileMessage names a file under the database directory or
 * the match directory, pairing that file with the completed files in the corresponding directory
 * on the other side. For each such file it builds a MobileSync runtime with progressive matching
 * and monitor filtering, applies the override profile if there is one, and creates a session from
 * it. The work then runs as a chain of Runnables on that session. First every database file is
 * registered as media, then the panelist files are read and matched one at a time, and finally all
 * media are unregistered. The session is handed to each step as an argument and is never kept in a
 * field.
 */
package com.taldatix.panelsync.plugins;

import android.util.Log;

import com.taldatix.mobilesync.MobileSync;
import com.taldatix.mobilesync.MobileSyncException;
import com.taldatix.mobilesync.MobileSyncMedia;
import com.taldatix.mobilesync.MobileSyncRuntime;
import com.taldatix.mobilesync.MobileSyncSession;
import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.Feature;
import com.taldatix.panelsync.Profile;
import com.taldatix.panelsync.message.FileMessage;
import com.taldatix.panelsync.provider.MobileSyncProvider;
import com.taldatix.panelsync.provider.ProfileProvider;
import com.taldatix.panelsync.provider.StorageDirectoryProvider;
import com.taldatix.panelsync.util.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.quanodor.appkit.AppKitException;
import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.plugin.LifecycleListener;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.Plugin;

@MessageRegistration(FileMessage.class)
public final class FileMatchPlugin extends BaseMonitorPlugin implements Plugin, LifecycleListener, MessageListener {

    /**
     * Providers resolved once in onCreate and reused for every message, so onMessage relies on
     * onCreate having run first.
     */
    private StorageDirectoryProvider storageProvider;
    private ProfileProvider profileProvider;
    private MobileSyncProvider mobileSyncProvider;

    /**
     * Reporting is switched on unconditionally for this plugin.
     */
    @Override
    protected boolean isReportingEnabled() {
        return true;
    }

    /**
     * Terminal step of the chain, so unregisterAllThen always receives a non-null follow-up from
     * onMessage.
     */
    private Runnable noOp() {
        return new Runnable() {
            @Override
            public void run() {
                // No op.
            }
        };
    }

    /**
     * Last real step of a run: it drops every media registration made by registerMedia on this
     * session, then continues with next if one is given.
     */
    private Runnable unregisterAllThen(final MobileSyncSession session, final Runnable next) {
        return new Runnable() {
            @Override
            public void run() {
                session.unregisterAllMedia();

                if (next != null) {
                    next.run();
                }
            }
        };
    }

    /**
     * Registers each database file as media with a fresh media listener. A failed registration is
     * only logged, and the remaining files are still registered.
     */
    private Runnable registerMedia(final MobileSyncSession session, final Iterable<File> files, final Runnable next) {
        return new Runnable() {
            @Override
            public void run() {
                for (File file : files) {
                    session.registerMedia(file, createMediaListener(), new MobileSync.CompletionListener() {
                        @Override
                        public void onCompletion(MobileSyncException error) {
                            if (error != null) {
                                Log.w("PanelSync", "Failed to register media.", error);
                            }
                        }
                    });
                }

                // The next step is queued through the session's work queue instead of being
                // invoked inline.
                if (next != null) {
                    session.executeWork(next);
                }
            }
        };
    }

    /**
     * Wraps the panelist files so that their iterator is created only when this step actually
     * runs, after registration.
     */
    private Runnable deferMatching(final MobileSyncSession session, final Iterable<File> files, final Runnable next) {
        return new Runnable() {
            @Override
            public void run() {
                matchNextFile(session, files.iterator(), next);
            }
        };
    }

    /**
     * Completion for one file's match: logs success or failure, then continues with the next file
     * from the same iterator.
     */
    private MobileSync.CompletionListener fileMatchListener(final MobileSyncSession session,
                                                            final Iterator<File> files,
                                                            final File file,
                                                            final Runnable next) {
        return new MobileSync.CompletionListener() {
            @Override
            public void onCompletion(MobileSyncException error) {
                try {
                    if (error == null) {
                        Log.d("PanelSync", String.format("Finished file matching %s.", file));
                    } else {
                        Log.w("PanelSync", String.format("Failed to process file %s.", file), error);
                    }
                } finally {
                    // Runs in finally so that a failed match, or an exception while logging, never
                    // stops the remaining files from being matched.
                    matchNextFile(session, files, next);
                }
            }
        };
    }

    /**
     * Recursive driver over the panelist files. Each file is read into media, and that media is
     * then matched; the match's completion listener calls back here. For files A and B the order
     * is read A, match A, complete, read B, match B, complete, and then executeWork(next) once the
     * iterator is empty.
     */
    private void matchNextFile(final MobileSyncSession session, final Iterator<File> files, final Runnable next) {
        if (files.hasNext()) {
            final File file = files.next();
            Log.d("PanelSync", String.format("File matching %s.", file.getName()));
            // The match listener gets the file's two parsed timestamps (flag true, then false),
            // the read media, the file itself and true.
            session.readMedia(file, (MobileSyncMedia media) ->
                    session.matchMedia(file, createMatchListener(FileUtils.parseFileTimestamp(file, true),
                                    FileUtils.parseFileTimestamp(file, false), media, file, true),
                            fileMatchListener(session, files, file, next)));
        } else {
            session.executeWork(next);
        }
    }

    /**
     * Excludes directories and files ending in ".part". For example, "a.wav" is accepted, while
     * "a.wav.part" and a subdirectory are rejected.
     */
    private FileFilter completedFileFilter() {
        return new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile() && !file.getName().endsWith(".part");
            }
        };
    }

    @Override
    public String[] getRequirements() {
        return new String[] {"mobile-sync", "profile",
                "production", Feature.MONITOR.token()};
    }

    @Override
    public void onCreate() {
        // The superclass setup runs first, before the providers are read from context.
        super.onCreate();

        storageProvider = context.getProvider(StorageDirectoryProvider.class);
        profileProvider = context.getProvider(ProfileProvider.class);
        mobileSyncProvider = context.getProvider(MobileSyncProvider.class);
    }

    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message, T delegate) {
        // Null for any message that is not a FileMessage; such messages are passed on untouched.
        FileMessage castMessage = FileMessage.TYPE.as(message);

        if (castMessage != null) {
            for (File file : castMessage.getFiles()) {
                try {
                    // The directories are looked up again for every file in the message.
                    File databaseDir = storageProvider.getDatabaseDir();
                    File matchDir = storageProvider.getMatchDir();

                    // The code treats a null relative path as "not under that directory", so a
                    // file that is under neither directory is ignored.
                    String databaseRelativePath = FileUtils.getRelativePath(file, databaseDir);
                    String matchRelativePath = FileUtils.getRelativePath(file, matchDir);

                    if (databaseRelativePath != null || matchRelativePath != null) {
                        Collection<File> panelistFiles;
                        Collection<File> databaseFiles;

                        // When both relative paths are non-null, the database side takes
                        // precedence.
                        if (databaseRelativePath != null) {
                            // File is in the database directory: match the files of the
                            // corresponding match directory against it.
                            databaseFiles = Collections.singleton(file);
                            panelistFiles = Arrays.asList(storageProvider.getMatchFile(databaseRelativePath).
                                    listFiles(completedFileFilter()));
                        } else {
                            // File is in the match directory: match it against the files of
                            // the corresponding database directory.
                            panelistFiles = Collections.singleton(file);
                            databaseFiles = Arrays.asList(storageProvider.getDatabaseFile(matchRelativePath).
                                    listFiles(completedFileFilter()));
                        }

                        // A run starts only when both sides have at least one file; otherwise the
                        // reason is logged.
                        if (!databaseFiles.isEmpty()) {
                            if (!panelistFiles.isEmpty()) {
                                Log.d("PanelSync", String.format(
                                        "Starting file matching for: %s.", file));

                                // May be null, in which case only the two matching properties
                                // below shape the runtime.
                                Profile profile = profileProvider.getOverrideProfile();
                                MobileSyncRuntime runtime = mobileSyncProvider.createRuntime();
                                final MobileSyncSession session;
                                // The try/finally makes sure pullConfiguration follows
                                // pushConfiguration even if applying the profile or creating the
                                // session throws.
                                runtime.pushConfiguration();
                                // Create specialized runtime for file matching.
                                try {
                                    runtime.setProperty("match.algorithm",
                                            "progressive");
                                    runtime.setProperty("match.filter.algorithm",
                                            "monitor");

                                    if (profile != null) {
                                        profile.apply(Configuration.of(context.getConfiguration()),
                                                runtime);
                                    }

                                    // The session is created while the file-matching properties
                                    // are set, and is handed to each step of this run, so that a
                                    // run started meanwhile does not take it over.
                                    session = runtime.createSession();
                                } finally {
                                    runtime.pullConfiguration();
                                }

                                // The chain is built inside-out: register the database files, then
                                // match the panelist files, then unregister all, then noOp. Only
                                // the registration step runs on this thread; the rest advances
                                // through executeWork and match completions.
                                registerMedia(session, databaseFiles, deferMatching(session, panelistFiles,
                                        unregisterAllThen(session, noOp()))).run();
                            } else {
                                Log.d("PanelSync", String.format(
                                        "Skipping file matching for %s: no files to match.", file));
                            }
                        } else {
                            Log.d("PanelSync", String.format(
                                    "Skipping file matching for %s: database is empty.", file));
                        }
                    }
                } catch (IOException e) {
                    // An IOException for this file is reported to the context, and the loop
                    // continues with the next file.
                    context.setError(new AppKitException(e));
                }
            }
        }

        // Pass unhandled messages to next plugin.
        return true;
    }
}
