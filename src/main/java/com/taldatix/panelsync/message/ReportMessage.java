/*
 * Carries a report made of a category, a data map, a timestamp and an immediate flag, with NoOp as
 * its delegate type. The four constructors chain into the four-argument one. When no timestamp is
 * given, Time.instance().now() is read once, at construction. When no flag is given, immediate
 * takes DEFAULT_IMMEDIATE, which is false. The data map is stored and returned as passed, without
 * a copy. The nested Type, shared as TYPE, matches by exact class and downcasts.
 */
package com.taldatix.panelsync.message;

import com.taldatix.panelsync.Time;

import java.util.Map;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.AppKitMessageDelegate.NoOp;

public final class ReportMessage implements AppKitMessage<NoOp> {

    /**
     * Value used for immediate by every constructor that omits the flag.
     */
    private static final boolean DEFAULT_IMMEDIATE = false;

    public static Type TYPE = new Type();

    private final String category;
    private final Map<String, ?> data;
    private final long timestamp;
    private final boolean immediate;

    /**
     * Shortest form: timestamp from Time.instance().now(), and immediate false.
     */
    public ReportMessage(String category, Map<String, ?> data) {
        this(category, data, DEFAULT_IMMEDIATE);
    }

    @Override
    public String name() {
        return "Report";
    }

    @Override
    public Class<NoOp> getDelegateClass() {
        return NoOp.class;
    }

    /**
     * The timestamp is taken when the message is built, not when it is sent or handled.
     */
    public ReportMessage(final String category, final Map<String, ?> data, final boolean immediate) {
        this(category, data, Time.instance().now(), immediate);
    }

    public String getCategory() {
        return category;
    }

    /**
     * Returns the caller's map itself, so changes made to it after construction are visible here.
     */
    public Map<String, ?> getData() {
        return data;
    }

    /**
     * Keeps the given timestamp and sets immediate to false.
     */
    public ReportMessage(final String category, final Map<String, ?> data, final long timestamp) {
        this(category, data, timestamp, DEFAULT_IMMEDIATE);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public ReportMessage(final String category, final Map<String, ?> data, final long timestamp, final boolean immediate) {
        this.category = category;
        this.data = data;
        this.timestamp = timestamp;
        this.immediate = immediate;
    }

    public boolean isImmediate() {
        return immediate;
    }

    @Override
    public NoOp cast(final AppKitMessageDelegate delegate) {
        NoOp result;
        if (delegate instanceof NoOp) {
            result = (NoOp) delegate;
        } else {
            result = null;
        }
        return result;
    }

    @Override
    public String toString() {
        return String.format("%s(category=%s)", name(), getCategory());
    }

    public static final class Type
            implements AppKitMessage.Condition, AppKitMessage.Cast<ReportMessage> {

        @Override
        public boolean is(AppKitMessage<?> message) {
            Class<?> c = message.getClass();
            return ReportMessage.class == c;
        }

        @Override
        public ReportMessage as(AppKitMessage<?> message) {
            ReportMessage result;
            if (is(message)) {
                result = (ReportMessage) message;
            } else {
                result = null;
            }
            return result;
        }

    }

}
