/*
 * Declares a single boolean permission query on a string value, plus a Wrapper that forwards it to
 * a non-null delegate and bases equals and hashCode on that delegate.
 */
package com.taldatix.mobilesync.provider;

import java.util.Objects;

@Provider
public interface PermissionContext {

    abstract class Wrapper implements PermissionContext {

        private final PermissionContext context;

        /**
         * Creates a new wrapper instance.
         *
         * @param context The context of runtime.
         */
        public Wrapper(PermissionContext context) {
            super();
            Objects.requireNonNull(context);
            this.context = context;
        }

        @Override
        public boolean hasPermission(String value) {
            return this.context.hasPermission(value);
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) return true;
            // Instances of different Wrapper subclasses never compare equal, even around the same
            // delegate.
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
    boolean hasPermission(String value);
}
