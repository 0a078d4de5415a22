/*
 * Declares lookup of string settings by key in two variants, plain and secure, plus a Wrapper that
 * forwards both to a non-null delegate. A Wrapper's equals and hashCode depend only on its exact
 * subclass and its delegate.
 */
package com.taldatix.mobilesync.provider;

import java.util.Objects;

/**
 * Provides access to the settings interface.
 *
 */
@Provider
public interface SettingsContext {

    abstract class Wrapper implements SettingsContext {

        private final SettingsContext context;

        /**
         * Creates a new wrapper instance.
         *
         * @param context The context of runtime.
         */
        public Wrapper(SettingsContext context) {
            super();
            Objects.requireNonNull(context);
            this.context = context;
        }

        @Override
        public String getSetting(String key) {
            // Returns the delegate's value as is, null included; no default is put in its place
            // here.
            return this.context.getSetting(key);
        }

        @Override
        public String getSecureSetting(String key) {
            return this.context.getSecureSetting(key);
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

    String getSetting(String key);

    String getSecureSetting(String key);

}
