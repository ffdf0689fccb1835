/*
 * A base for objects exposed to a web page: subclasses report what the page asked for by notifying
 * Observable observers with an event object, which may be plain, alert or local.
 */
package com.bravivik.presto.pcl;

import android.content.Context;

import java.util.Observable;

// extends observable to support event handling
public class WebApp extends Observable {
    protected Context context;
    public static final String ALERT_TYPE = "somethingHappened";

    public WebApp(Context context){
        this.context = context;
    }

    protected void sendEvent(String type, String data){
        sendEvent(new Event(type, data));
    }

    protected void sendEvent(Event event){
        // Without setChanged, notifyObservers would skip every observer.
        setChanged();
        notifyObservers(event);
    }

    protected void sendAlert(String message){
        sendEvent(new Event_Alert(ALERT_TYPE, message));
    }

    protected void sendLocalEvent(String type, String data){
        sendEvent(new Event_Local(type, data));
    }

    protected void sendLocalEvent(String event){
        sendLocalEvent(event, "");
    }
}
