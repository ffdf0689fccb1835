/*
 * Gets a device location for the web page shown by the inherited WebLoaderActivity and reports the
 * result to that page as events. makeLocationRequest checks for fine-location permission first.
 * Without permission, it asks for it and sets waitingForPermission, and onRequestPermissionsResult
 * calls makeLocationRequest again once permission is granted. With permission, GeoUtils answers
 * through three callbacks. A good fix becomes a GEO_CAPTURED event, no fix becomes GEO_FAIL, and a
 * detected mock location shows an alert instead.
 */
package com.bravivik.presto.insta;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import com.bravivik.presto.pcl.Event;
import com.bravivik.presto.pcl.GeoUtils;
import com.bravivik.presto.pcl.PermUtils;
import com.bravivik.presto.pcl.WebApp_Geo;

public class GeoRequesterActivity extends WebLoaderActivity {


    /**
     * Set while this activity's own location permission request is pending, so that only a grant
     * following that request restarts the location request.
     */
    protected boolean waitingForPermission = false;
    /**
     * Request codes that onRequestPermissionsResult uses to tell the two permission replies apart.
     */
    public static final int REQUEST_BACKGROUND_PERMISSION = 98;
    public static final int REQUEST_LOCATION_PERMISSION = 99;

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        switch(requestCode){
            case REQUEST_BACKGROUND_PERMISSION: {
                // the result doesn't matter here; go on with the location request either way
                waitingForPermission = false;
                makeLocationRequest();
                break;
            }
            case REQUEST_LOCATION_PERMISSION: {
                // An empty result, which means the request was cancelled, is treated as a denial.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    if( waitingForPermission ){
                        waitingForPermission = false;
                        // we now have permission; go ahead and make location request.
                        makeLocationRequest();
                    }
                }  else {
                    // On denial, the rationale is shown and the activity closes, so no location
                    // event reaches the page.
                    PermUtils.showRationale(this, R.string.enable_location_services);
                    finish();
                }
                break;
            }
        }
    }

    protected void makeLocationRequest(){

        Log.d("PrestoTag.Insta", "makeLocationRequest; checking perms...");

        // if we haven't been granted permissions, we need them now
        if( PermUtils.needsPermission(GeoRequesterActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) ){
            Log.d("PrestoTag.Insta","need permission!");
            waitingForPermission = true;
            PermUtils.loadPermission(GeoRequesterActivity.this, Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_LOCATION_PERMISSION, R.string.enable_location_services);
            return;
        }

        // if here, we have permission.

        GeoUtils.getInstance(GeoRequesterActivity.this).requestLocation(
                new GeoUtils.GoodLocationCallback(){
                    public void exec(Location location){
                        sendLocationEvent(location);
                    }
                },
                new GeoUtils.BadLocationCallback(){
                    public void exec(int levelFound, Location location){
                        // Other poor levels are ignored, so neither event is sent for them.
                        if(levelFound == GeoUtils.MOCK_LOCATION_DETECTED){
                            // Android 6 and up has its own wording for the mock-location setting.
                            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                                sendAlert( R.string.mock_location_6 );
                            } else {
                                sendAlert( R.string.mock_location );
                            }
                        }
                    }
                },
                new GeoUtils.NoLocationCallback(){
                    public void exec(){
                        sendLocationFailedEvent();
                    }
                }
        );
    }

    public void sendLocationEvent(Location location){
        Log.d("PrestoTag.Insta", "sending " + location.getLatitude() + "," + location.getLongitude() + ": " + location.getAccuracy());
        // The payload is a JavaScript-style object string with unquoted keys, for example "{
        // coords: { latitude: 1.5, longitude: 2.5, accuracy: 10.0}}".
        webView.sendEventToWebView(
                new Event(
                        WebApp_Geo.GEO_CAPTURED,
                        "{ coords: { latitude: " + location.getLatitude() + ", longitude: " + location.getLongitude() + ", accuracy: " + location.getAccuracy() + "}}"
                )
        );
    }

    public void sendLocationFailedEvent(){
        // A failure carries an empty payload, and only the event type tells the page what
        // happened.
        webView.sendEventToWebView(new Event(WebApp_Geo.GEO_FAIL, ""));
    }
}
