package com.taldatix.panelsync.state;

import org.quanodor.appkit.AppKitState;

/**
 * Signed in, onboarding not yet finished (the screens call this state "ready").
 */
public final class AuthenticatedState implements AppKitState {

    public static final Type TYPE = new Type();

    @Override
    public String name() {
        return "Ready";
    }

    @Override
    public String toString() {
        return name();
    }

    public static final class Type implements AppKitState.Condition, AppKitState.Cast<AuthenticatedState> {

        @Override
        public boolean is(AppKitState state) {
            return state instanceof AuthenticatedState;
        }

        @Override
        public AuthenticatedState as(AppKitState state) {
            // Null for any other state, so callers can test the result.
            return is(state) ? (AuthenticatedState) state : null;
        }
    }
}
