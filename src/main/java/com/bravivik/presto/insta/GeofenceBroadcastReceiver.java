/*
 * Turns geofence alerts from Google Play services location into one local notification that opens
 * MapActivity. onReceive takes the request id of the first triggering geofence. An ENTER
 * transition is only logged, and any other transition is handled on a new thread that checks
 * okToSend, posts the notification and records the send time. Send times live in the app's shared
 * preferences under NOTIFIED_IDS, stored as a JSON object mapping request id to milliseconds.
 * sentRecently reads that object, and trackSent rewrites it and drops entries older than
 * recentLifetimeMS.
 */
package com.bravivik.presto.insta;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.bravivik.presto.pcl.NetUtils;
import com.bravivik.presto.pcl.PrestoConstants;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {

    /**
     * Shared-preferences key for the JSON map of request id to last notification time in
     * milliseconds.
     */
    public static String NOTIFIED_IDS = "recently_notified";
    /**
     * Serves both as the repeat window for a single pin and as the age after which trackSent
     * prunes an entry.
     */
    public static long recentLifetimeMS = 86400000; // 24 hours


    @Override
    public void onReceive(final Context context, Intent intent) {

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent.hasError()) {
            Log.e("PrestoTag.Insta", "nearby: hm...something went wrong");
            return;
        }

        if(! PrestoConstants.hasWebHost()){
            PrestoConstants.setWebHost(context);
        }

        // Only the first triggering geofence is used, even when several fire in one event.
        final String requestID = geofencingEvent.getTriggeringGeofences().iterator().next().getRequestId();

        int geofenceTransition = geofencingEvent.getGeofenceTransition();
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            Log.d("PrestoTag.Insta", "nearby: got ENTER geofence event for " +  requestID);
        } else {
            Log.d("PrestoTag.Insta", "nearby: got DWELL geofence event for " +  requestID);
            // notifications are only sent on a DWELL event
            new Thread(new Runnable(){
                public void run(){
                    if ( ! okToSend(context, requestID) ){
                        return;
                    }
                    sendNotification(context);
                    trackSent(context, requestID);
                }
            }).start();
        }
    }

    // encapsulate logic for whether or not we can, or SHOULD send a notification about this pin.
    private boolean okToSend(Context context, String requestID){
        int hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

        Log.d("PrestoTag.Insta", "nearby: current hour is " + hourOfDay);
        // Hours 22, 23 and 0 through 6 are blocked, which means no notification between 22:00 and
        // 06:59; hour 7 is allowed.
        if(hourOfDay >= 22 || hourOfDay <= 6 ){
            Log.d("PrestoTag.Insta", "nearby: not a good time to send a notification");
            return false;
        }

        if(sentRecently(context, requestID)){
            Log.d("PrestoTag.Insta", "nearby: have sent notification about " + requestID + " recently; not sending again for now.");
            return false;
        }

        if( ! NetUtils.isPrestoAvailable(context) ){
            Log.d("PrestoTag.Insta", "nearby: net connection not good, not sending notification");
            return false;
        }

        return true;
    }

    private boolean sentRecently(Context context, String requestID){
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // An empty string means nothing has been recorded yet, so nothing counts as sent recently.
        String recent = prefs.getString(NOTIFIED_IDS, "");
        if ("".equals(recent)){
            return false;
        }
        try {
            JSONObject timestamps = new JSONObject(recent);
            if(! timestamps.has(requestID)){
                return false;
            }

            // For example, a send 23 hours ago is later than the cutoff and counts as recent,
            // while one 25 hours ago does not.
            long earliestRecent = System.currentTimeMillis() - recentLifetimeMS;
            long lastSentMS = timestamps.getLong(requestID);
            if( lastSentMS > earliestRecent){
                Log.d("PrestoTag.Insta", "nearby: have notified recently about " + requestID );
                return true;
            }
        } catch (Exception e){
            Log.e("PrestoTag.Insta", "problem checking if sent notification recently", e);
            return true;  // fail safe if there's a problem
        }

        return false;
    }

    // synchronized: each alert is handled on its own thread, and each rewrites the whole log
    private static synchronized void trackSent(Context context, String requestID){
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String recentJSONstr = prefs.getString(NOTIFIED_IDS, "");
        JSONObject jsonLog;
        try {
            // An empty store starts a fresh log instead of parsing.
            if("".equals(recentJSONstr)){
                jsonLog = new JSONObject();
            } else {
                jsonLog = new JSONObject(recentJSONstr);
            }
            // add in latest one
            jsonLog.put(requestID, System.currentTimeMillis());

            // clear out any old ones
            Iterator<String> i = jsonLog.keys();
            String oneKey;
            long earliestRecent = System.currentTimeMillis() - recentLifetimeMS;
            // Stale keys are collected first and removed after the loop, so the keys iterator is
            // not changed while it is being walked. The entry just added is never stale.
            List<String> staleKeys = new ArrayList<String>();
            while(i.hasNext()){
                oneKey = i.next();
                if(jsonLog.getLong(oneKey) < earliestRecent){
                    staleKeys.add(oneKey);
                }
            }
            for(String staleKey : staleKeys){
                jsonLog.remove(staleKey);
            }

            recentJSONstr = jsonLog.toString();
            Log.d("PrestoTag.Insta", "nearby: storing notification tracking " + recentJSONstr);
            SharedPreferences.Editor edit = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
            edit.putString(NOTIFIED_IDS, recentJSONstr );
            // commit writes synchronously, which is acceptable because this runs on the background
            // thread.
            edit.commit();
        } catch (Exception e){
            Log.e("PrestoTag.Insta", "nearby: could not update recently notification store for " + requestID, e);
        }
    }

    private void sendNotification(Context context) {
        String nameForNotificationChannel = "Presto Notifications";
        String notificationChannelID = "presto";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Creating a channel whose id already exists does not make a second channel, so
            // calling this on every alert is harmless.
            NotificationChannel channel =  new NotificationChannel(notificationChannelID, nameForNotificationChannel, importance);
            channel.setDescription(nameForNotificationChannel);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        Log.d("PrestoTag.Insta", "Adding geofence broadcast pending intent");

        Intent notifyIntent = new Intent(context, MapActivity.class);
        // Opens MapActivity in a fresh task, clearing whatever task was there before.
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE is used only on API 23 and up, where the flag exists.
            pendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, 0,  notifyIntent, 0);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationChannelID)
                .setSmallIcon(R.drawable.ic_stat_notify)  // needs to be grey on transparent bk
                .setContentTitle("Nearby LiveShop, available now!")
                .setContentText("Tap here to see this task and more near you.")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setVibrate(new long[]{ 100, 100, 100, 100,100,100 })
                .setAutoCancel(true);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // The fixed id 1 means a new alert replaces any earlier one still showing.
        notificationManager.notify(1, builder.build());
    }
}
