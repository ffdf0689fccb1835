// Stand-in for com.google.android.gms.location.FusedLocationProviderClient (play-services-location):
// fixes come from android.location.LocationManager's providers instead of the Play services app.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    /** Two fixes this close in time count as equally recent; the more accurate one wins. */
    private static final long SAME_AGE_MS = 2 * 60 * 1000L;

    /** Active requests of the whole process, so that any client can remove them. */
    private static final Map<LocationCallback, LocationListener> ACTIVE =
            Collections.synchronizedMap(new IdentityHashMap<LocationCallback, LocationListener>());

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The best last known fix over all of LocationManager's providers (null when none has one).
     * A SecurityException (no location permission) fails the task.
     */
    public Task<Location> getLastLocation() {
        LocationManager lm = locationManager();
        if (lm == null) {
            return Tasks.forResult(null);
        }
        Location best = null;
        try {
            for (String provider : lm.getAllProviders()) {
                Location fix = lm.getLastKnownLocation(provider);
                if (fix != null && isBetter(fix, best)) {
                    best = fix;
                }
            }
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(best);
    }

    private static boolean isBetter(Location fix, Location best) {
        if (best == null) {
            return true;
        }
        long diff = fix.getTime() - best.getTime();
        if (Math.abs(diff) > SAME_AGE_MS) {
            return diff > 0;
        }
        if (fix.hasAccuracy() != best.hasAccuracy()) {
            return fix.hasAccuracy();
        }
        if (fix.hasAccuracy() && fix.getAccuracy() != best.getAccuracy()) {
            return fix.getAccuracy() < best.getAccuracy();
        }
        return diff > 0;
    }

    /**
     * Listens on every enabled provider (the passive one only when no other is enabled); each fix
     * reaches callback.onLocationResult on the given looper (null: this thread's, else the main
     * one). Ends by itself after the request's number of updates. A request made earlier with the
     * same callback is replaced. Throws SecurityException without location permission.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        if (callback == null) {
            throw new NullPointerException("callback");
        }
        if (looper == null) {
            looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        }
        final LocationManager lm = locationManager();
        removeListener(lm, callback);
        if (lm == null) {
            return Tasks.forResult(null);
        }

        List<String> providers = new ArrayList<>();
        for (String provider : lm.getProviders(true)) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                providers.add(provider);
            }
        }
        if (providers.isEmpty() && lm.getProviders(true).contains(LocationManager.PASSIVE_PROVIDER)) {
            providers.add(LocationManager.PASSIVE_PROVIDER);
        }

        final int maxUpdates = request.getNumUpdates();
        LocationListener listener = new LocationListener() {
            private int delivered;

            @Override
            public void onLocationChanged(Location location) {
                synchronized (this) {
                    if (delivered >= maxUpdates || ACTIVE.get(callback) != this) {
                        return;
                    }
                    delivered++;
                    if (delivered >= maxUpdates) {
                        removeListener(lm, callback);
                    }
                }
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        // Updates are asked for at the shorter of the two intervals; the real client aims for the
        // interval and goes no faster than the fastest one.
        long minTime = Math.min(request.getInterval(), request.getFastestInterval());
        ACTIVE.put(callback, listener);
        try {
            for (String provider : providers) {
                // Neither the request's priority nor its displacement is used here, unlike the
                // real client.
                lm.requestLocationUpdates(provider, minTime, 0f, listener, looper);
            }
        } catch (SecurityException | IllegalArgumentException e) {
            removeListener(lm, callback);
            throw e;
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        removeListener(locationManager(), callback);
        return Tasks.forResult(null);
    }

    private static void removeListener(LocationManager lm, LocationCallback callback) {
        LocationListener listener = ACTIVE.remove(callback);
        if (listener != null && lm != null) {
            lm.removeUpdates(listener);
        }
    }
}
