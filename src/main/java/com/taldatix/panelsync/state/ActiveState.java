package com.taldatix.panelsync.state;

import org.quanodor.appkit.AppKitState;

/**
 * Capturing audio.
 */
public final class ActiveState implements AppKitState {

    public static final Type TYPE = new Type();

    private final boolean interactive;
    private final boolean internal;
    private final boolean captureWhileSuspended;

    public ActiveState(boolean interactive, boolean internal, boolean captureWhileSuspended) {
        this.interactive = interactive;
        this.internal = internal;
        this.captureWhileSuspended = captureWhileSuspended;
    }

    /**
     * True when the user started the capture.
     */
    public boolean isInteractive() {
        return interactive;
    }

    /**
     * True when the capture records the device playback instead of the microphone.
     */
    public boolean isInternal() {
        return internal;
    }

    public boolean isCaptureWhileSuspended() {
        return captureWhileSuspended;
    }

    @Override
    public String name() {
        return "Active";
    }

    @Override
    public String toString() {
        return name();
    }

    public static final class Type implements AppKitState.Condition, AppKitState.Cast<ActiveState> {

        @Override
        public boolean is(AppKitState state) {
            return state instanceof ActiveState;
        }

        @Override
        public ActiveState as(AppKitState state) {
            // Null for any other state, so callers can test the result.
            return is(state) ? (ActiveState) state : null;
        }
    }
}
