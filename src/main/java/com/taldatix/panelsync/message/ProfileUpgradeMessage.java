/*
 * Defines a ProfileUpgrade message carrying one alwaysOn flag, with NoOp as its delegate type. The
 * no-argument constructor passes false to the flag constructor, and toString reports the flag, for
 * example ProfileUpgrade(alwaysOn=false). The nested Type, shared as TYPE, recognizes the message
 * by exact class and downcasts it. On a mismatch it returns null.
 */
package com.taldatix.panelsync.message;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.AppKitMessageDelegate.NoOp;

public final class ProfileUpgradeMessage implements AppKitMessage<NoOp> {

    public static Type TYPE = new Type();

    private final boolean alwaysOn;

    /**
     * Defaults alwaysOn to false.
     */
    public ProfileUpgradeMessage() {
        this(false);
    }

    @Override
    public String name() {
        return "ProfileUpgrade";
    }

    @Override
    public Class<NoOp> getDelegateClass() {
        return NoOp.class;
    }

    public ProfileUpgradeMessage(final boolean alwaysOn) {
        this.alwaysOn = alwaysOn;
    }

    public boolean isAlwaysOn() {
        return alwaysOn;
    }

    @Override
    public NoOp cast(final AppKitMessageDelegate delegate) {
        AppKitMessageDelegate.NoOp result;
        if (delegate instanceof AppKitMessageDelegate.NoOp) {
            result = (AppKitMessageDelegate.NoOp) delegate;
        } else {
            result = null;
        }
        return result;
    }

    @Override
    public String toString() {
        return String.format("%s(alwaysOn=%b)", name(), isAlwaysOn());
    }

    public static final class Type
            implements
                AppKitMessage.Condition, AppKitMessage.Cast<ProfileUpgradeMessage> {

        @Override
        public boolean is(AppKitMessage<?> message) {
            Class<?> c = message.getClass();
            return ProfileUpgradeMessage.class == c;
        }

        @Override
        public ProfileUpgradeMessage as(AppKitMessage<?> message) {
            ProfileUpgradeMessage result;
            if (is(message)) {
                result = (ProfileUpgradeMessage) message;
            } else {
                result = null;
            }
            return result;
        }

    }

}
