/*
 * Status detail entry of type GRAPH carrying a fixed label plus a text value, a numeric value, a
 * progress number and an animation flag. The nested builder collects these and passes GRAPH to the
 * parent builder, and build() copies them into the item. After that only the two values and
 * progress can change through setters, while the label and the animation flag stay as built.
 */
package com.taldatix.panelsync.mediarewards.model;

public class GraphItem extends StatusDetailItem {
    private final String label;
    /**
     * The text and numeric values are independent fields; setting one leaves the other untouched,
     * so both may be non-null at once.
     */
    private String stringValue;
    private Integer intValue;
    private Integer progress;
    private boolean animateChanges;

    private GraphItem(Builder builder) {
        super(builder);
        this.label = builder.label;
        this.stringValue = builder.stringValue;
        this.intValue = builder.intValue;
        this.progress = builder.progress;
        this.animateChanges = builder.animateChanges;
    }

    public String getLabel() {
        return label;
    }

    public String getStringValue() {
        return stringValue;
    }

    /**
     * A bare null literal matches both setValue overloads, and the same holds for the builder's
     * value overloads, so it won't compile without a cast to String or Integer.
     */
    public void setValue(String stringValue) {
        this.stringValue = stringValue;
    }

    public Integer getIntValue() {
        return intValue;
    }

    public void setValue(Integer intValue) {
        this.intValue = intValue;
    }

    public Integer getProgress() {
        return progress;
    }

    public void setProgress(Integer progress) {
        this.progress = progress;
    }

    public boolean shouldAnimateChanges() {
        return animateChanges;
    }

    public static class Builder extends StatusDetailItem.Builder<Builder> {
        private String label;
        private String stringValue;
        private Integer intValue;
        private Integer progress;
        private boolean animateChanges = false;

        public Builder() {
            super(Type.GRAPH);
        }

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        public Builder value(String stringValue) {
            this.stringValue = stringValue;
            return this;
        }

        public Builder value(Integer intValue) {
            this.intValue = intValue;
            return this;
        }

        public Builder progress(Integer progress) {
            this.progress = progress;
            return this;
        }

        public Builder animateChanges(boolean animateChanges) {
            this.animateChanges = animateChanges;
            return this;
        }

        public GraphItem build() {
            return new GraphItem(this);
        }
    }
}
