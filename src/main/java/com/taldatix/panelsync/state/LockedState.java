package com.taldatix.panelsync.state;

import org.quanodor.appkit.AppKitState;

/**
 * No account: the runtime starts here and returns here on reset.
 */
public final class LockedState implements AppKitState {

    public static final Type TYPE = new Type();

    @Override
    public String name() {
        return "Locked";
    }

    @Override
    public String toString() {
        return name();
    }

    public static final class Type implements AppKitState.Condition, AppKitState.Cast<LockedState> {

        @Override
        public boolean is(AppKitState state) {
            return state instanceof LockedState;
        }

        @Override
        public LockedState as(AppKitState state) {
            // Null for any other state, so callers can test the result.
            return is(state) ? (LockedState) state : null;
        }
    }
}
