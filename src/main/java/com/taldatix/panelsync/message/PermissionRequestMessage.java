/*
 * Carries a request for a set of Permission values, plus an interactive flag, as an AppKit message
 * whose delegate type is NoOp. Every constructor funnels into the two-argument one, so a request
 * with no permissions named covers all Permission constants, and interactive is false unless it is
 * given. The nested Type, shared through the static TYPE, lets a receiver test a generic
 * AppKitMessage by exact class and downcast it. On a mismatch it returns null rather than
 * throwing.
 */
package com.taldatix.panelsync.message;

import com.taldatix.panelsync.Permission;

import java.util.EnumSet;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.AppKitMessageDelegate.NoOp;

public final class PermissionRequestMessage implements AppKitMessage<NoOp> {

    public static PermissionRequestMessage.Type TYPE = new PermissionRequestMessage.Type();

    private final EnumSet<Permission> permissions;
    private final boolean interactive;

    /**
     * Requests every Permission constant, with interactive left false.
     */
    public PermissionRequestMessage() {
        this(EnumSet.allOf(Permission.class), false);
    }

    @Override
    public String name() {
        return "PermissionRequest";
    }

    @Override
    public Class<NoOp> getDelegateClass() {
        return NoOp.class;
    }

    public PermissionRequestMessage(final boolean interactive) {
        this(EnumSet.allOf(Permission.class), interactive);
    }

    /**
     * EnumSet.of builds a fresh one-element set, so this request never shares its set with the
     * caller.
     */
    public PermissionRequestMessage(final Permission permission, final boolean interactive) {
        this(EnumSet.of(permission), interactive);
    }

    public PermissionRequestMessage(Permission permission) {
        this(EnumSet.of(permission));
    }

    public PermissionRequestMessage(EnumSet<Permission> permissions) {
        this(permissions, false);
    }

    /**
     * The set is kept as passed, not copied, so later changes the caller makes to it show up in
     * getPermissions and toString.
     */
    public PermissionRequestMessage(final EnumSet<Permission> permissions, final boolean interactive) {
        this.permissions = permissions;
        this.interactive = interactive;
    }

    /**
     * A null set given to the constructor comes back as a new empty set, so callers never receive
     * null.
     */
    public EnumSet<Permission> getPermissions() {
        EnumSet<Permission> result;
        if (permissions == null) {
            result = EnumSet.noneOf(Permission.class);
        } else {
            result = permissions;
        }
        return result;
    }

    public boolean isInteractive() {
        return interactive;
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
        return String.format("%s(permissions=%s, interactive=%b)", name(), getPermissions(), isInteractive());
    }

    public static final class Type
            implements AppKitMessage.Condition,
            AppKitMessage.Cast<PermissionRequestMessage> {

        /**
         * Compares the exact runtime class, so a null message throws NullPointerException from
         * getClass.
         */
        @Override
        public boolean is(AppKitMessage<?> message) {
            Class<?> c = message.getClass();
            return PermissionRequestMessage.class == c;
        }

        @Override
        public PermissionRequestMessage as(AppKitMessage<?> message) {
            PermissionRequestMessage result;
            if (is(message)) {
                result = (PermissionRequestMessage) message;
            } else {
                result = null;
            }
            return result;
        }

    }

}
