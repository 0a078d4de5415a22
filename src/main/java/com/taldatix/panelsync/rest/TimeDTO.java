package com.taldatix.panelsync.rest;

import java.util.Date;

/**
 * The server time, parsed by Gson from {"now": "<date>"}.
 */
public class TimeDTO {
    private Date now;

    public Date getNow() {
        return now;
    }
}
