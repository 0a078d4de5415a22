/*
 * Declares how callers get Android threading objects: a HandlerThread with a given name, a Handler
 * with no thread given, and a Handler bound to a given HandlerThread. The nested Wrapper forwards
 * all three calls to one non-null delegate, so a subclass can replace just one of them. A Wrapper
 * equals only an instance of the same subclass holding an equal delegate.
 */
package com.taldatix.mobilesync.provider;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.Objects;

/**
 * Handler interface.
 *
 */
@Provider
public interface HandlerContext {

    HandlerThread createHandlerThread(String threadName);

    Handler createHandler();

    Handler createHandler(HandlerThread mHandlerThread);

    abstract class Wrapper implements HandlerContext {

        private final HandlerContext context;

        /**
         * Creates a new wrapper instance.
         *
         * @param context The context of runtime.
         */
        public Wrapper(HandlerContext context) {
            super();
            // A null delegate is rejected here with NullPointerException rather than at the first
            // forwarded call.
            Objects.requireNonNull(context);
            this.context = context;
        }

        @Override
        public HandlerThread createHandlerThread(String threadName) {
            return this.context.createHandlerThread(threadName);
        }

        @Override
        public Handler createHandler() {
            return this.context.createHandler();
        }

        @Override
        public Handler createHandler(HandlerThread mHandlerThread) {
            // The thread is handed to the delegate as given, with no null check at this level.
            return this.context.createHandler(mHandlerThread);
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
}
