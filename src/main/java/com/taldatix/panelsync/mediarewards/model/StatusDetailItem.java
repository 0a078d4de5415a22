/*
 * Base for items on a status detail screen, each with a fixed Type and a span size. Subclasses add
 * their own fields through builders that extend the self-typed Builder. Those builders pass
 * themselves to the package-private constructor, which copies the type and span size.
 */
package com.taldatix.panelsync.mediarewards.model;

public class StatusDetailItem {

    public enum Type {
        PRIZE_CATEGORY,
        DAYS_TILL_NEXT_DRAW,
        NOTIFICATION,
        TEXT,
        MULTIPLIER_SUMMARY,
        GRAPH,
        SLIDER
    }

    private final Type type;

    private final int spanSize;

    StatusDetailItem(Builder builder) {
        this.type = builder.type;
        this.spanSize = builder.spanSize;
    }

    public Type getType() {
        return this.type;
    }

    public int getSpanSize() {
        return this.spanSize;
    }

    public static class Builder<T extends Builder<T>> {

        private final Type type;

        /**
         * This default of 2 applies whenever spanSize() isn't called.
         */
        private int spanSize = 2;

        public Builder(Type type) {
            this.type = type;
        }

        public T spanSize(int spanSize) {
            this.spanSize = spanSize;
            return (T) this;
        }

        public StatusDetailItem build() {
            return new StatusDetailItem(this);
        }
    }
}
