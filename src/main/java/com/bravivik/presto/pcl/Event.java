package com.bravivik.presto.pcl;

/**
 * An event sent by a WebApp to its observers: a type and a message (a JSON value or plain text;
 * "" when there is none). Plain events are passed on to the page by PrestoWebView.
 */
public class Event {
    /**
     * Both fields are set only in the constructor, so an event does not change after it is sent.
     */
    private String type;
    private String message;

    public Event(String type, String message) {
        this.type = type;
        // a null message is kept as "", so callers can compare it without a null check
        this.message = (message == null) ? "" : message;
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }
}
