/*
 * Declares a string key-value store: readStore fetches a value by key and writeStore saves one,
 * and both may throw IOException. The Wrapper forwards both calls to one non-null delegate, so a
 * subclass can intercept reads or writes alone. Two wrappers are equal only when they are the same
 * subclass over equal delegates.
 */
package com.taldatix.mobilesync.provider;

import java.io.IOException;
import java.util.Objects;

/**
 * Provides access to the application store interface.
 *
 */
@Provider
public interface StoreContext {

    abstract class Wrapper implements StoreContext {

        private final StoreContext context;

        /**
         * Creates a new wrapper instance.
         *
         * @param context The context of runtime.
         */
        public Wrapper(StoreContext context) {
            super();
            Objects.requireNonNull(context);
            this.context = context;
        }

        @Override
        public String readStore(String key) throws IOException {
            return this.context.readStore(key);
        }

        @Override
        public void writeStore(String key, String value) throws IOException {
            // Exceptions from the delegate propagate unchanged, and the wrapper keeps no copy of
            // the values it writes.
            this.context.writeStore(key, value);
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) return true;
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

    String readStore(String key) throws IOException;

    void writeStore(String key, String value) throws IOException;

}
