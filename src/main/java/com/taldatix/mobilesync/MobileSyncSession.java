/*
 * Declares the unit of work that a runtime's createSession hands out. It covers catalog load and
 * save, fingerprint generation, archiving and extraction of fingerprint files, and registering,
 * unregistering, selecting, reading and matching media. Most operations come in overloads that add
 * a MediaListener, MatchListener or FileListener for per-item results, plus a CompletionListener
 * that receives a MobileSyncException. SessionCallback offers the same events as overridable
 * hooks. The session is AutoCloseable, so it can be scoped with try-with-resources.
 */
package com.taldatix.mobilesync;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * The {@code MobileSyncSession} class encapsulates a single unit of work with the MobileSync framework like loading
 * or saving catalog items, selecting media for the catalog and matching media against the catalog.
 */

public interface MobileSyncSession extends AutoCloseable {

    //******************************************************************************************************************
    // instance methods
    //******************************************************************************************************************

    Iterable<MobileSyncTask> getTasks();

    /**
     * Narrows getTasks to the tasks in the given MobileSyncTask.State.
     */
    Iterable<MobileSyncTask> getTasks(MobileSyncTask.State state);

    /**
     * Single-key and full-map property lookups, in the same string-to-string form as the runtime's
     * properties.
     */
    String getProperty(String key);

    Map<String, String> getProperties();

    /**
     * Target platform specific file extension used to archive fingerprint files.
     *
     * @return the extension including the dot.
     */

    String getDefaultArchiveExtension();

    /**
     * Target platform specific file extension.
     *
     * @return the extension including the dot.
     */

    String getDefaultExtension();

    /**
     * Runs a Runnable as session work; the second form also reports the outcome through a
     * CompletionListener, whose single argument is a MobileSyncException.
     */
    void executeWork(Runnable work);

    void executeWork(Runnable work, MobileSync.CompletionListener completionListener);

    /**
     * @return {@code true} if you want fingerprints to be compressed.
     */

    boolean isCompressionEnabled();

    /**
     * Takes a single reference string, the same form of key that unregisterMedia and selectMedia
     * accept in bulk.
     */
    boolean isMediaRegistered(String reference);

    /**
     * Catalog loading from a stream or a file, each with an optional CompletionListener; the
     * matching SessionCallback hooks are onLoadingFinished and onLoadingFailed.
     */
    void load(InputStream stream);

    void load(InputStream stream, MobileSync.CompletionListener completionListener);

    void load(File file);

    void load(File file, MobileSync.CompletionListener completionListener);

    /**
     * Saving mirrors loading but writes to a stream or a file; its SessionCallback hooks are
     * onSavingFinished and onSavingFailed.
     */
    void save(OutputStream stream);

    void save(OutputStream stream, MobileSync.CompletionListener completionListener);

    void save(File file);

    void save(File file, MobileSync.CompletionListener completionListener);

    /**
     * Create generator task, thread-safe.
     *
     * @param file the file to create fingerprints from.
     * @return new generator task bound to this session.
     */

    MobileSyncGeneratorTask createGeneratorTask(File file);

    /**
     * Adds a format string and an info map of the same Map<String, String> type that
     * GeneratorCallback.onFile delivers.
     */
    MobileSyncGeneratorTask createGeneratorTask(File file, String format, Map<String, String> info);

    MobileSyncGeneratorTask createGeneratorTask(File file, String format, Map<String, String> info, MobileSync.CompletionListener completionListener);

    /**
     * Create matcher task, thread-safe.
     *
     * @return new matcher task bound to this session.
     */

    MobileSyncMatcherTask createMatcherTask();

    /**
     * The MatchListener receives MobileSyncMatch values through onMatch, and the three-argument
     * form adds a CompletionListener.
     */
    MobileSyncMatcherTask createMatcherTask(MobileSync.MatchListener matchListener);

    MobileSyncMatcherTask createMatcherTask(MobileSync.MatchListener matchListener, MobileSync.CompletionListener completionListener);

    /**
     * Extracts fingerprint files from an archive.
     *
     * @param archiveFile the archive to extract fingerprint files from.
     * @param directory   the location to save the extracted files to.
     */

    void extractFingerprintFiles(File archiveFile, File directory);

    /**
     * Full form of extraction, which adds a FileListener that is handed File objects and a
     * CompletionListener.
     */
    void extractFingerprintFiles(File archiveFile, File directory, MobileSync.FileListener fileListener, final MobileSync.CompletionListener completionListener);

    /**
     * Archives a collection of fingerprint files.
     */

    void archiveFingerprintFiles(File directory, File archive);

    /**
     * The archive overloads choose files either by a FileFilter or by an explicit Iterable of
     * files. The forms that take only a directory and files name no archive file, and each form
     * can add a CompletionListener, with the longest forms also adding a FileListener.
     */
    void archiveFingerprintFiles(File directory, File archive, MobileSync.CompletionListener completeHandler);

    void archiveFingerprintFiles(File directory, File archive, FileFilter archiveFilter);

    void archiveFingerprintFiles(File directory, File archive, FileFilter archiveFilter, MobileSync.CompletionListener completeHandler);

    void archiveFingerprintFiles(File directory, File archive, FileFilter archiveFilter, final MobileSync.FileListener fileListener, final MobileSync.CompletionListener completeHandler);

    void archiveFingerprintFiles(File directory, Iterable<File> files);

    void archiveFingerprintFiles(File directory, Iterable<File> files, MobileSync.CompletionListener completeHandler);

    void archiveFingerprintFiles(File directory, Iterable<File> files, MobileSync.FileListener fileListener, final MobileSync.CompletionListener completeHandler);

    void archiveFingerprintFiles(File directory, File archive, Iterable<File> files);

    void archiveFingerprintFiles(File directory, File archive, Iterable<File> files, MobileSync.CompletionListener completeHandler);

    void archiveFingerprintFiles(File directory, File archive, Iterable<File> files, MobileSync.FileListener fileListener, final MobileSync.CompletionListener completeHandler);

    /**
     * Registers media from a File or an InputStream. The MediaListener forms receive
     * MobileSyncMedia values, and the full forms add a CompletionListener.
     */
    void registerMedia(File file);

    /**
     * Queue register media task, a register media task is used to register tracks manually.
     * <p>
     * Thread-safe.
     * </p>
     *
     * @param file the file to create fingerprints from.
     */

    void registerMedia(File file, MobileSync.MediaListener mediaListener);

    void registerMedia(File file, MobileSync.MediaListener mediaListener, MobileSync.CompletionListener completionListener);

    void registerMedia(InputStream stream);

    void registerMedia(InputStream stream, MobileSync.MediaListener mediaListener);

    void registerMedia(InputStream stream, MobileSync.MediaListener mediaListener, MobileSync.CompletionListener completionListener);

    /**
     * Unregistration takes media references, while unregisterAllMedia needs none; only the
     * reference-based forms accept a MediaListener.
     */
    void unregisterMedia(Iterable<String> references);

    void unregisterMedia(Iterable<String> references, MobileSync.MediaListener mediaListener);

    void unregisterMedia(Iterable<String> references, MobileSync.MediaListener mediaListener, MobileSync.CompletionListener completionListener);

    void unregisterAllMedia();

    void unregisterAllMedia(MobileSync.CompletionListener completionListener);

    /**
     * Selection has the same shape as unregistration, except that selectAllMedia also accepts a
     * MediaListener.
     */
    void selectMedia(Iterable<String> references);

    void selectMedia(Iterable<String> references, MobileSync.MediaListener mediaListener);

    void selectMedia(Iterable<String> references, MobileSync.MediaListener mediaListener, MobileSync.CompletionListener completionListener);

    void selectAllMedia();

    void selectAllMedia(MobileSync.MediaListener mediaListener);

    void selectAllMedia(MobileSync.MediaListener mediaListener, MobileSync.CompletionListener completionListener);

    /**
     * Reading media accepts a stream or a file and uses the same listener pair as registration.
     */
    void readMedia(InputStream stream);

    void readMedia(InputStream stream, MobileSync.MediaListener mediaListener);

    void readMedia(InputStream stream, MobileSync.MediaListener mediaListener, MobileSync.CompletionListener completionListener);

    void readMedia(File file);

    void readMedia(File file, MobileSync.MediaListener mediaListener);

    void readMedia(File file, MobileSync.MediaListener mediaListener, MobileSync.CompletionListener completionListener);

    /**
     * Matching takes a stream or a file and reports MobileSyncMatch values through a MatchListener
     * rather than a MediaListener.
     */
    void matchMedia(InputStream stream);

    void matchMedia(InputStream stream, MobileSync.MatchListener matchListener);

    void matchMedia(InputStream stream, MobileSync.MatchListener matchListener, MobileSync.CompletionListener completionListener);

    void matchMedia(File file);

    void matchMedia(File file, MobileSync.MatchListener matchListener);

    void matchMedia(File file, MobileSync.MatchListener matchListener, MobileSync.CompletionListener completionListener);

    /**
     * Redeclared without a throws clause, so closing the session, whether directly or through
     * try-with-resources, needs no handling of the checked Exception that AutoCloseable.close
     * allows.
     */
    @Override
    void close();

    //******************************************************************************************************************
    // listener interfaces
    //******************************************************************************************************************

    public interface SessionCallback {
        /**
         * Every hook has an empty default body, so an implementation overrides only the events it
         * needs. Each operation family has a Finished hook and a Failed hook, and the Failed hook
         * takes a MobileSyncException.
         */
        default void onLoadingFinished(MobileSyncSession session) {
        }

        default void onLoadingFailed(MobileSyncSession session, MobileSyncException exception) {
        }

        default void onSavingFinished(MobileSyncSession session) {
        }

        default void onSavingFailed(MobileSyncSession session, MobileSyncException exception) {
        }

        default void onArchivingFinished(MobileSyncSession session) {
        }

        default void onArchivingFailed(MobileSyncSession session, MobileSyncException exception) {
        }

        default void onExtractingFinished(MobileSyncSession session) {
        }

        default void onExtractingFailed(MobileSyncSession session, MobileSyncException exception) {
        }

        default void onMediaRegistrationFinished(MobileSyncSession session) {
        }

        default void onMediaRegistrationFailed(MobileSyncSession session, MobileSyncException exception) {
        }

        default void onMediaUnregistrationFinished(MobileSyncSession session) {
        }

        default void onMediaUnregistrationFailed(MobileSyncSession session, MobileSyncException exception) {
        }

        default void onMediaSelectionFinished(MobileSyncSession session) {
        }

        default void onMediaSelectionFailed(MobileSyncSession session, MobileSyncException exception) {
        }

        default void onMediaReadingFinished(MobileSyncSession session) {
        }

        default void onMediaReadingFailed(MobileSyncSession session, MobileSyncException exception) {
        }

        default void onMediaMatchingFinished(MobileSyncSession session) {
        }

        default void onMediaMatchingFailed(MobileSyncSession session, MobileSyncException exception) {
        }

        /**
         * Per-item hooks carry a File for archiving and extraction, a MobileSyncMedia for the
         * media operations and a MobileSyncMatch for matching. Loading and saving have no per-item
         * hook.
         */
        default void onFileArchived(MobileSyncSession session, File archiveFile) {
        }

        default void onFileExtracted(MobileSyncSession session, File file) {
        }

        default void onMediaRegistered(MobileSyncSession session, MobileSyncMedia media) {
        }

        default void onMediaUnregistered(MobileSyncSession session, MobileSyncMedia media) {
        }

        default void onMediaSelected(MobileSyncSession session, MobileSyncMedia media) {
        }

        default void onMediaRead(MobileSyncSession session, MobileSyncMedia media) {
        }

        default void onMediaMatched(MobileSyncSession session, MobileSyncMatch match) {
        }
    }
}
