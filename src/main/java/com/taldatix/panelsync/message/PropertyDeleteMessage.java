/*
 * Requests deletion of a set of property keys from one or more PropertyDeleteSource stores, and
 * expects a reply through its own Delegate. The Delegate receives either deleted or failure, and
 * both pass a set of keys. Each constructor copies the source set with EnumSet.copyOf, and
 * getSource copies it again, so neither the caller nor a reader can alter the stored sources. Keys
 * are held as an empty set, a singleton, or an insertion-ordered LinkedHashSet, depending on the
 * constructor, and are only exposed through an unmodifiable view. The nested Type, shared as TYPE,
 * matches by exact class and downcasts.
 */
package com.taldatix.panelsync.message;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;

public final class PropertyDeleteMessage implements AppKitMessage<PropertyDeleteMessage.Delegate> {

    public static Type TYPE = new Type();

    public interface Delegate extends AppKitMessageDelegate {
        void deleted(Set<String> keys);
        void failure(Set<String> keys, String error);
    }

    public enum PropertyDeleteSource {
        USER, SESSION
    }

    private final Set<String> propertyKeys;
    private final EnumSet<PropertyDeleteSource> source;

    /**
     * Deletes with no keys: propertyKeys is the shared empty set. A null source throws
     * NullPointerException in EnumSet.copyOf.
     */
    public PropertyDeleteMessage(EnumSet<PropertyDeleteSource> source) {
        this.propertyKeys = Collections.emptySet();
        this.source = EnumSet.copyOf(source);
    }

    @Override
    public String name() {
        return "PropertyDelete";
    }

    @Override
    public Class<Delegate> getDelegateClass() {
        return Delegate.class;
    }

    public PropertyDeleteMessage(String key, EnumSet<PropertyDeleteSource> source) {
        this.propertyKeys = Collections.singleton(key);
        this.source = EnumSet.copyOf(source);
    }

    /**
     * Copies the keys in iteration order and drops repeats, so ["a", "b", "a"] is stored as [a,
     * b].
     */
    public PropertyDeleteMessage(Iterable<String> propertyKeys, EnumSet<PropertyDeleteSource> source) {
        this.propertyKeys = new LinkedHashSet<String>();
        for (String s : propertyKeys) this.propertyKeys.add(s);
        this.source = EnumSet.copyOf(source);
    }

    /**
     * The view is read-only, so callers cannot add or remove keys, whichever constructor built the
     * set.
     */
    public Set<String> getPropertyKeys() {
        return Collections.unmodifiableSet(propertyKeys);
    }

    public EnumSet<PropertyDeleteSource> getSource() {
        return EnumSet.copyOf(source);
    }

    @Override
    public PropertyDeleteMessage.Delegate cast(final AppKitMessageDelegate delegate) {
        PropertyDeleteMessage.Delegate result;
        if (delegate instanceof PropertyDeleteMessage.Delegate) {
            result = (PropertyDeleteMessage.Delegate) delegate;
        } else {
            result = null;
        }
        return result;
    }

    @Override
    public String toString() {
        return String.format("%s(propertyKeys=%s)", name(), getPropertyKeys());
    }

    public static final class Type
            implements
                AppKitMessage.Condition, AppKitMessage.Cast<PropertyDeleteMessage> {

        @Override
        public boolean is(AppKitMessage<?> message) {
            Class<?> c = message.getClass();
            return PropertyDeleteMessage.class == c;
        }

        @Override
        public PropertyDeleteMessage as(AppKitMessage<?> message) {
            PropertyDeleteMessage result;
            if (is(message)) {
                result = (PropertyDeleteMessage) message;
            } else {
                result = null;
            }
            return result;
        }

    }

}
