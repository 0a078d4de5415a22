package com.taldatix.panelsync.state;

import org.quanodor.appkit.AppKitState;

/**
 * Monitoring paused until a given time.
 */
public final class SuspendedState implements AppKitState {

    public static final Type TYPE = new Type();

    private final long until;

    public SuspendedState(long until) {
        this.until = until;
    }

    /**
     * Epoch milliseconds when the suspension ends; 0 means indefinitely.
     */
    public long until() {
        return until;
    }

    @Override
    public String name() {
        return "Suspended";
    }

    @Override
    public String toString() {
        return name();
    }

    public static final class Type implements AppKitState.Condition, AppKitState.Cast<SuspendedState> {

        @Override
        public boolean is(AppKitState state) {
            return state instanceof SuspendedState;
        }

        @Override
        public SuspendedState as(AppKitState state) {
            // Null for any other state, so callers can test the result.
            return is(state) ? (SuspendedState) state : null;
        }
    }
}
