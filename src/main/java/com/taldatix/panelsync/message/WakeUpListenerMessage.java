/*
 * Carries no data of its own. A matching Delegate receives wakeUp with two optional scores and a
 * permission flag.
 */
package com.taldatix.panelsync.message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;

public final class WakeUpListenerMessage implements
        AppKitMessage<WakeUpListenerMessage.Delegate> {
    @Override
    public Class<Delegate> getDelegateClass() {
        return Delegate.class;
    }

    @Override
    public String toString() {
        // Unlike the other messages, prints the bare name, "WakeUpListener", without parentheses.
        return String.format("%s", name());
    }

    public static Type TYPE = new Type();

    @Override public @NonNull String name() { return "WakeUpListener"; }
    @Override public @Nullable Delegate cast(@NonNull AppKitMessageDelegate callback) {
        // The unqualified Delegate here resolves to this class's nested interface.
        return callback instanceof Delegate ? (Delegate) callback : null;
    }

    public final static class Type implements
            Condition,
            Cast<WakeUpListenerMessage> {

        @Override public boolean is(@NonNull AppKitMessage<?> message) {
            // Exact class comparison, so only WakeUpListenerMessage instances match because the
            // class is final.
            Class c = message.getClass(); return WakeUpListenerMessage.class == c;
        }

        @Override public @Nullable WakeUpListenerMessage as(
                @NonNull AppKitMessage<?> message) {
            // Returns the same object narrowed, or null when is rejects it.
            return is(message) ? (WakeUpListenerMessage) message : null;
        }
    }

    public interface Delegate extends AppKitMessageDelegate {

        /**
         * score and startOfDayScore are boxed Integers, so implementations must handle null.
         */
        void wakeUp(Integer score, Integer startOfDayScore, boolean hasPermission);
    }
}
