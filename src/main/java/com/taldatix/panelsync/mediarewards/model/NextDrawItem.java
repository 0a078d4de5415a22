/*
 * Status detail entry of type DAYS_TILL_NEXT_DRAW holding a day count and the draw date. Both are
 * set through the builder and can be replaced later through setters.
 */
package com.taldatix.panelsync.mediarewards.model;

import java.util.Date;

public class NextDrawItem extends StatusDetailItem {
    private int daysLeft;
    private Date drawDate;

    private NextDrawItem(Builder builder) {
        super(builder);
        daysLeft = builder.daysLeft;
        drawDate = builder.drawDate;
    }

    public int getDaysLeft() {
        return daysLeft;
    }

    public void setDaysLeft(int daysLeft) {
        this.daysLeft = daysLeft;
    }

    public Date getDrawDate() {
        return drawDate;
    }

    public void setDrawDate(Date drawDate) {
        this.drawDate = drawDate;
    }

    public static class Builder extends StatusDetailItem.Builder<Builder> {
        /**
         * Unset builder fields give a day count of 0 and a null date, so the item reports zero
         * days unless daysLeft is called.
         */
        private int daysLeft;
        private Date drawDate;

        public Builder() {
            super(Type.DAYS_TILL_NEXT_DRAW);
        }

        public Builder daysLeft(int daysLeft) {
            this.daysLeft = daysLeft;
            return this;
        }

        public Builder drawDate(Date drawDate) {
            this.drawDate = drawDate;
            return this;
        }

        public NextDrawItem build() {
            return new NextDrawItem(this);
        }
    }
}
