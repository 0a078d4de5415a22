/*
 * A TEXT status item showing a label with either a String or an Integer value, plus a flag for
 * animating value changes. The two values sit in separate fields picked by overload, so a caller
 * reads whichever one it set while the other stays null. Both stay settable after build, so an
 * existing item can be updated in place.
 */
package com.taldatix.panelsync.mediarewards.model;

public class TextItem extends StatusDetailItem {
    private final String label;
    private boolean animateChanges;

    private String stringValue;
    /**
     * Boxed, so null can mean no integer value was set, as distinct from 0.
     */
    private Integer intValue;

    private TextItem(Builder builder) {
        super(builder);

        this.label = builder.label;
        this.stringValue = builder.stringValue;
        this.intValue = builder.intValue;
        this.animateChanges = builder.animateChanges;
    }

    public String getLabel() {
        return this.label;
    }

    public String getStringValue() {
        return this.stringValue;
    }

    public void setValue(String value) {
        this.stringValue = value;
    }

    public Integer getIntValue() {
        return this.intValue;
    }

    /**
     * A bare null argument is ambiguous between the two setValue overloads and won't compile, so
     * callers must cast it to String or Integer.
     */
    public void setValue(Integer value) {
        this.intValue = value;
    }

    public boolean shouldAnimateChanges() {
        return this.animateChanges;
    }

    public static class Builder extends StatusDetailItem.Builder<Builder> {

        private String label;
        private String stringValue;
        private Integer intValue;

        private boolean animateChanges = false;

        public Builder() {
            super(Type.TEXT);
        }

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        public Builder value(String value) {
            this.stringValue = value;
            return this;
        }

        public Builder value(Integer value) {
            this.intValue = value;
            return this;
        }

        public Builder animateChanges(boolean animateChanges) {
            this.animateChanges = animateChanges;
            return this;
        }

        @Override
        public TextItem build() {
            return new TextItem(this);
        }
    }
}
