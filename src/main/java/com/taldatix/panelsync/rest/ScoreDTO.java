/*
 * Mutable bean holding a float rank, an int score and a timestamp, with plain getters and setters
 * and no validation. toString prints all three fields.
 */
package com.taldatix.panelsync.rest;

import java.util.Date;

@SuppressWarnings({"NullableProblems", "unused"})
public class ScoreDTO {
    private float rank;

    private int score;

    // Null until setTimestamp is called; toString then prints null.
    private Date timestamp;

    public float getRank() {
        return rank;
    }

    public int getScore() {
        return score;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setRank(float rank) {
        this.rank = rank;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "ScoreDTO{" +
                "timestamp=" + timestamp +
                ", score=" + score +
                ", rank=" + rank +
                '}';
    }
}
