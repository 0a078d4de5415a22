/*
 * Carries a set of Feature values and an interactive flag as an AppKit message answered through
 * the no-op delegate, so it expects no reply. Every convenience constructor funnels into the
 * two-argument constructor, which defaults to all features and a non-interactive request. The
 * nested Type object, shared through TYPE, recognises instances by exact class and narrows a
 * generic message to this type, returning null when it does not match.
 */
package com.taldatix.panelsync.message;

import com.taldatix.panelsync.Feature;

import java.util.EnumSet;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;

public final class FeatureRequestMessage implements AppKitMessage<AppKitMessageDelegate.NoOp>
{
    private final EnumSet<Feature> features;

    private final boolean interactive;

    public FeatureRequestMessage()
    {
        // With no arguments every constant of the Feature enum is requested, and interactive stays
        // false through the one-argument set constructor.
        this(EnumSet.allOf(Feature.class));
    }

    public FeatureRequestMessage(final boolean interactive)
    {
        this(EnumSet.allOf(Feature.class), interactive);
    }

    public FeatureRequestMessage(final Feature feature)
    {
        // EnumSet.of rejects a null feature with NullPointerException, so a single feature must be
        // non-null.
        this(EnumSet.of(feature));
    }

    public FeatureRequestMessage(final EnumSet<Feature> features)
    {
        this(features, false);
    }

    public FeatureRequestMessage(final Feature features, final boolean interactive)
    {
        this(EnumSet.of(features), interactive);
    }

    public FeatureRequestMessage(final EnumSet<Feature> features, final boolean interactive)
    {
        // The caller's set is kept by reference, not copied, so changes made to it afterwards show
        // through getFeatures and toString.
        this.features = features;
        this.interactive = interactive;
    }

    public final EnumSet<Feature> getFeatures()
    {
        // A null set given to the constructor reads as a fresh empty set on each call, so callers
        // and toString never see null.
        return (this.features == null) ? EnumSet.noneOf(Feature.class) : this.features;
    }

    public final boolean isInteractive()
    {
        return interactive;
    }

    @Override
    public String name()
    {
        return "FeatureRequest";
    }

    @Override
    public String toString()
    {
        return String.format("%s(features=%s, interactive=%b)", name(), getFeatures(), isInteractive());
    }

    public static final class Type implements Condition, Cast<FeatureRequestMessage>
    {
        @Override
        public final boolean is(final AppKitMessage<?> message)
        {
            // Compares the exact runtime class; a null message throws NullPointerException from
            // getClass.
            return FeatureRequestMessage.class == message.getClass();
        }

        @Override
        public final FeatureRequestMessage as(final AppKitMessage<?> message)
        {
            return is(message) ? (FeatureRequestMessage)message : null;
        }
    }

    @Override public final Class<AppKitMessageDelegate.NoOp> getDelegateClass()
    {
        return AppKitMessageDelegate.NoOp.class;
    }

    @Override public final AppKitMessageDelegate.NoOp cast(final AppKitMessageDelegate callback)
    {
        // Returns null rather than throwing when the callback does not implement NoOp.
        return callback instanceof AppKitMessageDelegate.NoOp ? (AppKitMessageDelegate.NoOp)callback : null;
    }

    public static Type TYPE = new Type();
}
