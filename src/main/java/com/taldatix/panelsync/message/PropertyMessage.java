package com.taldatix.panelsync.message;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.AppKitMessageDelegate.NoOp;

/**
 * Carries a map of string properties tagged with a single PropertySource and an immediate flag, as
 * an AppKit message whose delegate type is NoOp. The single-key constructors wrap the pair in
 * Collections.singletonMap, and every constructor ends in the three-argument one with immediate
 * defaulting to false. That constructor copies the map into a LinkedHashMap, keeping the caller's
 * iteration order, and wraps the copy unmodifiable. Later changes to the caller's map therefore do
 * not reach the message. The nested Type, shared as TYPE, matches by exact class and downcasts.
 */
public final class PropertyMessage implements AppKitMessage<NoOp> {

    public static PropertyMessage.Type TYPE = new PropertyMessage.Type();

    public enum PropertySource {
        USER,
        SESSION
    }

    private final Map<String, String> properties;
    private final PropertySource source;
    private final boolean immediate;

    public PropertyMessage(String key, String value, PropertySource source) {
        this(Collections.singletonMap(key, value), source);
    }

    @Override
    public String name() {
        return "Property";
    }

    @Override
    public Class<NoOp> getDelegateClass() {
        return NoOp.class;
    }

    public PropertyMessage(Map<String, String> properties, PropertySource source) {
        this(properties, source, false);
    }

    public PropertyMessage(String key, String value, PropertySource source, boolean immediate) {
        this(Collections.singletonMap(key, value), source, immediate);
    }

    /**
     * A null map throws NullPointerException from the LinkedHashMap copy. A null source is stored
     * as is.
     */
    public PropertyMessage(final Map<String, String> properties, final PropertySource source, final boolean immediate) {
        this.properties = Collections.unmodifiableMap(new LinkedHashMap<String, String>(properties));
        this.source = source;
        this.immediate = immediate;
    }

    /**
     * Returns the same unmodifiable copy on every call, so callers cannot change it.
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    public PropertySource getSource() {
        return source;
    }

    public boolean isImmediate() {
        return immediate;
    }

    @Override
    public NoOp cast(final AppKitMessageDelegate delegate) {
        AppKitMessageDelegate.NoOp result;
        if (delegate instanceof AppKitMessageDelegate.NoOp) {
            result = (AppKitMessageDelegate.NoOp) delegate;
        } else {
            result = null;
        }
        return result;
    }

    @Override
    public String toString() {
        return String.format("%s(immediate=%b)", name(), isImmediate());
    }

    public static final class Type
            implements AppKitMessage.Condition, AppKitMessage.Cast<PropertyMessage> {

        @Override
        public boolean is(AppKitMessage<?> message) {
            Class<?> c = message.getClass();
            return PropertyMessage.class == c;
        }

        @Override
        public PropertyMessage as(AppKitMessage<?> message) {
            PropertyMessage result;
            if (is(message)) {
                result = (PropertyMessage) message;
            } else {
                result = null;
            }
            return result;
        }

    }

}
