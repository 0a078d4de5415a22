package com.taldatix.panelsync;

import java.util.Date;

/**
 * Dates are stored as passed in, but each getter returns a copy.
 */
public final class Invite {
    private final Date timestamp;
    private final Date acceptTimestamp;
    private final boolean open;

    public Invite(Date timestamp, Date acceptTimestamp, boolean open) {
        this.timestamp = timestamp;
        this.acceptTimestamp = acceptTimestamp;
        this.open = open;
    }

    public Date getAcceptTimestamp() {
        // A copy keeps callers from changing the stored date. Null stays null.
        return acceptTimestamp == null ? null : new Date(acceptTimestamp.getTime());
    }

    public Date getTimestamp() {
        return timestamp == null ? null : new Date(timestamp.getTime());
    }

    public boolean isOpen() {
        return open;
    }
}
