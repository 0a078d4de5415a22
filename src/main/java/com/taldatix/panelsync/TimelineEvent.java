package com.taldatix.panelsync;

import androidx.annotation.Nullable;

import java.util.Observable;

import org.joda.time.Instant;

/**
 * A Timeline event.
 */
public class TimelineEvent extends Observable {

    private final String actionLabel;
    private final String actionUrl;
    private final String body;
    private final String domain;
    private final Instant eventEndTimestamp;
    private final Instant eventTimestamp;
    private final long id;
    private final boolean notify;
    private boolean newFlag;
    private final TimeResolution timeResolution;
    private final Instant timestamp;
    private final String title;
    private final int version;

    /**
     * Constructs an instance.
     *
     * @param builder The builder.
     */
    TimelineEvent(final Builder builder) {
        // Only the builder creates events, and each value is read once here. Later changes to the
        // builder do not reach a built event. Fields the builder never set stay null, 0 or false,
        // so only id and title are always supplied, and title may still be null.
        this.id = builder.id;
        this.domain = builder.domain;
        this.eventEndTimestamp = builder.eventEndTimestamp;
        this.eventTimestamp = builder.eventTimestamp;
        this.timeResolution = builder.timeResolution;
        this.title = builder.title;
        this.body = builder.body;
        this.actionUrl = builder.actionUrl;
        this.actionLabel = builder.actionLabel;
        this.notify = builder.notify;
        this.timestamp = builder.timestamp;
        this.version = builder.version;
        // newFlag is the only field that can change after construction.
        this.newFlag = builder.newFlag;
    }

    /**
     * Returns the action label.
     *
     * @return The action label, or null.
     */
    @Nullable
    public String getActionLabel() {
        return actionLabel;
    }

    /**
     * Returns the action URL.
     *
     * @return The action URL, or null.
     */
    @Nullable
    public String getActionUrl() {
        return actionUrl;
    }

    /**
     * Returns the body.
     *
     * @return The body, or null.
     */
    @Nullable
    public String getBody() {
        return body;
    }

    /**
     * Returns the domain.
     *
     * @return The domain.
     */
    public String getDomain() {
        return domain;
    }

    /**
     * Returns the event end timestamp.
     *
     * @return The event end timestamp, or null.
     */
    @Nullable
    public Instant getEventEndTimestamp() {
        return eventEndTimestamp;
    }

    /**
     * Returns the event timestamp.
     *
     * @return The event timestamp, or null.
     */
    @Nullable
    public Instant getEventTimestamp() {
        return eventTimestamp;
    }

    /**
     * Returns the ID.
     *
     * @return The ID.
     */
    public long getId() {
        return id;
    }

    /**
     * Returns the time resolution for this event.
     *
     * @return The time resolution.
     */
    public TimeResolution getTimeResolution() {
        return timeResolution;
    }

    /**
     * Returns the timestamp.
     *
     * @return The timestamp.
     */
    public Instant getTimestamp() {
        return timestamp;
    }

    /**
     * Returns the title.
     *
     * @return The title.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Returns the version.
     *
     * @return The version.
     */
    public int getVersion() {
        return version;
    }

    /**
     * Returns whether this event is unread.
     *
     * @return true if this event is unread, false otherwise.
     */
    public boolean isNew() {
        return newFlag;
    }

    /**
     * Returns whether this event is for user notification.
     *
     * @return true if this event is for user notification, false otherwise.
     */
    public boolean isNotify() {
        return notify;
    }

    /**
     * Sets whether this event is unread.
     *
     * @param newFlag true if this event is unread, false otherwise.
     */
    public void setNew(final boolean newFlag) {
        // Observable notifies only when marked changed, and notifyObservers clears that mark.
        // Observers therefore hear only of real changes; setting the same value reaches no
        // observer.
        if (this.newFlag != newFlag) {
            setChanged();
        }
        this.newFlag = newFlag;
        notifyObservers();
    }

    /**
     * A builder.
     *
     * @param <T> The builder type.
     */
    public static class Builder<T extends Builder<T>> {

        private String actionLabel;
        private String actionUrl;
        private String body;
        private final long id;
        private final String title;
        private String domain;
        private Instant eventEndTimestamp;
        private Instant eventTimestamp;
        private TimeResolution timeResolution;
        private Instant timestamp;
        private int version;
        private boolean notify;
        private boolean newFlag;

        /**
         * Constructs an instance.
         *
         * @param id    The ID.
         * @param title The title.
         */
        public Builder(final long id, final String title) {
            // The ID and title are fixed here, and every other setting is optional.
            this.id = id;
            this.title = title;
        }

        /**
         * Sets the action label.
         *
         * @param actionLabel The action label.
         * @return The builder.
         */
        public T actionLabel(final String actionLabel) {
            this.actionLabel = actionLabel;
            // The self-type lets a subclass builder return its own type from each setter, so
            // chains keep the subclass methods. The unchecked cast holds only when T is the actual
            // class of the builder.
            return (T) this;
        }

        /**
         * Sets the action URL.
         *
         * @param actionUrl The action URL.
         * @return The builder.
         */
        public T actionUrl(final String actionUrl) {
            this.actionUrl = actionUrl;
            return (T) this;
        }

        /**
         * Sets the body.
         *
         * @param body The body, or null.
         * @return The builder.
         */
        public T body(final String body) {
            this.body = body;
            return (T) this;
        }

        /**
         * Builds the event.
         *
         * @return The event.
         */
        public TimelineEvent build() {
            // Each call makes a new event from the current settings, so one builder can build
            // several events.
            return new TimelineEvent(this);
        }

        /**
         * Sets the domain.
         *
         * @param domain The domain.
         * @return The builder.
         */
        public T domain(final String domain) {
            this.domain = domain;
            return (T) this;
        }

        /**
         * Sets the event end timestamp.
         *
         * @param eventEndTimestamp The event end timestamp, or null.
         * @return The builder.
         */
        public T eventEndTimestamp(final Instant eventEndTimestamp) {
            this.eventEndTimestamp = eventEndTimestamp;
            return (T) this;
        }

        /**
         * Sets the event timestamp.
         *
         * @param eventTimestamp The event timestamp, or null.
         * @return The builder.
         */
        public T eventTimestamp(final Instant eventTimestamp) {
            this.eventTimestamp = eventTimestamp;
            return (T) this;
        }

        /**
         * Sets whether this event is unread.
         *
         * @param newFlag true if this event is unread, false otherwise.
         * @return The builder.
         */
        public T newFlag(final boolean newFlag) {
            this.newFlag = newFlag;
            return (T) this;
        }

        /**
         * Sets whether this event is for user notification.
         *
         * @param notify true if this event is for user notification, false otherwise.
         * @return The builder.
         */
        public T notify(final boolean notify) {
            this.notify = notify;
            return (T) this;
        }

        /**
         * Sets the time resolution for this event.
         *
         * @param timeResolution The time resolution.
         * @return The builder.
         */
        public T timeResolution(final TimeResolution timeResolution) {
            // If this is never called, the event's time resolution is null.
            this.timeResolution = timeResolution;
            return (T) this;
        }

        /**
         * Sets the timestamp.
         *
         * @param timestamp The timestamp.
         * @return The builder.
         */
        public T timestamp(final Instant timestamp) {
            this.timestamp = timestamp;
            return (T) this;
        }

        /**
         * Sets the version.
         *
         * @param version The version.
         * @return The builder.
         */
        public T version(final int version) {
            this.version = version;
            return (T) this;
        }
    }
}
