/*
 * Watches the device's location after a background job runs and keeps a set of geofences around
 * nearby live shops. doWork registers a single high-accuracy location callback on the main looper
 * and returns success at once, so fixes keep arriving after the job itself has finished. A fix
 * leads to a refresh only if its rounded position differs from the stored one, or if the last
 * server update is stale or came before the latest boot. A refresh downloads the shop list on a
 * new thread and replaces the old geofences with new ones. Fence ids, the update time, the last
 * position and a notification opt-in flag are all stored in the package-named SharedPreferences.
 */
package com.bravivik.presto.insta;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.bravivik.presto.pcl.FileUtils;
import com.bravivik.presto.pcl.NetUtils;
import com.bravivik.presto.pcl.PrestoConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class NearbyShopsWorker extends Worker {
    /**
     * Preferences key for the epoch-millisecond time at which a shop list was last processed;
     * hasBeenAWhile reads it.
     */
    static public String LAST_UPD = "nearby_last_server update";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, or 24 hours; an older last update forces a refresh.
     */
    static public long tooLongDiffMS = 1000 * 60 * 60 * 24;
    /**
     * Preferences key for the rounded position string from getMovedLatLng, written only after a
     * list has been downloaded.
     */
    static public String LAST_POS = "nearby_last_pos";
    /**
     * Preferences key for the set of geofence request ids last registered successfully, which
     * clearGeofences uses to remove them.
     */
    static public String FENCE_IDS = "fence_request_ids";
    static public String WANTS_NOTIFICATIONS = "user_wants_notifications";

    /**
     * Static, so a later worker instance can find and unregister the callback that an earlier run
     * left behind.
     */
    private static LocationCallback locationCallback;  // only one of these should ever be active

    public NearbyShopsWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Worker.Result doWork() {
        Log.d("PrestoTag.Insta", "nearby: Background shops doWork()");

        Context context = getApplicationContext();
        // The web host is set here, before getNewListAndProcess builds the server URL from
        // PrestoConstants.
        PrestoConstants.setWebHost(context);

        final LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY); // "Request location updates with the highest possible frequency on gps. Typically this means one update per minute...  This setting is appropriate when mapping applications that show your location in real time."
        locationRequest.setInterval(30000);  // updates are filtered below by movement and time since the last server update
        // With a 30-second interval, 30 updates is about 15 minutes of listening per run.
        locationRequest.setNumUpdates(30);   // after this many updates we stop listening

        final FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
        try {
            // Any callback from an earlier run is removed first, so repeated runs do not stack
            // listeners.
            if(locationCallback != null) {
                // only allow one such callback at a time!
                fusedLocationProviderClient.removeLocationUpdates(locationCallback);
            }

            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (locationResult == null) {
                        return;
                    }

                    // note: "locationResult.getLastLocation() might be different from getLocations().get( getLocations().size() - 1 )."

                    processLocation( locationResult.getLastLocation() );
                }
            };

            // Updates are delivered on the main looper, so processLocation runs on the main
            // thread; for this reason it moves the network work onto its own thread.
            fusedLocationProviderClient.requestLocationUpdates(
                    locationRequest,
                    locationCallback,
                    Looper.getMainLooper()
            );

        } catch (SecurityException ex) {
            // not fatal; just life without a latlng as available
            Log.d("PrestoTag.Insta", "nearby: security exception getting location");
        }

        // Success is returned before any fix arrives; location handling goes on through the
        // callback and does not depend on the worker's result.
        return Worker.Result.success();
    }

    /**
     * Decides whether a fix is worth a server refresh. hasMoved is checked first, and because of
     * short-circuit evaluation hasBeenAWhile runs only when the rounded position is unchanged.
     */
    public void processLocation(final Location location) {
        if (location == null) {
            Log.d("PrestoTag.Insta", "nearby: no location provided");
            return;
        }
        Log.d("PrestoTag.Insta", "nearby: received location update");

        // has enough time and/or enough movement elapsed to make it worthwhile to do something with this data?
        if ((hasMoved(location)) || (hasBeenAWhile())) {
            // Each qualifying fix starts a new thread for the download, the file work and the
            // geofence work.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getNewListAndProcess(location);
                }
            }).start();
        } else {
            Log.d("PrestoTag.Insta", "nearby: ...but haven't 'moved' and/or updated 'recently'");
        }
    }

    /**
     * Downloads the list into a temp file in the cache directory, processes it, records the
     * position and deletes the file. processListFile catches its own errors, so the position is
     * recorded whenever the download succeeds, even if the list turns out to be bad. A failed
     * temp-file creation or download skips trackPosition, which leaves hasMoved still reporting
     * movement on the next fix.
     */
    private void getNewListAndProcess(Location location) {
        Context context = getApplicationContext();
        File jsonFile = null;

        try {
            jsonFile = File.createTempFile("nearbyliveshops", ".json", PrestoConstants.getCacheDir(context));
            // Coordinates are concatenated as Java prints doubles; for example, lat 45.5 and lng
            // -73.6 give "...point_id,eq,45.5,-73.6,1,1".
            NetUtils.getFromServerIntoFile(PrestoConstants.PrestoMapTargets + "?filterby=liveshop_only,eq,1;point_id,eq," + location.getLatitude() + "," + location.getLongitude() + ",1,1", context, jsonFile);
            Log.d("PrestoTag.Insta", "nearby: new file received; processing...");
            processListFile(jsonFile);
            trackPosition(location);
            jsonFile.delete();
        } catch (Exception e) {
            Log.e("PrestoTag.Insta", "nearby: could not get new list", e);
            if (jsonFile != null) {
                jsonFile.delete();
            }
        }
    }

    /**
     * Turns the server's JSON into geofences. Existing fences are always cleared first. With the
     * cancel flag, all WorkManager work is also cancelled and the method returns without writing
     * LAST_UPD. A parse error is caught at the end and likewise skips LAST_UPD.
     */
    private void processListFile(File file) {
        try {
            JSONObject json = new JSONObject(FileUtils.getTextFileContents(file));

            // getJSONObject throws if "map_targets" is missing; the general catch below handles
            // this.
            if(json.getJSONObject("map_targets").has("cancel_geofencing")) {
                Log.d("PrestoTag.Insta", "nearby: server sent geofence killswitch. removing background workers and geofences.");

                // the server asked us to stop geofencing
                clearGeofences();

                // remove all future workers
                WorkManager.getInstance(getApplicationContext()).cancelAllWork();
                return;
            } else {
                // The old fences are removed before the new list is parsed, so a parse failure
                // later leaves no fences registered.
                clearGeofences();
            }

            List<Geofence> geofenceList = new ArrayList<>();

            // ids both removes duplicate grid keys and becomes the set saved under FENCE_IDS once
            // the add succeeds.
            Set<String> ids = new HashSet<String>();
            JSONArray places = json.getJSONObject("map_targets").getJSONArray("map_target");
            for(int i=0; i < places.length(); i++) {
                JSONObject place = places.getJSONObject(i);
                // Coordinates arrive as strings; a value that does not parse throws and aborts the
                // whole list.
                double lat = Double.parseDouble(place.getString("latitude"));
                double lng = Double.parseDouble(place.getString("longitude"));

                // The radius defaults to 100 m; a server value is used only if it lies between 1
                // and 1000 inclusive. For example, "250" gives 250, while "2500" or "0.5" leave it
                // at 100.
                float radius = 100;
                if(place.has("notification_radius")) {
                    float adj_radius = Float.parseFloat(place.getString("notification_radius"));
                    if(adj_radius >= 1 && adj_radius <= 1000) {
                        radius = adj_radius;
                    }
                }

                // The grid key serves as the geofence request id, so places in the same grid cell
                // share one fence.
                String latlng = getFenceLatLng(lat, lng);

                // only add one fence where we have several points overlapping into the same location bucket
                if(ids.contains(latlng)) {
                    Log.d("PrestoTag.Insta", "nearby: not adding another fence at this location " + latlng);
                } else {
                    Log.d("PrestoTag.Insta", "nearby: adding " + latlng);
                    // Each fence expires after 86,400,000 ms (24 h) and fires on entry or after 30
                    // s of dwelling, with 30 s notification responsiveness.
                    geofenceList.add( new Geofence.Builder()
                        .setRequestId(latlng)
                        .setCircularRegion(lat, lng, radius)
                        .setExpirationDuration(86400000L)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_DWELL)
                        .setLoiteringDelay(30000)
                        .setNotificationResponsiveness(30000)
                        .build()
                    );

                    ids.add(latlng);

                    // Only distinct keys count toward the limit of 50; skipped duplicates do not.
                    if(ids.size() >= 50) {
                        // cap the number of fences registered at once
                        break;
                    }
                }
            }

            GeofencingRequest geofencingRequest = new GeofencingRequest.Builder()
                    .addGeofences(geofenceList)
                    .build();

            Log.d("PrestoTag.Insta", "Adding geofence pending intent");
            // Request code 0 with FLAG_UPDATE_CURRENT means every run reuses and updates the same
            // broadcast PendingIntent.
            Intent intent = new Intent(getApplicationContext(), GeofenceBroadcastReceiver.class);
            PendingIntent pendingIntent;
            // geofencing fills in the transition details, so from Android 12 the intent must be mutable
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            } else {
                pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            GeofencingClient geofencingClient = LocationServices.getGeofencingClient(getApplicationContext());
            // The add is asynchronous; the fence ids are saved only in the success callback, while
            // LAST_UPD below is written without waiting for it.
            geofencingClient.addGeofences(geofencingRequest, pendingIntent)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // remember what fences we have so that we can remove later
                        Context context = getApplicationContext();

                        // The ids are saved only when the add succeeds, so clearGeofences removes
                        // just fences that were really registered.
                        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putStringSet(FENCE_IDS, ids);
                        editor.commit(); // good enough!

                        Log.d("PrestoTag.Insta", "nearby: fences created!");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e("PrestoTag.Insta", "nearby: could not create fences", e);
                    }
                });

        } catch (SecurityException ex) {
            // No return here, so execution falls through and LAST_UPD is still written after a
            // permission failure.
            Log.e("PrestoTag.Insta", "nearby: security exception processing new list; probably don't have user permission", ex);

        } catch (Exception e) {
            Log.e("PrestoTag.Insta", "nearby: error processing new list", e);
            // Returning here skips the timestamp, so the next fix retries the refresh.
            return;
        }

        Context context = getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(LAST_UPD, System.currentTimeMillis());
        editor.commit(); // good enough!
    }

    /**
     * Removes the fences whose ids were saved last time. The removal is not awaited, and the
     * stored id set is left as it is until a later successful add overwrites it.
     */
    private void clearGeofences() {
        Context context = getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        Set<String> ids = prefs.getStringSet(FENCE_IDS, new HashSet<String>());

        if(ids == null || ids.isEmpty()) {
            Log.d("PrestoTag.Insta", "nearby: no fences to remove");
            return;
        }

        GeofencingClient geofencingClient = LocationServices.getGeofencingClient(context);
        geofencingClient.removeGeofences(new ArrayList<String>(ids));
        Log.d("PrestoTag.Insta", "nearby: fences removed!");
    }

    // is it worthwhile to update the list from the server?
    private boolean hasBeenAWhile() {
        Context context = getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // A default of 0 makes the difference equal to the current epoch time, so a first run
        // always counts as stale.
        long lastUpd = prefs.getLong(LAST_UPD, 0);

        long currDiffMS = System.currentTimeMillis() - lastUpd;
        // For example, a last update 25 h ago gives a difference of 90,000,000 ms, which exceeds
        // 86,400,000, so the result is true.
        if(currDiffMS > tooLongDiffMS) {
            Log.d("PrestoTag.Insta", "nearby: has been a while " + currDiffMS);
            return true;
        }

        // the last update is older than the time since boot, so the device has rebooted since then
        if(currDiffMS > SystemClock.elapsedRealtime()) {
            Log.d("PrestoTag.Insta", "nearby: there has been a reboot since last update");
            return true;
        }

        // Reached when the last update is under 24 h old and after the latest boot; for example,
        // an update 10 h ago with 12 h of uptime gives false, but with 2 h of uptime it would have
        // given true above.
        return false;
    }

    // change this to determine scale of places in a bucket (while also still getting enough locations to catch us overlapping into the next places bucket)
    private String getFenceLatLng(double lat, double lng) {
        double deg_lat = 0.002;
        double deg_lng = 0.002;

        int lat_num = (int) (Math.round(lat / deg_lat) * 2);
        int lng_num = (int) (Math.round(lng / deg_lng) * 2);

        return lat_num + "," + lng_num;
    }

    /**
     * Uses a coarser grid of hundredths of a degree; for example, 45.5017 and -73.5673 give
     * "4550,-7357".
     */
    private String getMovedLatLng(Location l) {
        int lat = (int) Math.round(l.getLatitude() * 100);
        int lng = (int) Math.round(l.getLongitude() * 100);
        return lat + "," + lng;
    }

    /**
     * Stores the coarse position; this is called only after a download, so movement is measured
     * from the last refresh.
     */
    private void trackPosition(Location l) {
        Context context = getApplicationContext();
        String latlng = getMovedLatLng(l);

        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(LAST_POS, latlng);
        editor.commit(); // good enough!
    }

    /**
     * Compares the coarse key with the stored one; the empty default means the first fix always
     * counts as moved.
     */
    private boolean hasMoved(Location l) {
        Context context = getApplicationContext();
        String latlng = getMovedLatLng(l);
        Log.d("PrestoTag.Insta", "nearby: got position " + latlng);

        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String prevLatlng = prefs.getString(LAST_POS, "");
        if(latlng.equals(prevLatlng)) {
            Log.d("PrestoTag.Insta", "nearby: same as last");
            return false;
        } else {
            Log.d("PrestoTag.Insta", "nearby: moved!");
            return true;
        }
    }

    static public boolean userWantsNotifications(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // Notifications are off unless setUserWantsNotifications has stored true.
        boolean wants = prefs.getBoolean(NearbyShopsWorker.WANTS_NOTIFICATIONS, false);
        return wants;
    }

    /**
     * Returns text such as {"enabled":true}; if the put fails, the empty object's text is
     * returned.
     */
    static public String userWantsNotificationsJSON(Context context) {
        JSONObject json_resp = new JSONObject();
        try {
            json_resp.put("enabled", userWantsNotifications(context));
            return json_resp.toString();
        } catch(Exception e) {
            Log.d("PrestoTag.Insta", "could not create json for notification status", e);
        }
        return json_resp.toString();
    }

    static public void setUserWantsNotifications(Context context, boolean wants) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(WANTS_NOTIFICATIONS, wants);
        // commit writes synchronously, so the flag can be read straight back by
        // userWantsNotifications.
        editor.commit(); // good enough!
    }

}
