/*
 * Enables diagnostics broadcasts for a set of DiagnosticsType values, with no reply expected since
 * its delegate is the library's NoOp delegate. The set is copied on the way in and on the way out,
 * so neither the caller's set nor a returned set can change the message. The no-argument
 * constructor selects every type.
 */
package com.taldatix.panelsync.message;

import com.taldatix.panelsync.DiagnosticsType;

import java.util.EnumSet;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;

public final class DiagnosticsMessage implements AppKitMessage<AppKitMessageDelegate.NoOp> {
    
    public static Type TYPE = new Type();

    /**
     * public union type that works like java's instanceof for this message.
     */
    public static final class Type implements Condition, Cast<DiagnosticsMessage> {
        @Override
        public boolean is(AppKitMessage message) {
            final Class c = message.getClass();
            return DiagnosticsMessage.class == c;
        }

        @Override
        public DiagnosticsMessage as(AppKitMessage message) {
            if (is(message)) {
                return (DiagnosticsMessage) message;
            }
            else {
                return null;
            }
        }

        
    }

    /**
    * enables diagnostics broadcasts.
    *
    */
    private final EnumSet<DiagnosticsType> types;

    @Override
    public Class<AppKitMessageDelegate.NoOp> getDelegateClass() {
        return AppKitMessageDelegate.NoOp.class;
    }
    
    public EnumSet<DiagnosticsType> getTypes() {
        // Builds a fresh copy on each call, so mutating the result leaves the stored set
        // unchanged.
        return EnumSet.copyOf(this.types);
    }
    
    @Override
    public String toString() {
        // Calls getTypes, so each formatting copies the set again. The constants are listed in
        // their declaration order, as EnumSet iterates that way.
        return String.format("%s(types=%s)", name(), getTypes());
    }

    /**
     *
     * @param types enables diagnostics broadcasts.
     */
    public DiagnosticsMessage(EnumSet<DiagnosticsType> types) {
        // Copying detaches the message from the caller's set. An empty set stays empty, while a
        // null set throws NullPointerException from EnumSet.copyOf.
        this.types = EnumSet.copyOf(types);
    }

    public DiagnosticsMessage() {
    	// allOf selects every constant of DiagnosticsType, so by default all broadcasts are
    	// enabled.
    	this(EnumSet.allOf(DiagnosticsType.class));
    }

    @Override
    public AppKitMessageDelegate.NoOp cast(AppKitMessageDelegate delegate) {
        if (delegate instanceof AppKitMessageDelegate.NoOp) {
            return (AppKitMessageDelegate.NoOp) delegate;
        }
        else {
            return null;
        }
    }

    @Override
    public String name() {
        return "DiagnosticsBroadcast";
    }

}
