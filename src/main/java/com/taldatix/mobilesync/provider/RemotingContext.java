/*
 * Declares remote access through three calls: a timeout value, a fetch by URL, and a send of a
 * payload with a content type. The fetch and the send both return bytes and may throw IOException.
 * The Wrapper forwards all three to one non-null delegate, so a subclass can override a single
 * call such as doPost and inherit the others.
 */
package com.taldatix.mobilesync.provider;

import java.io.IOException;
import java.net.URL;
import java.util.Objects;

/**
 * Provides access to REST interface.
 *
 */
@Provider
public interface RemotingContext {

    abstract class Wrapper implements RemotingContext {

        private final RemotingContext context;

        /**
         * Creates a new wrapper instance.
         *
         * @param context The context of runtime.
         */
        public Wrapper(RemotingContext context) {
            super();
            Objects.requireNonNull(context);
            this.context = context;
        }

        @Override
        public int getRemotingTimeout() {
            return this.context.getRemotingTimeout();
        }

        @Override
        public byte[] doGet(URL url) throws IOException {
            return this.context.doGet(url);
        }

        @Override
        public byte[] doPost(URL url, byte[] content, String contentType) throws IOException {
            // The content and contentType reach the delegate exactly as given; the wrapper adds
            // nothing to the request.
            return this.context.doPost(url, content, contentType);
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) return true;
            // The exact class match makes two different Wrapper subclasses over one delegate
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

    int getRemotingTimeout();

    byte[] doGet(URL url) throws IOException;

    byte[] doPost(URL url, byte[] payload, String contentType) throws IOException;

}
