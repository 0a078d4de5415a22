package com.taldatix.panelsync.plugins;

import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.Feature;
import com.taldatix.panelsync.Invite;
import com.taldatix.panelsync.InviteStatus;
import com.taldatix.panelsync.RewardsMultiplier;
import com.taldatix.panelsync.Time;
import com.taldatix.panelsync.message.InviteRequestMessage;
import com.taldatix.panelsync.message.InviteStatusMessage;
import com.taldatix.panelsync.message.RewardsMessage;
import com.taldatix.panelsync.provider.SyncSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.plugin.MessageRegistration;

/**
 * Reports the invite multiplier on RewardsMessage and remembers that an invite was requested.
 */
@MessageRegistration({
    RewardsMessage.class,
    InviteRequestMessage.class
})
public final class RewardsInvitePlugin extends FeaturePlugin {
    private boolean inviteRequested;
    private SyncSettings provider;

    /**
     * Computes the end date of the multiplier given multiplier timeframe and accepted invites.
     *
     * @param invites The list of invites.
     * @param now The time in milliseconds (UTC) to compute the end date, usually "now".
     * @param multiplierTime The time in milliseconds of the duration of the multiplier for a
     * single invite acceptance.
     * @return The end date of the multiplier or null if not in effect.
     */
    private Date computeMultiplierEndDate(
            List<Invite> invites, long now, long multiplierTime) {

        // Only accepted invites count. Returns null when none are accepted or the stacked time has
        // already run out.
        List<Date> acceptDates = new ArrayList<>();
        for (Invite invite : invites) {
            Date acceptTimestamp = invite.getAcceptTimestamp();
            if (acceptTimestamp != null) {
                acceptDates.add(acceptTimestamp);
            }
        }

        if (acceptDates.isEmpty()) {
            return null;
        }

        // Ascending order lets each acceptance either extend the current chain or start a new one.
        Collections.sort(acceptDates);
        Iterator<Date> it = acceptDates.iterator();
        Date lastAcceptDate = it.next();
        // endTime is measured from lastAcceptDate, the start of the current chain.
        long endTime = multiplierTime;
        while (it.hasNext()) {
            Date accept = it.next();
            // Example with multiplierTime 10: accepts at 0 and 5 with now 12 stack to an end at
            // 20. Accepts at 0 and 30 with now 32 restart at 30 and end at 40.
            if (lastAcceptDate.getTime() + endTime < now &&
                    lastAcceptDate.getTime() + endTime < accept.getTime()) {
                // The multiplier expired before this acceptance, so a new one starts here.
                lastAcceptDate = accept;
                endTime = multiplierTime;
            } else {
                endTime += multiplierTime;
            }
        }

        // Converts the chain duration into the time left after now.
        endTime -= now - lastAcceptDate.getTime();
        return endTime > 0? new Date(now + endTime) : null;
    }

    private List<Invite> fetchInvites() {
        // Stays null if the status request fails; callers treat null as unknown rather than empty.
        final AtomicReference<List<Invite>> result = new AtomicReference<>();
        this.context.sendSynchronous(new InviteStatusMessage(true),
                new InviteStatusMessage.Delegate() {
            @Override
            public void inviteStatus(InviteStatus inviteStatus) {
                result.set(inviteStatus.getInvites());
            }

            @Override
            public void failure(String message) {}
        });
        return result.get();
    }

    private boolean isUserInfoMissing() {
        // If user info isn't required, then invite is never marked as missing user info.
        if (!Configuration.of(this.context.getConfiguration()).isUserInfoRequiredForInvite()) {
            return false;
        }

        // Else, it is missing unless the provider's flag is set.
        return this.provider.getUserInfoComplete() == null ||
                !this.provider.getUserInfoComplete();
    }

    @Override
    protected boolean shouldRequest(boolean interactive) {
        // Invite can only be requested if user didn't request an invite, and if user info is
        // present.
        if (this.inviteRequested || this.isUserInfoMissing()) {
            return false;
        }

        // Requested interactively, or when there are no invites and the prompt is enabled.
        boolean requestInvite = false;
        List<Invite> invites = this.fetchInvites();
        // A failed fetch (null) does not count as having no invites.
        if (invites != null && invites.isEmpty()) {
            requestInvite = true;
        }

        // Interactive requests bypass the invite-list and prompt checks, but not the checks above.
        return interactive || (requestInvite && !this.isBackgroundBlocked());
    }

    @Override
    protected Feature getFeature() {
        return Feature.INVITE;
    }

    @Override
    protected boolean isBackgroundBlocked() {
        Configuration config = Configuration.of(this.context.getConfiguration());
        return !config.isInviteFeaturePromptEnabled();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.provider = this.context.getProvider(SyncSettings.class);
    }

    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(
            AppKitMessage<T> message, final T delegate) throws Exception {
        // The base handler runs for every message first, and its result is ignored.
        super.onMessage(message, delegate);
        RewardsMessage rewardsMessage = RewardsMessage.TYPE.as(message);
        if (rewardsMessage != null) {
            // Without the requirements, no multiplier is applied to the rewards message.
            if(!this.context.isAvailable(this.getRequirements())) {
                return true;
            }

            if (this.isUserInfoMissing()) {
                // Can't use invites unless user info is provided.
                return true;
            }

            Configuration config = Configuration.of(this.context.getConfiguration());
            List<Invite> invites = this.fetchInvites();
            if (invites != null) {
                float multiplierRate = config.getMultiplierRate(Feature.INVITE);
                long inviteMultiplierTime = config.getInviteMultiplierTime();
                long now = Time.instance().now();
                Date endDate = this.computeMultiplierEndDate(invites, now, inviteMultiplierTime);
                boolean active = endDate != null && now < endDate.getTime();
                rewardsMessage.apply(new RewardsMultiplier(Feature.INVITE, multiplierRate, active,
                        endDate, EnumSet.of(Feature.MONITOR), false));
            }
        } else if (InviteRequestMessage.TYPE.is(message)) {
            // This is never reset here, so shouldRequest returns false for the rest of this
            // instance's life.
            this.inviteRequested = true;
        }

        return true;
    }

    @Override
    protected boolean isFeatureAvailable() {
        // Always false for this plugin.
        return false;
    }
}
