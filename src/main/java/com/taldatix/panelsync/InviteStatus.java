package com.taldatix.panelsync;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts of sent and accepted invites, the invites themselves, and how many are left.
 */
public final class InviteStatus {
    private final List<Invite> invites;
    private final int invitesSent;
    private final int invitesAccepted;
    /**
     * Null means there is no limit on invites.
     */
    private final Integer invitesLeft;

    public InviteStatus(List<Invite> invites, int invitesSent, int invitesAccepted, Integer invitesLeft) {
        this.invites = invites;
        this.invitesSent = invitesSent;
        this.invitesAccepted = invitesAccepted;
        this.invitesLeft = invitesLeft;
    }

    public List<Invite> getInvites() {
        // Returns a new list each call. The constructor keeps the caller's list itself.
        return new ArrayList<>(invites);
    }

    public int getInvitesAccepted() {
        return invitesAccepted;
    }

    public Integer getInvitesLeft() {
        return invitesLeft;
    }

    public int getInvitesSent() {
        return invitesSent;
    }

    /**
     * True exactly when invitesLeft is null.
     */
    public boolean isUnlimitedInvites() {
        return invitesLeft == null;
    }
}
