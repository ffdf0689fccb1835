// Stand-in for com.google.android.gms.location.GeofencingClient (play-services-location):
// keeps registered fences in a per-process registry; nothing watches them (tests send the broadcasts).
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
    /** Registered fences of the whole process, by request id, in the order they were added. */
    private static final Map<String, Geofence> REGISTERED = new LinkedHashMap<>();

    GeofencingClient(Context context) {
    }

    /** Registers the request's fences, each replacing a registered fence of the same id. */
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        if (request == null || pendingIntent == null) {
            return Tasks.forException(new IllegalArgumentException("request and pendingIntent are required"));
        }
        // Unlike the real client, no location permission is checked and pendingIntent is never
        // fired; the fences are only recorded.
        synchronized (REGISTERED) {
            for (Geofence geofence : request.getGeofences()) {
                REGISTERED.remove(geofence.getRequestId());
                REGISTERED.put(geofence.getRequestId(), geofence);
            }
        }
        return Tasks.forResult(null);
    }

    /** Unregisters the fences with these request ids; unknown ids are ignored. */
    public Task<Void> removeGeofences(List<String> requestIds) {
        if (requestIds != null) {
            synchronized (REGISTERED) {
                for (String id : requestIds) {
                    REGISTERED.remove(id);
                }
            }
        }
        return Tasks.forResult(null);
    }

    /** Snapshot of the fences registered now, in the order they were added. */
    public static List<Geofence> getRegisteredGeofences() {
        synchronized (REGISTERED) {
            return new ArrayList<>(REGISTERED.values());
        }
    }

    /** The registered fence with this request id, or null. */
    static Geofence registered(String requestId) {
        synchronized (REGISTERED) {
            return REGISTERED.get(requestId);
        }
    }
}
