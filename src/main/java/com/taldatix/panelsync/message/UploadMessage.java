/*
 * Asks for a local file to be uploaded under a category string, and defines the Delegate callbacks
 * that report the outcome for each file. Unlike the token messages, its Type helper has no
 * two-argument cast, so callbacks are narrowed only through the instance cast method.
 */
package com.taldatix.panelsync.message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;

public final class UploadMessage
        implements AppKitMessage<UploadMessage.Delegate> {

    private final String category;
    private final File file;

    public UploadMessage(String category, File file) {
        this.category = category;
        this.file = file;
    }

    public String getCategory() {
        return category;
    }

    @Override
    public Class<Delegate> getDelegateClass() {
        return Delegate.class;
    }

    public File getFile() {
        return file;
    }

    @Override
    public String toString() {
        // Includes both fields and formats the File through its own toString.
        return String.format("%s(category=%s, file=%s)",
                name(), getCategory(), getFile());
    }

    public static Type TYPE = new Type();

    @Override public @NonNull String name() { return "Upload"; }
    @Override public @Nullable Delegate cast(@NonNull AppKitMessageDelegate callback) {
        return callback instanceof UploadMessage.Delegate ? (UploadMessage.Delegate) callback : null;
    }

    public final static class Type implements
        Condition,
        Cast<UploadMessage> {

        @Override public boolean is(@NonNull AppKitMessage<?> message) {
            Class c = message.getClass(); return UploadMessage.class == c;
        }

        @Override public @Nullable UploadMessage as(@NonNull AppKitMessage<?> message) {
            return is(message) ? (UploadMessage) message : null;
        }
    }

    /**
     * Both callbacks pass back the File, so each outcome can be matched to the upload it belongs
     * to.
     */
    public interface Delegate extends AppKitMessageDelegate {

        void uploaded(File file);
        void failure(File file, String message);
    }
}
