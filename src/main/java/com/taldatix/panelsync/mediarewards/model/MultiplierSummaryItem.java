/*
 * Status detail entry of type MULTIPLIER_SUMMARY that holds a MultiplierAdapter for a view to
 * show. The builder passes the type to its parent builder, and the adapter is fixed once built,
 * staying null if never set.
 */
package com.taldatix.panelsync.mediarewards.model;

import com.taldatix.panelsync.mediarewards.adapter.MultiplierAdapter;

public class MultiplierSummaryItem extends StatusDetailItem {
    private final MultiplierAdapter adapter;

    private MultiplierSummaryItem(Builder builder) {
        super(builder);
        this.adapter = builder.adapter;
    }

    public MultiplierAdapter getAdapter() {
        return adapter;
    }

    public static class Builder extends StatusDetailItem.Builder<Builder> {
        private MultiplierAdapter adapter;

        public Builder() {
            super(Type.MULTIPLIER_SUMMARY);
        }

        public Builder adapter(MultiplierAdapter adapter) {
            this.adapter = adapter;
            return this;
        }

        public MultiplierSummaryItem build() {
            return new MultiplierSummaryItem(this);
        }
    }
}
