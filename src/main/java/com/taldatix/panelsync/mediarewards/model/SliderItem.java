/*
 * A StatusDetailItem of type SLIDER that also carries the pager adapter supplying its pages; its
 * span size comes from the inherited builder and defaults to 2.
 */
package com.taldatix.panelsync.mediarewards.model;

import com.taldatix.panelsync.mediarewards.adapter.SliderPagerAdapter;

public class SliderItem extends StatusDetailItem {
    private final SliderPagerAdapter adapter;

    private SliderItem(Builder builder) {
        super(builder);

        this.adapter = builder.adapter;
    }

    public SliderPagerAdapter getAdapter() {
        return this.adapter;
    }

    public static class Builder extends StatusDetailItem.Builder<Builder> {
        private SliderPagerAdapter adapter;

        public Builder() {
            super(Type.SLIDER);
        }

        /**
         * Returns this builder, the same type the inherited setters return as T, so adapter() and
         * spanSize() chain in any order.
         */
        public Builder adapter(SliderPagerAdapter adapter) {
            this.adapter = adapter;

            return this;
        }

        @Override
        public SliderItem build() {
            return new SliderItem(this);
        }
    }
}
