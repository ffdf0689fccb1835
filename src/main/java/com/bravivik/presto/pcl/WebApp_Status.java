/*
 * Lets page script log lines and report errors, readiness and loss of connectivity; every report
 * except plain logging is passed on through sendLocalEvent as one of the three event names below.
 */
package com.bravivik.presto.pcl;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

public class WebApp_Status extends WebApp {
	public final static String OOPS = "bad_happenings";
	public final static String PAGE_LOADED = "page_loaded";
	public final static String WENT_OFFLINE = "went_offline";
	
	public WebApp_Status(Context context) {
		super(context);
	}
	
	@JavascriptInterface
	public void somethingBadHappened(String message) {
		Log.d("PrestoTag.CL", message);
		// Errors also go through sendAlert before the OOPS event is sent.
		sendAlert("Something went wrong; " + message);
		sendLocalEvent(OOPS);
	}
	
	@JavascriptInterface
	public void log(String message) {
		Log.d("PrestoTag.CL", "[Web App] " + message);
	}
	
	@JavascriptInterface
	public void setupComplete() {
		Log.d("PrestoTag.CL", "Web app says it's ready");
		sendLocalEvent(PAGE_LOADED);
	}
	
	@JavascriptInterface
	public void wentOffline() {
		Log.d("PrestoTag.CL", "Web app says it went offline");
		sendLocalEvent(WENT_OFFLINE);
	}
}
