/*
 * Joins all eight capability interfaces into one provider type and supplies a Builder that
 * assembles a provider from separate parts. The Builder puts a single default provider in every
 * slot. Each setter replaces one slot and returns the builder for chaining, and build passes the
 * current slots to a new ContextWrapper. Nothing is checked here: a null default or a null given
 * to a setter is accepted. The built provider then throws IllegalStateException only when a method
 * of that capability is called.
 */
package com.taldatix.mobilesync.provider;

/**
 * Provides access to runtime resources.
 *
 */
@Provider
public interface ContextProvider
        extends RuntimeContext,
        HandlerContext,
        SettingsContext,
        StoreContext,
        FileContext,
        AudioContext,
        RemotingContext,
        PermissionContext {

    /**
     * Builds a new ContextProvider instance.
     *
     */
    public class Builder {

        private RuntimeContext runtimeContext;

        private HandlerContext handlerContext;

        private SettingsContext settingsContext;

        private StoreContext storeContext;

        private FileContext fileContext;

        private AudioContext audioContext;

        private RemotingContext remotingContext;

        private PermissionContext permissionContext;

        /**
         * Every slot starts as defaultProvider, so with no setter calls the built provider
         * forwards each call to that one object; for example setAudioContext(a) alone redirects
         * only the four audio calls to a.
         */
        public Builder(ContextProvider defaultProvider) {
            super();
            this.runtimeContext = defaultProvider;
            this.handlerContext = defaultProvider;
            this.settingsContext = defaultProvider;
            this.storeContext = defaultProvider;
            this.fileContext = defaultProvider;
            this.audioContext = defaultProvider;
            this.remotingContext = defaultProvider;
            this.permissionContext = defaultProvider;
        }

        public Builder setRuntimeContext(RuntimeContext runtimeContext) {
            this.runtimeContext = runtimeContext;
            return this;
        }

        public Builder setHandlerContext(HandlerContext handlerContext) {
            this.handlerContext = handlerContext;
            return this;
        }

        public Builder setSettingsContext(SettingsContext settingsContext) {
            this.settingsContext = settingsContext;
            return this;
        }

        public Builder setStoreContext(StoreContext storeContext) {
            this.storeContext = storeContext;
            return this;
        }

        public Builder setFileContext(FileContext fileContext) {
            this.fileContext = fileContext;
            return this;
        }

        public Builder setAudioContext(AudioContext audioContext) {
            this.audioContext = audioContext;
            return this;
        }

        public Builder setRemotingContext(RemotingContext remotingContext) {
            this.remotingContext = remotingContext;
            return this;
        }

        public Builder setPermissionContext(PermissionContext permissionContext) {
            this.permissionContext = permissionContext;
            return this;
        }

        /**
         * Each call builds a new ContextWrapper from the slots as they are at that moment, whose
         * fields are final, so setter calls made later do not change providers already built.
         */
        public ContextProvider build() {
            return new ContextWrapper(runtimeContext,
                    handlerContext,
                    settingsContext,
                    storeContext,
                    fileContext,
                    audioContext,
                    remotingContext,
                    permissionContext);
        }

    }

}
