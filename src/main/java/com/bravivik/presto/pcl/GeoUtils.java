/*
 * Delivers one device location to caller-supplied callbacks through the Google Play services fused
 * location provider. requestLocation stores the three callbacks in the shared instance, builds a
 * balanced-power request and checks the device location settings. If the check succeeds, it reads
 * the last known fix and hands it to onLocationChanged; if it fails, it calls the no-location
 * callback. onLocationChanged rejects a missing or stale fix once, asks for one fresh update with
 * a 3 second timeout, and then settles on whatever it has. Callbacks and request state live in the
 * single instance from getInstance, so a new requestLocation replaces the callbacks of any earlier
 * request still pending.
 */
package com.bravivik.presto.pcl;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class GeoUtils {
    /**
     * Negative codes passed as the first argument of BadLocationCallback.exec.
     */
    public static final int MOCK_LOCATION_DETECTED = -1;
    public static final int INACCURATE_LOCATION_DETECTED = -2;

    public static final int LOCATION_SETTINGS_HAPPENED = 21;
    /**
     * Used as Message.what for the retry timer that onLocationChanged posts.
     */
    public static final int GEO_REQ_TIME_OUT = 42;
    /**
     * isLocationAcceptable rejects fixes older than this.
     */
    public static final long MAX_AGE_MS = 600000L; // 10 minutes

    /**
     * Both 500 ms values go into the request as its fastest interval and its normal interval.
     */
    public static final long DEFAULT_MIN_UPDATE_TIME_MS = 500;
    public static final long DEFAULT_PREFERRED_UPDATE_TIME_MS = 500;
    public static final int DEFAULT_REQUEST_PRIOROTY = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;

    private Context context;
    /**
     * Shared singleton, created on the first getInstance(Context) call.
     */
    private static GeoUtils instance;
    private BadLocationCallback badLocationCallback;
    private GoodLocationCallback goodLocationCallback;
    private NoLocationCallback noLocationCallback;
    /**
     * Set when a retry starts and cleared when the second pass settles; while it is set, an
     * unacceptable fix is passed on instead of retried.
     */
    private boolean alreadyTriedOnce=false;
    /**
     * Created in requestLocation and reused by onLocationChanged for its retry, so requestLocation
     * must run before any retry can happen.
     */
    private LocationRequest locationRequest;
    private FusedLocationProviderClient mFusedLocationClient;

    /**
     * Reached only through getInstance, which keeps a single instance.
     */
    private GeoUtils(Context context) {
        this.context = context;
    }

    /**
     * Receives a fix that is recent enough and not from a mock provider.
     */
    public static interface GoodLocationCallback {
        public void exec(Location location);
    }
    /**
     * Receives a rejected fix together with a negative code, MOCK_LOCATION_DETECTED in the shown
     * code.
     */
    public static interface BadLocationCallback {
        public void exec(int code, Location location);
    }
    /**
     * Called when the settings check fails or no fix at all is obtained.
     */
    public static interface NoLocationCallback {
        public void exec();
    }

    /**
     * Each call rebuilds the client and the request, so the retry in onLocationChanged always uses
     * the request settings made here.
     */
    public synchronized void requestLocation(GoodLocationCallback goodLocationCallback, BadLocationCallback badLocationCallback, NoLocationCallback noLocationCallback) {
        Log.d("PrestoTag.CL", "GeoUtils.requestLocation");
        this.goodLocationCallback = goodLocationCallback;
        this.badLocationCallback = badLocationCallback;
        this.noLocationCallback = noLocationCallback;

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);

        locationRequest = new LocationRequest();
        locationRequest.setFastestInterval(DEFAULT_MIN_UPDATE_TIME_MS);
        locationRequest.setInterval(DEFAULT_PREFERRED_UPDATE_TIME_MS);
        locationRequest.setPriority(DEFAULT_REQUEST_PRIOROTY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        builder.setAlwaysShow(true);

        SettingsClient client = LocationServices.getSettingsClient(context);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                locationSettingsResponse.getLocationSettingsStates();

                // getLastLocation can yield null when the provider has no cached fix;
                // onLocationChanged treats null like a stale fix and retries once.
                mFusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        onLocationChanged(location);
                    }
                });
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e("PrestoTag.CL", "FAILED to get location", e);
                // The settings check failed, so no location is asked for at all.
                noLocationCallback.exec();
            }
        });

    }

    /**
     * Only the first call needs a non-null context; later calls ignore c and return the existing
     * instance, so the first context is kept.
     */
    public static synchronized GeoUtils getInstance(Context c) {
        if (instance == null) {
            if (c == null) throw new NullPointerException("Missing context");
            instance = new GeoUtils(c);
        }
        return instance;
    }

    /**
     * Forwards null, which works because this can only be called on an instance that already
     * exists.
     */
    public GeoUtils getInstance() {
        return getInstance(null);
    }

    /**
     * On API 18 and later the Location itself reports a mock provider. On older devices the global
     * mock-location setting is read instead, and every fix counts as mock while it is on. For
     * example, a setting of "1" gives true, while "0" or an absent value gives false.
     */
    public static boolean isMockLocation(Context context, Location location) {
        boolean isMock = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            isMock = location.isFromMockProvider();
        } else {
            String mockLocation = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
            isMock = !(mockLocation == null || mockLocation.equals("0"));
        }

        return isMock;
    }

    /**
     * Age is the current time minus the fix time. A fix 11 minutes old gives 660000 > 600000 and
     * is rejected, while one exactly 600000 ms old is still accepted. A null fix is rejected.
     */
    public synchronized boolean isLocationAcceptable(Location bestLocation){
        if(bestLocation==null) return false;

        long old_ms = System.currentTimeMillis() - bestLocation.getTime();

        if(old_ms > MAX_AGE_MS) {
            Log.d("PrestoTag.CL", "Old location fix; " + old_ms + "ms");
            return false;
        }

        return true;
    }

    /**
     * Two passes: the first unacceptable fix starts one fresh update and a 3 s timer. Whichever
     * arrives first re-enters with alreadyTriedOnce set and is taken as is, which stops endless
     * retries; the other one is then dropped.
     */
    public synchronized void onLocationChanged(Location bestLocation) {
        // The first pass with an unacceptable fix retries; on the second pass the flag is set, so
        // control falls through and the fix is used as it is.
        if (!isLocationAcceptable(bestLocation) && !this.alreadyTriedOnce){
            Log.d("PrestoTag.CL", "Did not get a/an acceptable location from the system; requesting one update.");
            this.alreadyTriedOnce = true;

            // The no-argument Handler is bound to the Looper of the calling thread, which must
            // have one.
            Handler h = new Handler() {
                @Override
                public void handleMessage(Message message) {
                    switch(message.what){
                        case GEO_REQ_TIME_OUT:
                            Log.d("PrestoTag.CL", "location request timeout, going with what we have");
                            // Re-enters with the same stale or null fix; alreadyTriedOnce is set,
                            // so it is passed on without another retry.
                            onLocationChanged(bestLocation);
                        default:
                            break;
                    }
                }
            };
            h.sendEmptyMessageDelayed(GEO_REQ_TIME_OUT, 3000);

            // Changes the shared request so that only one result is delivered for this retry.
            locationRequest.setNumUpdates(1);

            mFusedLocationClient.requestLocationUpdates(locationRequest,
                    new LocationCallback() {
                        @Override
                        public void onLocationAvailability(LocationAvailability locationAvailability) {
                            Log.d("PrestoTag.CL", "location availability update...");
                        }

                        @Override
                        public void onLocationResult(LocationResult locationResult) {
                            Log.d("PrestoTag.CL", "location result received...");
                            if (!h.hasMessages(GEO_REQ_TIME_OUT)) return; // the timer already answered
                            // Removing the pending timer message keeps the timeout from
                            // re-entering a second time after this result.
                            h.removeMessages(GEO_REQ_TIME_OUT);
                            onLocationChanged(locationResult.getLastLocation());
                        }
                    },
                    null /* Looper */);

            return;
        }
        // Reaching here on the second pass clears the flag, so the next request may retry again.
        if(this.alreadyTriedOnce){
            Log.d("PrestoTag.CL", "we will take what we got, rather than inf loop!");
            this.alreadyTriedOnce=false;
        }

        // Null here means that even the retry or timeout produced no fix.
        if (bestLocation == null) {
            Log.d("PrestoTag.CL", "GOT NULL LOCATION :(");
            noLocationCallback.exec();
            return;
        }

        // A mock fix goes to the bad callback with code -1, before any good delivery.
        if (isMockLocation(this.context, bestLocation)) {
            badLocationCallback.exec(MOCK_LOCATION_DETECTED, bestLocation);
            return;
        }

        goodLocationCallback.exec(bestLocation);
        return;
    }
}
