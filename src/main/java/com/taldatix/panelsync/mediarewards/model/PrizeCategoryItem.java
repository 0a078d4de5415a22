/*
 * Status detail entry of type PRIZE_CATEGORY holding a float progress value and a
 * PrizeRangeAdapter. Progress can be changed after building; the adapter cannot.
 */
package com.taldatix.panelsync.mediarewards.model;

import com.taldatix.panelsync.mediarewards.adapter.PrizeRangeAdapter;

public class PrizeCategoryItem extends StatusDetailItem {
    private float progress;
    private final PrizeRangeAdapter adapter;

    private PrizeCategoryItem(Builder builder) {
        super(builder);
        this.progress = builder.progress;
        this.adapter = builder.adapter;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public PrizeRangeAdapter getAdapter() {
        return adapter;
    }

    public static class Builder extends StatusDetailItem.Builder<Builder> {
        /**
         * Progress is 0 and the adapter null unless the matching builder methods are called;
         * progress is stored exactly as given.
         */
        private float progress;
        private PrizeRangeAdapter adapter;

        public Builder() {
            super(Type.PRIZE_CATEGORY);
        }

        public Builder progress(float progress) {
            this.progress = progress;
            return this;
        }

        public Builder adapter(PrizeRangeAdapter adapter) {
            this.adapter = adapter;
            return this;
        }

        public PrizeCategoryItem build() {
            return new PrizeCategoryItem(this);
        }
    }
}
