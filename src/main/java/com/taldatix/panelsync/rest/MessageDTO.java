package com.taldatix.panelsync.rest;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * One message with its id, a direction flag, a new flag, a timestamp, its contents and a boxed
 * type code. Each of these is readable and writable through an accessor pair.
 */
public class MessageDTO {

    /**
     * A primitive, so a message whose id was never set reads as 0.
     */
    private long messageId;
    private boolean inbound;

    /**
     * Names the JSON key explicitly, so renaming the field keeps newFlag as the key.
     */
    @SerializedName("newFlag")
    private boolean newFlag;

    private Date timestamp;
    private String contents;
    /**
     * Boxed, so a missing type stays null instead of 0.
     */
    private Integer type;

    public String getContents() {
        return contents;
    }

    public long getMessageId() {
        return messageId;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public Integer getType() {
        return type;
    }

    public boolean isInbound() {
        return inbound;
    }

    /**
     * isNew and setNew are the accessor pair for the newFlag field, even though the names differ.
     */
    public boolean isNew() {
        return newFlag;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }

    public void setInbound(boolean inbound) {
        this.inbound = inbound;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public void setNew(boolean aNew) {
        this.newFlag = aNew;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Prints the full contents. Unset references show as null.
        return "MessageDTO{" +
                "messageId=" + messageId +
                ", inbound=" + inbound +
                ", newFlag=" + newFlag +
                ", timestamp=" + timestamp +
                ", contents='" + contents + '\'' +
                ", type=" + type +
                '}';
    }
}
