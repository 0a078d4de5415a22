/*
 * Wraps one or more File objects and an immediate flag in an AppKit message answered through the
 * no-op delegate. The single-file constructors store an immutable singleton list, the list
 * constructors store a read-only copy, and immediate defaults to false. toString shortens long
 * lists, and the nested Type, shared as TYPE, matches and narrows messages by exact class.
 */
package com.taldatix.panelsync.message;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;

public final class FileMessage implements AppKitMessage<AppKitMessageDelegate.NoOp>
{
    private final List<File> files;

    private final boolean immediate;

    public FileMessage(final File file)
    {
        this(file, false);
    }

    public FileMessage(final File file, final boolean immediate)
    {
        // The singleton list cannot be modified and accepts a null file without complaint.
        files = Collections.singletonList(file);
        this.immediate = immediate;
    }

    public FileMessage(final List<File> files)
    {
        this(files, false);
    }

    public FileMessage(final List<File> files, final boolean immediate)
    {
        // Copying before wrapping detaches the stored list from the caller's, so later edits to
        // the argument have no effect; a null list throws NullPointerException.
        this.files = Collections.unmodifiableList(new ArrayList<>(files));
        this.immediate = immediate;
    }


    public final List<File> getFiles()
    {
        return files;
    }

    public final boolean isImmediate()
    {
        return immediate;
    }

    @Override public String name()
    {
        return "File";
    }

    @Override
    public String toString()
    {
        // Lists of zero or one file print whole, while longer ones print the first file plus a
        // count of the rest, so three files give [first, 2...].
        return String.format("%s(files=%s, immediate=%b)", name(), getFiles().size() <= 1 ? getFiles() : String.format(Locale.getDefault(), "[%s, %d...]", getFiles().get(0), getFiles().size() - 1), isImmediate());
    }

    public static final class Type implements Condition, Cast<FileMessage>
    {
        @Override
        public final boolean is(final AppKitMessage message)
        {
            return FileMessage.class == message.getClass();
        }

        @Override
        public final FileMessage as(final AppKitMessage message)
        {
            // A message that does not match yields null instead of a ClassCastException.
            return is(message) ? (FileMessage)message : null;
        }
    }

    @Override public final Class<AppKitMessageDelegate.NoOp> getDelegateClass()
    {
        return AppKitMessageDelegate.NoOp.class;
    }

    @Override public final AppKitMessageDelegate.NoOp cast(final AppKitMessageDelegate callback)
    {
        return callback instanceof AppKitMessageDelegate.NoOp ? (AppKitMessageDelegate.NoOp)callback : null;
    }

    public static Type TYPE = new Type();
}
