/*
 * Passes every broadcast it receives, which it logs as the device booting, to
 * MapActivity.manageBackgroundChecking so background nearby checks are set up again.
 */
package com.bravivik.presto.insta;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GeofenceBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("PrestoTag.Insta", "nearby: devide booted");
        MapActivity.manageBackgroundChecking(context);
    }
}
