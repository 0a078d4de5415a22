package com.taldatix.panelsync;

import java.util.Date;
import java.util.Observable;

/**
 * A text.
 */
public final class Text extends Observable {

    private final String body;
    private final long id;
    private final boolean inbound;
    private boolean newFlag;
    private final Date timestamp;
    private final TextType textType;

    /**
     * Constructs an instance.
     *
     * @param id        The ID.
     * @param body      The body.
     * @param timestamp The timestamp.
     * @param inbound   true if inbound, false if outbound.
     * @param textType  The type of text.
     * @param newFlag   true if this text is unread, false otherwise.
     */
    public Text(final long id,
                final String body,
                final Date timestamp,
                final boolean inbound,
                final TextType textType,
                final boolean newFlag) {
        this.id = id;
        this.body = body;
        // A null timestamp throws here. The copy keeps the caller's Date apart from this text.
        this.timestamp = new Date(timestamp.getTime());
        this.inbound = inbound;
        this.newFlag = newFlag;
        this.textType = textType;
    }

    /**
     * Constructs an instance.
     *
     * @param body     The body.
     * @param textType The type of text.
     */
    public Text(final String body, final TextType textType) {
        // Texts made with this form get -1 as their ID. They are outbound and read, and are
        // stamped with the device clock at construction rather than Time.now().
        this.id = -1;
        this.body = body;
        this.timestamp = new Date();
        this.inbound = false;
        this.newFlag = false;
        this.textType = textType;
    }

    /**
     * Returns the body.
     *
     * @return The body.
     */
    public String getBody() {
        return body;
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
     * Returns the type of text.
     *
     * @return The type of text.
     */
    public TextType getTextType() {
        return textType;
    }

    /**
     * Returns the timestamp.
     *
     * @return The timestamp.
     */
    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * Returns whether this text is inbound.
     *
     * @return true if this text is inbound, false if outbound.
     */
    public boolean isInbound() {
        return inbound;
    }

    /**
     * Returns whether this text is unread.
     *
     * @return true if this text is unread, false otherwise.
     */
    public boolean isNew() {
        return newFlag;
    }

    /**
     * Sets whether this text is unread.
     *
     * @param newFlag true if this text is unread, false otherwise.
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
}
