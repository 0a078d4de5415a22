package com.taldatix.panelsync.state;

import com.taldatix.panelsync.RejectReason;

import java.util.EnumSet;

import org.quanodor.appkit.AppKitState;

/**
 * Ready to monitor but not capturing, possibly because the last start was rejected or with an automatic restart pending.
 */
public final class InactiveState implements AppKitState {

    public static final Type TYPE = new Type();

    // Never null: callers call contains and equals on it directly.
    private final EnumSet<RejectReason> rejectReason;
    private final boolean autoStart;

    public InactiveState() {
        this(EnumSet.noneOf(RejectReason.class), false);
    }

    public InactiveState(EnumSet<RejectReason> rejectReason) {
        this(rejectReason, false);
    }

    public InactiveState(boolean autoStart) {
        this(EnumSet.noneOf(RejectReason.class), autoStart);
    }

    private InactiveState(EnumSet<RejectReason> rejectReason, boolean autoStart) {
        this.rejectReason = rejectReason;
        this.autoStart = autoStart;
    }

    public EnumSet<RejectReason> getRejectReason() {
        return rejectReason;
    }

    /**
     * True when monitoring stopped by itself and is to start again.
     */
    public boolean isAutoStart() {
        return autoStart;
    }

    @Override
    public String name() {
        return "Inactive";
    }

    @Override
    public String toString() {
        return name();
    }

    public static final class Type implements AppKitState.Condition, AppKitState.Cast<InactiveState> {

        @Override
        public boolean is(AppKitState state) {
            return state instanceof InactiveState;
        }

        @Override
        public InactiveState as(AppKitState state) {
            // Null for any other state, so callers can test the result.
            return is(state) ? (InactiveState) state : null;
        }
    }
}
