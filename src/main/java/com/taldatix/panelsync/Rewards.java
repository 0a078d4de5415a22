package com.taldatix.panelsync;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A set of participation rewards.
 */
public final class Rewards {

    private final boolean active;
    private final Date drawDate;
    private final List<RewardsMultiplier> multipliers;
    private final List<RewardsPrize> prizes;
    private final Float rank;
    private final Integer score;

    /**
     * Constructs an instance.
     */
    public Rewards() {
        // The no-argument form leaves every value null and marks the rewards as active.
        this(null, null, null, null, null, true);
    }

    /**
     * Constructs an instance.
     *
     * @param score The score.
     * @param rank The rank.
     * @param drawDate The date of the draw.
     * @param prizes The prizes.
     * @param multipliers Encouragements to improve rank.
     * @param active true if rewards are active, false otherwise.
     */
    public Rewards(@Nullable final Integer score,
                   @Nullable final Float rank,
                   @Nullable final Date drawDate,
                   @Nullable final java.util.List<RewardsPrize> prizes,
                   @Nullable final java.util.List<RewardsMultiplier> multipliers,
                   final boolean active) {
        this.score = score;
        this.rank = rank;
        // The Date and both lists are copied, so later changes by the caller do not reach this
        // instance. The lists are also read-only, and a null argument stays null.
        this.drawDate = drawDate == null ? null : new Date(drawDate.getTime());
        this.prizes = prizes == null ? null :
            Collections.unmodifiableList(new ArrayList<>(prizes));
        this.multipliers = multipliers == null ? null :
            Collections.unmodifiableList(new ArrayList<>(multipliers));
        this.active = active;
    }

    /**
     * Returns the date of the draw.
     *
     * @return The date of the draw, or null.
     */
    @Nullable
    public Date getDrawDate() {
        return drawDate;
    }

    /**
     * Returns encouragements to improve rank.
     *
     * @return The multipliers, or null.
     */
    @Nullable
    public List<RewardsMultiplier> getMultipliers() {
        return multipliers;
    }

    /**
     * Returns the index of the prize, that is the index of the last prize whose level is below
     * the rank.
     *
     * @return The index of the prize, or null.
     */
    @Nullable
    public Integer getPrizeIndex() {
        final Float rank = getRank();
        final List<RewardsPrize> prizes = getPrizes();
        Integer prizeIndex = null;

        // With no rank or no prizes the index stays null. An empty prize list also gives null.
        if (rank != null && prizes != null) {

            // Every prize is checked and the last match wins, so list order decides the result.
            // Levels 10, 20, 30 with rank 25 give index 1. Rank 20 gives 0, since equality does
            // not count, and rank 5 gives null.
            for (int i = 0; i < prizes.size(); i ++) {

                if (rank > prizes.get(i).getLevel()) {
                    prizeIndex = i;
                }
            }
        }

        return prizeIndex;
    }

    /**
     * Returns the prizes.
     *
     * @return The prizes, or null.
     */
    @Nullable
    public List<RewardsPrize> getPrizes() {
        return prizes;
    }

    /**
     * Returns the rank.
     *
     * @return The rank, or null.
     */
    @Nullable
    public Float getRank() {
        return rank;
    }

    /**
     * Returns the score.
     *
     * @return The score, or null.
     */
    @Nullable
    public Integer getScore() {
        return score;
    }

    /**
     * Returns whether rewards are active.
     *
     * @return true if rewards are active, false otherwise.
     */
    public boolean isActive() {
        return active;
    }
}
