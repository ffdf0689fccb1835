/*
 * Hosts the map web view and links it to device services: fused location, login and
 * location-settings results, the notification permission, and periodic background checks through
 * WorkManager. The activity observes the web view; Event_Local events ask for a location, report
 * going offline, request a reload or announce a notification-status change, and replies go back
 * through sendEventToWebView. The static flags wasStarted and backPressed let other activities see
 * whether the map exists and whether the user left it with back, which MainActivity uses to decide
 * whether to finish too. makeLocationRequest re-enters itself through mLocationCallback until a
 * last known location is available.
 */
package com.bravivik.presto.insta;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.RelativeLayout;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.bravivik.presto.pcl.Event;
import com.bravivik.presto.pcl.Event_Local;
import com.bravivik.presto.pcl.GeoUtils;
import com.bravivik.presto.pcl.NetUtils;
import com.bravivik.presto.pcl.PermUtils;
import com.bravivik.presto.pcl.PrestoConstants;
import com.bravivik.presto.pcl.WebApp_Geo;
import com.bravivik.presto.pcl.WebApp_Status;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

public class MapActivity extends GeoRequesterActivity implements Observer {

    /**
     * Event types for sendEventToWebView; LOCATION_UPDATED, LOGIN_HAPPENED and WAKE_UP are the
     * ones this class sends.
     */
    public static final String LOCATION_UPDATED = "PrestoLocationUpdated";
    public static final String ADDRESS_UPDATED = "PrestoAddressUpdated";
    public static final String LOGIN_HAPPENED = "PrestoLoginOccurred";
    /**
     * Intent extra keys read in onCreate and onNewIntent.
     */
    public static final String GO_LATLNG = "go_to_latlng";
    public static final String NOTIFICATION_RUN_ID = "notification_run_id";
    public static final String WAKE_UP = "PrestoWakeUp";
    /**
     * Request code handled in onActivityResult; a RESULT_OK reply is read for a RAW_URL extra.
     */
    public static final int LOGIN_CHECK = 99;

    /**
     * Static, so visible to other activities; set in onCreate and cleared in onDestroy.
     */
    public static boolean wasStarted = false;
    /**
     * Set when back leaves the map, cleared in this onResume, and read and cleared by
     * MainActivity.onResume.
     */
    public static boolean backPressed = false;

    /**
     * Held from onCreate until setupWebUI passes it to PrestoWebView_Map; null when the launch
     * intent lacks GO_LATLNG.
     */
    String goLatLng = null;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {


        // Assigned before super.onCreate runs, so the base class sees them during its own
        // onCreate.
        contentViewID = R.layout.activity_map;
        webViewProgressMaxPct = 80;

        // the webView isn't set up yet, so keep this for setupWebUI,
        // which hands it to the map web view.
        Intent launchIntent = this.getIntent();
        goLatLng = launchIntent.getStringExtra(GO_LATLNG);

        wasStarted = true;

        PrestoConstants.setWebHost( this );

        super.onCreate( savedInstanceState );
    }

    @Override
    protected void onResume() {
        super.onResume();

        backPressed = false;

        if ( webView != null && webViewContainer != null ) {
            // Retries location only when a location error is showing (location services off or
            // mock location) and no permission request is pending; the empty branch covers every
            // other case.
            if (
                    // don't retry while a permission request is pending.
                    waitingForPermission
                    ||
                    !(
                            ( currentProcessMessageID == R.string.enable_location_services ) ||
                                    ( currentProcessMessageID == R.string.mock_location_6 ) ||
                                    ( currentProcessMessageID == R.string.mock_location )
                    )
                    ) {
            } else {
                Log.d("PrestoTag.Insta", "Resumed after location error; trying again!");
                makeLocationRequest();
            }

            // Tells the page the map is in front again.
            sendEventToWebView(WAKE_UP);
        }
        // Without a network, MainActivity is brought up to show its offline screen; this activity
        // is not finished here.
        if ( !NetUtils.isNetworkAvailable(this)  ) {
            Log.d( "PrestoTag.Insta", "we've landed on the map, but have no tubes, so bailing." );
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }

        // do this at every *front-most* time at the Map.
        manageBackgroundChecking( this );


    }

    @Override
    protected void onPause() {
        // Writes web-view cookies to storage so a login is kept if the process is stopped while
        // paused.
        super.onPause();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // flush() is only available from API level 21.
            CookieManager.getInstance().flush();
        }
    }


    @Override
    protected void onDestroy() {
        wasStarted = false;
        // fresh updates still pending from makeLocationRequest end with the map
        LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates( mLocationCallback );
        super.onDestroy();
    }

    /**
     * Back first walks the web view's own history; only when none is left does it go to default
     * handling, with backPressed set so MainActivity finishes as well.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ( webView != null && webViewContainer != null ) {
                if (webView.canGoBack() == true) {
                    webView.goBack();
                    return false;
                } else {
                    backPressed = true;
                    return super.onKeyDown(keyCode, event);
                }
            } else {
                backPressed = true;
                return super.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {

        // A null value marks a plain return to the map rather than a jump to coordinates.
        String latlng = intent.getStringExtra(GO_LATLNG);

        if (null == latlng) {
            // then this is just a "come back" or things like that,
            // like "my current location"
            sendEventToWebView(WAKE_UP);
            return;
        }


        // Builds the event payload by concatenation; e.g. latlng "1,2" and run_id "7" give {
        // latlng: "1,2", run_id: "7"} .
        String json = "{ latlng: \"" + latlng + "\"";

        String run_id = intent.getStringExtra( NOTIFICATION_RUN_ID );
        if ( run_id != null ) {
            json += ", run_id: \"" + run_id + "\"";
        }

        json += "} ";


        sendEventToWebView(LOCATION_UPDATED, json);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result of a location-settings request. Retry the location request on OK; otherwise
        // ask the user to enable location.
        if ( requestCode == GeoUtils.LOCATION_SETTINGS_HAPPENED ) {
            Log.d("PrestoTag.Insta", "activity result " + resultCode );
            if (resultCode == RESULT_OK) {
                makeLocationRequest();
            } else {
                setCurrentProcess(R.string.enable_location_services, false, Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            }
            return;
        }
        // A login result: a URL containing /site/TakeEval after its first character opens the
        // evaluation screen, anything else tells the page a login happened.
        if ( requestCode == LOGIN_CHECK ) {
            if ( resultCode != RESULT_OK ) {
                return;
            }
            String url = data.getStringExtra( PrestoConstants.RAW_URL );
            int evalurl = url.indexOf( "/site/TakeEval" );
            if ( evalurl > 0 ) {
                Intent intent = new Intent(this, TakeEvalActivity.class);
                intent.putExtra(PrestoConstants.RAW_URL, url);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);

            } else {
                sendEventToWebView(LOGIN_HAPPENED);
            }
        }
    }

    /**
     * Builds the map web view with the coordinates saved in onCreate, registers this activity as
     * its observer so update receives its events, and starts the loader progress bar.
     */
    @Override
    protected void setupWebUI() {
        // create our version of webView

        setCurrentProcess(R.string.loading_map);

        webView = new PrestoWebView_Map(this, goLatLng);
        webView.addObserver(this);
        RelativeLayout.LayoutParams layoutParams= new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParams);
        webViewContainer = (RelativeLayout)findViewById(R.id.map_container);
        webViewContainer.addView(webView);

        startLoaderProgressBar();
    }

    @Override
    public void update(Observable observable, Object data) {
        // Events not of type Event_Local are ignored below; the handled types each return once
        // acted on.
        Event event = (Event) data;

        if (!(data instanceof Event_Local)) {
            return;
        }

        if ( event.getType().equals(WebApp_Geo.GEO_REQUESTED) ) {
            Log.d("PrestoTag.Insta", "want location" );
            setCurrentProcess(R.string.getting_location);
            makeLocationRequest();
            return;

        } else if ( event.getType().equals(WebApp_Status.WENT_OFFLINE) ) {
            final Activity activity = this;
            // The WENT_OFFLINE report is checked again off the UI thread; the map finishes only if
            // the service is still unreachable.
            final Thread offlineCheckThread = new Thread() {
                public void run() {
                    final boolean amOnline = NetUtils.isPrestoAvailable(activity);
                    if ( !amOnline ) {
                        runOnUiThread(new Runnable() {
                            public void run() {

                                activity.finish();

                            }
                        });
                    }
                }
            };
            offlineCheckThread.start();

            return;
        } else if ( event.getType().equals(WebApp_Utils.RELOAD) ) {
            reloadWebView();
            return;
        } else if ( event.getType().equals(WebApp_Utils.NOTIF_STATUS_UPD) ) {
            manageBackgroundChecking( this );
            return;
        }


        // If the web view finished loading, show it
        if ( event.getType().equals(WebApp_Status.PAGE_LOADED) ) {
            // Display the full-screen, loaded webView
            if ( webViewContainer.getVisibility() != View.VISIBLE ) {
                // Shows the container on the first PAGE_LOADED event; later loads leave it as it
                // is.
                showWebView();
            }
        }
    }

    /** The activity's one location callback, so that each call removes the updates an earlier call requested. */
    private final LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            Log.d( "PrestoTag.Insta", "location request returned" );
            // Each non-null result restarts makeLocationRequest, which first removes these updates
            // and requests them again only if getLastLocation still returns null.
            if ( locationResult != null ) {
                makeLocationRequest();
            }
        }
    };

    /**
     * Without permission it starts a permission request (REQUEST_LOCATION_PERMISSION) and returns. Otherwise it uses
     * the last known location, or asks for fresh high-accuracy updates when there is none; each
     * update calls this method again.
     */
    protected void makeLocationRequest() {

        if (PermUtils.needsPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ) {

            Log.d("PrestoTag.Insta", "need fine location permission!");
            // onResume skips its location retry while this is true.
            this.waitingForPermission = true;
            PermUtils.loadPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_LOCATION_PERMISSION, R.string.enable_location_services);

        } else {

            FusedLocationProviderClient locationProviderClient = LocationServices.getFusedLocationProviderClient(this);
            // Clears any update request left by an earlier call before a new one may be made
            // below.
            locationProviderClient.removeLocationUpdates( mLocationCallback );

            // getting location!
            Log.d( "PrestoTag.Insta", "Map requesting location" );
            FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

            try {
                final Activity activity = this;
                mFusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location loc) {

                                // no last known location; request fresh updates.
                                if (loc == null) {
                                    Log.d("PrestoTag.Insta", "location success listener received null, initiaing location request.");
                                    LocationRequest locationRequest = LocationRequest.create();
                                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                                    FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
                                    mFusedLocationClient.requestLocationUpdates(locationRequest,
                                            mLocationCallback,
                                            null);
                                    return;
                                }

                                Log.d("PrestoTag.Insta", "got location! location time " + loc.getTime());

                                // reject mock locations unless the build allows them.
                                if ( loc.isFromMockProvider() ) {
                                    Log.d("PrestoTag.Insta", "location is from mock provider; ERN is " + loc.getElapsedRealtimeNanos() );

                                    // Mock locations are dropped when the build flag forbids them;
                                    // API level 23 and above (above LOLLIPOP_MR1, level 22) get
                                    // mock_location_6, older ones mock_location.
                                    if ( !BuildConfig.ALLOW_MOCK_GEO ) {
                                        if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 ) {
                                            setCurrentProcess(R.string.mock_location_6, false, Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                                        } else {
                                            setCurrentProcess(R.string.mock_location, false, Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                                        }
                                        return;
                                    }

                                }
                                sendLocationEvent(loc);
                            }
                        }
                ).addOnFailureListener(new OnFailureListener() {

                    @Override
                    public void onFailure(Exception e) {
                        Log.e("PrestoTag.Insta", "map locationer failed", e);

                        // Any failure points the user to location settings; onResume retries once
                        // this message is showing.
                        setCurrentProcess(R.string.enable_location_services, false, Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    }
                });

            } catch (SecurityException e) {

                Log.d("PrestoTag.Insta", "nearby: security exception getting location");

                // The first security exception asks the user to enable location; a repeat while
                // that message is showing switches to location_busted.
                if ( currentProcessMessageID != R.string.enable_location_services ) {
                    setCurrentProcess(R.string.enable_location_services, false, Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                } else {
                    setCurrentProcess(R.string.location_busted, false);
                }
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only the notification permission request is handled here.
        if (requestCode != REQUEST_BACKGROUND_PERMISSION) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // the result arrays are empty when the request was cancelled.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        Log.d("PrestoTag.Insta", "grant results: " + (grantResults.length > 0 ? String.valueOf(grantResults[0]) : "none") + ", const: " + PackageManager.PERMISSION_GRANTED);

        // The choice is stored before notifying the page and rescheduling, because
        // userWantsNotificationsJSON and manageBackgroundChecking read it.
        NearbyShopsWorker.setUserWantsNotifications(
                this,
                granted
        );

        sendEventToWebView(WebApp_Utils.NOTIF_STATUS, NearbyShopsWorker.userWantsNotificationsJSON(this));

        manageBackgroundChecking( this );
    }

    // Background worker scheduling

    public static void manageBackgroundChecking(Context context) {
        // Called on each onResume, on NOTIF_STATUS_UPD and after the permission result, so each
        // call replaces the whole schedule: cancelAllWork removes all work in this app's
        // WorkManager, then one request is added back if wanted.
        Log.d("PrestoTag.Insta", "nearby: setting up background worker");

        WorkManager workManager = WorkManager.getInstance(context);

        // Wipe out the old worker; it is set up again below if the user wants notifications.
        workManager.cancelAllWork();

        if ( false == NearbyShopsWorker.userWantsNotifications(context)) {
            Log.d("PrestoTag.Insta", "nearby: user has not enabled notifications, so nothing to do.");

        } else {

            // The periodic NearbyShopsWorker runs only while the network is connected and the
            // battery is not low.
            Constraints constraints = new Constraints.Builder()
                    .setRequiresBatteryNotLow(true)
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            // Fifteen minutes is the smallest interval WorkManager accepts for periodic work.
            PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(
                    NearbyShopsWorker.class,
                    15,
                    TimeUnit.MINUTES)
                    .setConstraints(constraints)
                    .build();

            // Each call enqueues a new request; the cancelAllWork above keeps repeated calls from
            // piling them up.
            workManager.enqueue(workRequest);
        }

    }


}
