package com.solteno.model;

/**
 * Immutable pair of an int message type and its text, both fixed by the constructor and exposed
 * only through getters.
 */
public class MessagingListItem {
    private int messageType;
    private String messageText;

    public MessagingListItem(int messageType, String messageText) {
        this.messageType = messageType;
        this.messageText = messageText;
    }

    public int getMessageType() {
        return messageType;
    }

    public String getMessageText() {
        return messageText;
    }
}
