/*
 * A WebView that shares the app's cookie store and user agent and passes app events into the
 * loaded page. As an Observer it receives Event objects: alerts become toasts, and other non-local
 * events become a JavaScript call that triggers a jQuery event with the event's type and an
 * optional message. Both paths move to the UI thread of the Activity the view was built with.
 */
package com.bravivik.presto.pcl;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PrestoWebView  extends WebView implements Observer {

	public PrestoWebView(Context context) {
		super(context);
		
		CookieManager.getInstance().setAcceptCookie(true);
		String oldUA = this.getSettings().getUserAgentString();
		// The app's agent comes first and the webview's default follows in parentheses.
		this.getSettings().setUserAgentString(NetUtils.getUserAgent(this.getContext()) + " (" + oldUA + ")");

		String flavor = (String) PrestoConstants.getBuildConfigValue(context, "FLAVOR");
		Log.d("PrestoTag.CL", "build flavor: " + flavor);
		// A null flavor, for example when BuildConfig cannot be read, leaves remote debugging off.
		if (flavor != null && !flavor.equals("prod")) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				Log.d("PrestoTag.CL", "enabling webview remote debugging.");
				setWebContentsDebuggingEnabled(true);
			}
		}
	}
	
	
	protected void sendAlert(final String message) {
		// The view must have been built with an Activity context, or this cast throws
		// ClassCastException.
		final Activity activity = (Activity) this.getContext();
		// must modify UI stuff on UI thread!
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	@Override
	public void update(Observable arg0, Object event_obj) {

		// local events are not passed on to the webview
		if (event_obj instanceof Event && !(event_obj instanceof Event_Local)) {

			// Objects that are not Event instances never reach this point.
			Event event = (Event) event_obj;

			if (event_obj instanceof Event_Alert) {
				sendAlert(event.getMessage());
			} else {
				sendEventToWebView(event);
			}
		}

	}

	// public so that web interface can pass along events
	public void sendEventToWebView(final Event event) {
		
		final Activity activity = (Activity) this.getContext();
		
		// must modify UI stuff on UI thread!
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d("PrestoTag.CL", "sending " + event.getType() + " event to webview");

				String jsEvent = "";
				String messageObj = "";
				String message = event.getMessage();
				
				// getMessage must not be null; an empty message leaves out the message property.
				if (!message.equals("")) {
					// a non-empty message is passed as a JSON value as the event's message property
					messageObj = ", message: " + toJsValue(message);

				}
				// Type "sync" with message "42" gives javascript:$.event.trigger({type: "sync",
				// message: 42}); and the page must define $ with event.trigger.
				jsEvent = "javascript:$.event.trigger({type: " + JSONObject.quote(event.getType()) + messageObj + "});";
				loadUrl(jsEvent);
					
			}
		});
	
	}

	public void addObserver(Observer observer) {
		// no-op
	}

	/**
	 * Parses the message as exactly one JSON value. Objects, arrays, numbers, booleans and null
	 * are inserted raw, and everything else is quoted. "[1,2]" stays an array, but "[1,2] x" has
	 * trailing text, so the whole message becomes the string "[1,2] x".
	 */
	private static String toJsValue(String message) {
		Object value;
		try {
			JSONTokener tokener = new JSONTokener(message);
			value = tokener.nextValue();
			if (tokener.nextClean() != 0) {
				value = message;
			}
		} catch (Exception e) {
			value = message;
		}
		if (value instanceof JSONObject || value instanceof JSONArray
				|| value instanceof Number || value instanceof Boolean || value == JSONObject.NULL) {
			return value.toString();
		}
		return JSONObject.quote(String.valueOf(value));
	}
}
