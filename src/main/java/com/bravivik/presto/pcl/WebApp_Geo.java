/*
 * Gives the web page a call to ask for the device location; it only raises a local event with
 * empty data, leaving the lookup and any reply to observers.
 */
package com.bravivik.presto.pcl;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

public class WebApp_Geo extends WebApp {
    public static final String GEO_REQUESTED = "locationRequested";
    public static final String GEO_CAPTURED = "PrestoLocationCaptured";
    public static final String GEO_FAIL = "PrestoLocationFailed";


    public WebApp_Geo(Context context){
        super(context);
    }

    @JavascriptInterface
    public void requestLocation(){
        Log.d("PrestoTag.CL", "web app requests geolocation");
        sendLocalEvent(GEO_REQUESTED, "");
    }
}
