package com.taldatix.panelsync.plugins;

import android.util.Log;

import com.taldatix.mobilesync.MobileSync;
import com.taldatix.mobilesync.MobileSyncMedia;
import com.taldatix.mobilesync.MobileSyncRuntime;
import com.taldatix.mobilesync.MobileSyncSession;
import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.Feature;
import com.taldatix.panelsync.PanelSyncApp;
import com.taldatix.panelsync.Profile;
import com.taldatix.panelsync.Time;
import com.taldatix.panelsync.message.FileMessage;
import com.taldatix.panelsync.message.MatchMessage;
import com.taldatix.panelsync.message.ReportMessage;
import com.taldatix.panelsync.provider.MobileSyncProvider;
import com.taldatix.panelsync.provider.PreferencesProvider;
import com.taldatix.panelsync.provider.ProfileProvider;
import com.taldatix.panelsync.provider.StorageDirectoryProvider;
import com.taldatix.panelsync.util.FileUtils;
import com.taldatix.panelsync.work.BackgroundWorker;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.quanodor.appkit.AppKitException;
import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.SuppressMessageException;
import org.quanodor.appkit.plugin.LifecycleListener;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.Plugin;

@MessageRegistration(MatchMessage.class)
public final class MatchingPlugin
		extends BaseMonitorPlugin
		implements
		Plugin,
		LifecycleListener,
		MessageListener {

	// PRIVATE PROPERTIES

	private StorageDirectoryProvider storageProvider;
	private MobileSyncSession session;
	/**
	 * True from the start of a run until onMatchingFinished. A MatchMessage arriving during a run
	 * returns true at once.
	 */
	private boolean matching;
	private BackgroundWorker backgroundWorker;
	private MobileSyncProvider mobileSyncProvider;

	// PRIVATE METHODS

	private void startMatching(
			final File databaseDir, final File db, final MobileSync.MediaListener filter, final MobileSync.CompletionListener complete
	) {

		// A saved database newer than every reference file is reused. Otherwise media are
		// registered from scratch.
		if (!loadExistingDatabase(databaseDir, db, filter, complete)) {

			// We need to load our database

			registerMediaFiles(databaseDir, db, filter, complete);
		}
	}

	private FileFilter completeFileFilter() {

		// ".part" files are still being written and are skipped in both the match and database
		// directories.
		return file -> {

			// Ignore files that are in progress

			return file.isFile() && !file.getName().endsWith(".part");
		};
	}

	// PLUGIN

	@Override
	public String[] getRequirements() {

		return new String[] {
				"mobile-sync",
				"profile",
				"production",
				Feature.MONITOR.token()
		};
	}

	@Override
	public void onCreate() {

		super.onCreate();

		// Get providers

		storageProvider = context.getProvider(StorageDirectoryProvider.class);
		// Acquired when a run starts and released only in onMatchingFinished.
		backgroundWorker = context.getProvider(PreferencesProvider.class).createWorkHandler();
		mobileSyncProvider = context.getProvider(MobileSyncProvider.class);
	}

	@Override
	public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message, T delegate) {

		if (MatchMessage.TYPE.is(message)) {

			if (this.matching) {
				return true;
			}

			try {
				final Profile profile = context.getProvider(ProfileProvider.class).getOverrideProfile();

				// Verify profile and connectivity

				if (profile == null) {
					throw new AppKitException("Profile not available");
				}

				if (!profile.isOnline()) {
					throw new SuppressMessageException("Not starting matching: Offline");
				}

				// Read configuration

				Configuration config = Configuration.of(context.getConfiguration());

				// Verify audio files available

				final File matchFileDir = storageProvider.getMatchDir();

				if (matchFileDir.listFiles(completeFileFilter()).length == 0) {
					Log.d("PanelSync", "Skipping matching: no files to match.");

					return true;
				}

				//Verify reference database available

				final File databaseDir = storageProvider.getDatabaseDir();

				if (databaseDir.listFiles(completeFileFilter()).length == 0) {
					Log.d("PanelSync", "Skipping matching: database is empty.");

					// With no database, match files can be moved into date directories instead of
					// waiting in the match directory.
					if (config.archiveMatchFileIfNoDatabase()) {

						// Move match files to their date directories

						for (File matchFile : matchFileDir.listFiles(completeFileFilter())) {
							final File databaseExportDir = getDateDirectory(matchFile);

							if (databaseExportDir != null) {
								matchFile.renameTo(new File(databaseExportDir, matchFile.getName()));
							}
						}
					}

					return true;
				}

				// The database lives inside databaseDir, so the file loops exclude it by path
				// prefix.
				final File db = new File(databaseDir, "database.cad");
				final File errDir = storageProvider.getMatchFile("error");
				final MobileSyncRuntime runtime = mobileSyncProvider.createRuntime();

				// Setup session

				runtime.pushConfiguration();

				try {
					runtime.setProperty("match.algorithm", "progressive");
					runtime.setProperty("match.filter.algorithm", "monitor");

					// Apply profile

					profile.apply(config, runtime);

					// Create session

					session = MobileSyncRuntime.getRuntime(PanelSyncApp.getContext()).createSession();

				} finally {
					// finally restores the pushed configuration even if profile.apply or
					// createSession throws.
					runtime.pullConfiguration();
				}

				// Acquired before matching is set. Every path that ends the run must reach
				// onMatchingFinished to release it.
				backgroundWorker.acquire();

				// Set matching

				matching = true;

				// Start matching

				startMatching(databaseDir, db, createMediaListener(), ignored -> {
					// The completion error is ignored, so matching runs even if loading or
					// registration failed.
					matchDirectory(matchFileDir, errDir, runAfterUnregister(onMatchingFinished()));
				});

				return false;

			} catch (IOException e) {
				throw new AppKitException(e);
			}
		}

		return true;
	}

	private void registerMediaFiles(
			File databaseDir, final File db, final MobileSync.MediaListener filter, final MobileSync.CompletionListener complete
	) {

		for (File audioFile : databaseDir.listFiles(completeFileFilter())) {

			// Make sure we're not processing our own database

			if ((db == null) || !audioFile.getAbsolutePath().startsWith(db.getAbsolutePath())) {

				session.registerMedia(audioFile, filter, error -> {

					if (error != null) {
						Log.w("PanelSync", "Failed to register media.", error);

					} else {

						// Save the database in case it is reused later

						session.save(db, null);
					}
				});
			}
		}

		// Complete once, after every registration has run, so the match directory is matched once

		session.executeWork(() -> { }, complete);
	}

	private Runnable onMatchingFinished() {

		return new Runnable() {
			@Override
			public void run() {

				// Match file directory has been processed

				matching = false;

				backgroundWorker.release();
			}
		};
	}

	private boolean loadExistingDatabase(
			File databaseDir,
			final File db,
			final MobileSync.MediaListener filter,
			final MobileSync.CompletionListener complete
	) {

		if ((db != null) && db.exists()) {

			// Make sure database is more up to date than any of our reference files

			for (File audioFile : databaseDir.listFiles(completeFileFilter())) {

				// Make sure we're not processing our own database

				if (!audioFile.getAbsolutePath().startsWith(db.getAbsolutePath())) {

					// Equal modification times count as stale. The database is deleted and rebuilt
					// by registration.
					if (db.lastModified() <= audioFile.lastModified()) {
						Log.d("PanelSync", "Removing stale database file.");
						db.delete();

						return false;
					}
				}
			}

			// Load existing database

			session.load(db, error -> {

				if (error != null) {
					Log.w("PanelSync", "Failed to load media.", error);
					// A database that fails to load is deleted, so the next run registers from
					// scratch.
					db.delete();

					if (complete != null) {
						complete.onCompletion(error);
					}

				} else {

					// Select all media for matching

					session.selectAllMedia(filter, complete);
				}
			});

			return true;
		}

		// Fallback on registration

		return false;
	}

	/**
	 * Files are matched one at a time. reportMatchCompletion calls back here from finally, so the
	 * chain continues whatever happens to one file.
	 */
	private void matchNextFile(final Iterator<File> files, final File errDir, final Runnable complete) {

		if (files.hasNext()) {
			final File file = files.next();

			Log.i("PanelSync", String.format("Matching: %s.", file.getName()));

			// Read and match media

			session.readMedia(file, matchedFile -> {
				session.matchMedia(
						file,
						createMatchListener(
								FileUtils.parseFileTimestamp(file, true),
								FileUtils.parseFileTimestamp(file, false),
								matchedFile,
								file,
								true
						),
						reportMatchCompletion(matchedFile, files, file, errDir, complete)
				);
			});

		} else {

			// All files have been processed

			session.executeWork(complete);
		}
	}

		private void matchDirectory(final File audioFileDir, final File errDir, final Runnable complete) {

		// The list is taken once. Files arriving during a run wait for the next MatchMessage.
		Iterator<File> files = Arrays.asList(audioFileDir.listFiles(completeFileFilter())).iterator();

		// Match files

		matchNextFile(files, errDir, complete);
	}

	/**
	 * Media are unregistered before the action, so the next run starts from an empty session.
	 */
	private Runnable runAfterUnregister(final Runnable action) {

		return new Runnable() {
			@Override
			public void run() {

				// Unregister media before running the action

				session.unregisterAllMedia();

				// Continue

				if (action != null) {
					action.run();
				}
			}
		};
	}

	private MobileSync.CompletionListener reportMatchCompletion(
			final MobileSyncMedia mobileSyncMedia,
			final Iterator<File> files,
			final File f,
			final File err,
			final Runnable complete
	) {

		return error -> {
			boolean processed = false;

			try {

				// Check for errors

				if (error == null) {

					Log.i("PanelSync", String.format("Finished matching %s.", f));

					// Report analysis

					long startTime = FileUtils.parseFileTimestamp(f, true);
					long endTime = FileUtils.parseFileTimestamp(f, false);
					Map<String, Object> data = new HashMap<>();

					for (Map.Entry<?, ?> entry : mobileSyncMedia.getInfo().entrySet()) {
						data.put(String.valueOf(entry.getKey()), entry.getValue());
					}

					// Duration is added only for plausible timestamps, e.g. start 1000 and end
					// 61000 give 60000.
					if ((startTime > 0) && (endTime > startTime)) {
						data.put("duration", endTime - startTime);
					}

					data.put("file", f.getName());

					// Queue report

					Configuration config = Configuration.of(context.getConfiguration());
					// Falls back to the current time when the start time could not be parsed.
					long timestamp = (startTime > 0) ? startTime : Time.instance().now();

					context.send(new ReportMessage(
							"analysis",
							data,
							timestamp,
							config.isImmediateReport("analysis", false)
					));

					// Move file to date directory

					File monitorDateDir = getDateDirectory(f);

					if (monitorDateDir != null) {
						File monitorOut = new File(monitorDateDir, f.getName());

						// Only a successful move counts as processed. A matched file whose move
						// fails still goes to the error directory.
						if (f.renameTo(monitorOut)) {
							processed = true;
							context.send(new FileMessage(monitorOut));
						}
					}
				}

				// Move file to error directory on error

				if (!processed) {

					if (error == null) {
						Log.w("PanelSync", String.format("Failed to process file %s.", f));

					} else {
						Log.w("PanelSync", String.format("Failed to process file %s.", f), error);
					}

					// The rename result is not checked. A file that cannot be moved stays in the
					// match directory.
					f.renameTo(new File(err, f.getName()));
				}

			} finally {

				// Continue

				matchNextFile(files, err, complete);
			}
		};
	}

	private File getDateDirectory(File file) {

		// Get formatted directory name

		String parts[] = file.getName().split("-");
		// The name must split into exactly three dash-separated parts, and the middle one is read
		// as epoch millis. The date uses the default locale and time zone.
		String subdir = (parts.length == 3) ? parts[1] : null;
		String dateString = "unknown";

		// Get date from filename

		if (subdir != null) {

			try {
				dateString = new SimpleDateFormat("yyyyMMdd", Locale.getDefault())
						.format(new Date(Long.parseLong(subdir)));

			} catch (NumberFormatException e) {
				// A non-numeric middle part falls back to "unknown".
				dateString = "unknown";
			}
		}

		// Create date directory

		File dateDir = new File(file.getParentFile(), dateString);

		if (!dateDir.exists()) {

			if (!dateDir.mkdirs()) {
				// Null when the directory cannot be created. Callers then leave the file in place.
				dateDir = null;
			}
		}

		return dateDir;
	}

	@Override
	protected boolean isReportingEnabled() {

		return true;
	}
}
