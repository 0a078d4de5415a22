/*
 * Help item whose builder always fixes the type to EXPANDABLE. It adds one mutable flag, expanded,
 * which starts false for a view to toggle and read back.
 */
package com.taldatix.panelsync.mediarewards.model;

public class ExpansionHelpItem extends HelpItem {
    private boolean expanded = false;

    private ExpansionHelpItem(Builder builder) {
        super(builder);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public static class Builder extends HelpItem.Builder<Builder> {
        public Builder() {
            super(Type.EXPANDABLE);
        }

        @Override
        public ExpansionHelpItem build() {
            return new ExpansionHelpItem(this);
        }
    }
}
