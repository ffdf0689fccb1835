package com.bravivik.presto.pcl;

/**
 * An event that stays inside the app: the activities act on it, and PrestoWebView does not pass
 * it on to the page.
 */
public class Event_Local extends Event {

    /**
     * Adds nothing to Event; only the class tells receivers to keep it in the app.
     */
    public Event_Local(String type, String message) {
        super(type, message);
    }
}
