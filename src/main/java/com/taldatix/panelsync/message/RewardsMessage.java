package com.taldatix.panelsync.message;

import com.taldatix.panelsync.Feature;
import com.taldatix.panelsync.RewardsMultiplier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;

/**
 * Rewards AppKitMessage
 */
public final class RewardsMessage implements AppKitMessage< AppKitMessageDelegate.NoOp > {

    /**
     * Shared discriminator for recognising and casting this message.
     */
    public static Type TYPE = new Type();

    private boolean active;
    private final float baseScore;
    private final List< RewardsMultiplier > registeredMultipliers;
    /**
     * Holds the result of getMultipliers, and null means it must be rebuilt. Only apply clears it,
     * so state changes inside the multipliers after the first build are not picked up.
     */
    private List< RewardsMultiplier > cachedMultipliers;

    /**
     * With a base score of 0, getScore returns 0 whatever the multipliers are.
     */
    public RewardsMessage( ) {
        this( 0.f );
    }

    public RewardsMessage( float score ) {
        baseScore = score;
        registeredMultipliers = new ArrayList<>();
        cachedMultipliers = null;
        // Starts active. getScore does not read this flag.
        active = true;
    }

    /**
     * Register new multiplier
     */
    public void apply( RewardsMultiplier multiplier ) {
        registeredMultipliers.add( multiplier );
        // Drops the cached list so the next getMultipliers call includes the new multiplier.
        cachedMultipliers = null;
    }

    /**
     * Get the delegate class in which this message responds
     * @return  Delegate class
     */
    @Override
    public Class< AppKitMessageDelegate.NoOp > getDelegateClass() {
        return AppKitMessageDelegate.NoOp.class;
    }

    /**
     * Cast the delegate class
     *
     * @param callback The callback class
     *
     * @return Callback cast to the delegate class
     */
    @Override
    public AppKitMessageDelegate.NoOp cast( AppKitMessageDelegate callback ) {
        return callback instanceof AppKitMessageDelegate.NoOp ? (AppKitMessageDelegate.NoOp) callback : null;
    }

    /**
     * Get modified multipliers based on availability and dependencies
     * @return Multipliers
     */
    public List< RewardsMultiplier > getMultipliers( ) {
        // Repeated calls return the same unmodifiable list until apply is called again.
        if( null != cachedMultipliers ) return cachedMultipliers;
        final List< RewardsMultiplier > multipliers = new ArrayList<>();
        for( RewardsMultiplier multiplier : registeredMultipliers ) {
            // A multiplier without dependencies is kept unchanged.
            if( multiplier.getDependencies().isEmpty() ) {
                multipliers.add( multiplier );
            } else if( multiplier.isAvailable() ) {
                EnumSet< Feature > dependencies = multiplier.getDependencies();
                for( RewardsMultiplier other : registeredMultipliers ) {
                    // A dependency is met by any other registered multiplier that is active. Only
                    // the registered flags count here, not flags computed earlier in this pass.
                    if( multiplier == other || !other.isActive() ) continue;
                    dependencies.remove( other.getFeature() );
                }

                boolean active = dependencies.isEmpty();
                if( active ) {
                    // Even with every dependency met, this multiplier is turned off when another
                    // multiplier that supersedes its feature is available but not active.
                    for( RewardsMultiplier other : registeredMultipliers ) {
                        if( multiplier == other
                                || !other.getSupersedes().contains( multiplier.getFeature() )
                                || !other.isAvailable()
                                || other.isActive() ) continue;
                        active = false;
                        break;
                    }
                }

                // Creates a new instance that carries the computed flag as the fourth argument.
                // All other arguments come from the registered multiplier, and the registered list
                // is left as it was.
                multipliers.add( new RewardsMultiplier(
                        multiplier.getFeature(),
                        multiplier.getRate(),
                        multiplier.isActive(),
                        active,
                        multiplier.getEndDate(),
                        multiplier.getDependencies(),
                        multiplier.isMerge(),
                        multiplier.getSupersedes()
                ) );
            } else {
                // An unavailable multiplier that has dependencies is kept unchanged.
                multipliers.add( multiplier );
            }
        }
        cachedMultipliers = Collections.unmodifiableList( multipliers );
        return cachedMultipliers;
    }

    /**
     * Get score
     * @return Sum of the base score multiplied by the rate of each active and available multiplier
     */
    public float getScore( ) {
        // The rates are added, not multiplied together. For example, base 10 with qualifying rates
        // 1.5 and 2 gives 10*1.5 + 10*2 = 35. If no multiplier qualifies, the score is 0.
        float score = 0.f;
        for( RewardsMultiplier multiplier : getMultipliers() ) {
            if( !multiplier.isActive() || !multiplier.isAvailable() ) continue;
            score += baseScore * multiplier.getRate();
        }
        return score;
    }

    /**
     * Test if the rewards are active
     *
     * @return True when the rewards are active
     */
    public boolean isActive( ) {
        return active;
    }

    /**
     * @param active State the rewards should have
     */
    public void setActive( boolean active ) {
        this.active = active;
    }

    /**
     * Message name
     * @return Message name
     */
    @Override
    public String name() {
        return "Rewards";
    }

    /**
     * Get a string representation of current message
     *
     * @return A string representation of this object
     */
    @Override
    public String toString( ) {
        // The default locale sets the decimal separator, so a base of 1.5 prints as
        // baseScore=1.500000 or as baseScore=1,500000.
        return String.format( Locale.getDefault(),
                              "%s(baseScore=%f)",
                              name(),
                              baseScore );
    }

    /**
     * AppKitMessage discriminator
     */
    public static final class Type implements AppKitMessage.Condition, AppKitMessage.Cast< RewardsMessage > {

        /**
         * Test whether message is of the given type
         *
         * @param message The message
         *
         * @return True if given message is an instance of the callback class
         */
        @Override
        public boolean is( AppKitMessage message ) {
            Class messageClass = message.getClass();

            // The classes must match exactly. A null message throws NullPointerException here.
            return RewardsMessage.class == messageClass;
        }

        /**
         * Cast given message to the message class
         *
         * @param message The message
         *
         * @return The message casted to the message class
         */
        @Override
        @SuppressWarnings( "unchecked" )
        public RewardsMessage as( AppKitMessage message ) {
            // Returns null when the message is of another class.
            if ( is( message ) ) return (RewardsMessage) message;
            else return null;
        }
    }
}
