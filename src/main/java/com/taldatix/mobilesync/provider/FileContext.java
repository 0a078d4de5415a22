/*
 * Declares temporary file creation from a prefix and a suffix, plus a Wrapper that forwards the
 * call to a non-null delegate, so a subclass can override it while keeping equality based on that
 * delegate.
 */
package com.taldatix.mobilesync.provider;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

/**
 * Provides access to the file store interface.
 *
 */
@Provider
public interface FileContext {

    abstract class Wrapper implements FileContext {

        private final FileContext context;

        /**
         * Creates a new wrapper instance.
         *
         * @param context The context of runtime.
         */
        public Wrapper(FileContext context) {
            super();
            // Fails fast with NullPointerException, so createTempFile can forward without a check.
            Objects.requireNonNull(context);
            this.context = context;
        }

        @Override
        public File createTempFile(String prefix, String suffix) throws IOException {
            return this.context.createTempFile(prefix, suffix);
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) return true;
            // The exact class match keeps two different Wrapper subclasses around one delegate
            // unequal.
            if (object == null || getClass() != object.getClass()) return false;

            @SuppressWarnings("ClassReferencesSubclass")
            Wrapper wrapper = (Wrapper) object;

            return context.equals(wrapper.context);

        }

        @Override
        public int hashCode() {
            return context.hashCode();
        }

    }

    File createTempFile(String prefix, String suffix) throws IOException;
}
