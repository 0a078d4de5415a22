package com.taldatix.panelsync.rest;

import java.util.Date;

/**
 * Read-only invite state with an open flag and two timestamps. With no setters, its values come
 * only by reflection.
 */
public class InviteDTO {
    private boolean open;
    private Date timestamp;
    private Date acceptTimestamp;

    public Date getAcceptTimestamp() {
        return acceptTimestamp;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public boolean isOpen() {
        return open;
    }
}
