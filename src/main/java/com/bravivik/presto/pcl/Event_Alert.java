package com.bravivik.presto.pcl;

/**
 * An event whose message PrestoWebView shows to the user as a toast.
 */
public class Event_Alert extends Event {

    /**
     * Adds nothing to Event; only the class tells receivers how to treat it.
     */
    public Event_Alert(String type, String message) {
        super(type, message);
    }
}
