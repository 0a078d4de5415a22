/*
 * Announces that one or more Permission values changed, answered through the no-op delegate. The
 * no-argument constructor covers every permission and the single-value one wraps it in a
 * one-element set, both funnelling into the set constructor. getPermissions never returns null,
 * and the shared TYPE recognises and narrows instances by exact class.
 */
package com.taldatix.panelsync.message;

import com.taldatix.panelsync.Permission;

import java.util.EnumSet;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;

public final class PermissionChangedMessage implements AppKitMessage<AppKitMessageDelegate.NoOp>
{
    private final EnumSet<Permission> permissions;

    public PermissionChangedMessage()
    {
        this(EnumSet.allOf(Permission.class));
    }

    public PermissionChangedMessage(final Permission permission)
    {
        // EnumSet.of throws NullPointerException for a null permission.
        this(EnumSet.of(permission));
    }

    public PermissionChangedMessage(final EnumSet<Permission> permissions)
    {
        // Stored by reference, so later changes to the caller's set are visible; null is accepted
        // and handled by getPermissions.
        this.permissions = permissions;
    }

    public final EnumSet<Permission> getPermissions()
    {
        // A null set reads as a new empty EnumSet on each call, so toString prints permissions=[]
        // instead of null.
        return (this.permissions == null) ? EnumSet.noneOf(Permission.class) : this.permissions;
    }

    @Override
    public String name()
    {
        return "PermissionChanged";
    }

    @Override
    public String toString()
    {
        return String.format("%s(permissions=%s)", name(), getPermissions());
    }

    public static final class Type implements Condition, Cast<PermissionChangedMessage>
    {
        @Override
        public final boolean is(final AppKitMessage<?> message)
        {
            // A null message throws NullPointerException from getClass.
            return PermissionChangedMessage.class == message.getClass();
        }

        @Override
        public final PermissionChangedMessage as(final AppKitMessage<?> message)
        {
            return is(message) ? (PermissionChangedMessage)message : null;
        }
    }

    @Override public final Class<AppKitMessageDelegate.NoOp> getDelegateClass()
    {
        return AppKitMessageDelegate.NoOp.class;
    }

    @Override public final AppKitMessageDelegate.NoOp cast(final AppKitMessageDelegate callback)
    {
        // Returns null when the callback is not a NoOp.
        return callback instanceof AppKitMessageDelegate.NoOp ? (AppKitMessageDelegate.NoOp)callback : null;
    }

    public static Type TYPE = new Type();
}
