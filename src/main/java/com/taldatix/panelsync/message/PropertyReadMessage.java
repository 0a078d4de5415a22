/*
 * Asks for properties from one or more PropertyReadSource stores, either under one key or with no
 * key at all, and replies through its own Delegate. The Delegate receives read with a key-value
 * map, or failure with an error string. The source set is copied with EnumSet.copyOf on
 * construction and again in getSource, so the stored sources cannot be altered from outside. The
 * nested Type, shared as TYPE, matches by exact class and downcasts, returning null on a mismatch.
 */
package com.taldatix.panelsync.message;

import java.util.EnumSet;
import java.util.Map;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;

public final class PropertyReadMessage implements AppKitMessage<PropertyReadMessage.Delegate> {

    public static Type TYPE = new Type();

    public interface Delegate extends AppKitMessageDelegate {
        void read(Map<String, String> properties);
        void failure(String error);
    }

    public enum PropertyReadSource {
        USER, SESSION, GROUP, SITE
    }

    private final String key;
    private final EnumSet<PropertyReadSource> source;

    @Override
    public String name() {
        return "PropertyRead";
    }

    @Override
    public Class<Delegate> getDelegateClass() {
        return Delegate.class;
    }

    /**
     * Leaves key null; toString then prints an empty key, for example PropertyRead(key=).
     */
    public PropertyReadMessage(EnumSet<PropertyReadSource> source) {
        this.key = null;
        this.source = EnumSet.copyOf(source);
    }

    public PropertyReadMessage(String key, EnumSet<PropertyReadSource> source) {
        this.key = key;
        this.source = EnumSet.copyOf(source);
    }

    public String getKey() {
        return key;
    }

    /**
     * Returns a fresh copy each call, so changes to the result do not affect this message.
     */
    public EnumSet<PropertyReadSource> getSource() {
        return EnumSet.copyOf(source);
    }

    @Override
    public PropertyReadMessage.Delegate cast(final AppKitMessageDelegate delegate) {
        PropertyReadMessage.Delegate result;
        if (delegate instanceof PropertyReadMessage.Delegate) {
            result = (PropertyReadMessage.Delegate) delegate;
        } else {
            result = null;
        }
        return result;
    }

    @Override
    public String toString() {
        return String.format("%s(key=%s)", name(), getKey() == null ? "" : getKey());
    }

    public static final class Type
            implements
                AppKitMessage.Condition, AppKitMessage.Cast<PropertyReadMessage> {

        @Override
        public boolean is(AppKitMessage<?> message) {
            Class<?> c = message.getClass();
            return PropertyReadMessage.class == c;
        }

        @Override
        public PropertyReadMessage as(AppKitMessage<?> message) {
            PropertyReadMessage result;
            if (is(message)) {
                result = (PropertyReadMessage) message;
            } else {
                result = null;
            }
            return result;
        }

    }


}
