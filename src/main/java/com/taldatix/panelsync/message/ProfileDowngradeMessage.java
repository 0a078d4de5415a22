/*
 * Defines a ProfileDowngrade message holding a single offline flag, with NoOp as its delegate
 * type. The no-argument constructor delegates to the flag constructor with false. toString prints
 * the flag, for example ProfileDowngrade(offline=true). The nested Type, shared as TYPE, matches a
 * message by exact class and downcasts it, returning null for any other message.
 */
package com.taldatix.panelsync.message;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.AppKitMessageDelegate.NoOp;

public final class ProfileDowngradeMessage implements AppKitMessage<NoOp> {

    public static Type TYPE = new Type();

    private final boolean offline;

    /**
     * Defaults offline to false.
     */
    public ProfileDowngradeMessage() {
        this(false);
    }

    @Override
    public String name() {
        return "ProfileDowngrade";
    }

    @Override
    public Class<NoOp> getDelegateClass() {
        return NoOp.class;
    }

    public ProfileDowngradeMessage(final boolean offline) {
        this.offline = offline;
    }

    public boolean isOffline() {
        return offline;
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
        return String.format("%s(offline=%b)", name(), isOffline());
    }

    public static final class Type
            implements AppKitMessage.Condition,
            AppKitMessage.Cast<ProfileDowngradeMessage> {

        @Override
        public boolean is(AppKitMessage<?> message) {
            Class<?> c = message.getClass();
            return ProfileDowngradeMessage.class == c;
        }

        @Override
        public ProfileDowngradeMessage as(AppKitMessage<?> message) {
            ProfileDowngradeMessage result;
            if (is(message)) {
                result = (ProfileDowngradeMessage) message;
            } else {
                result = null;
            }
            return result;
        }

    }

}
