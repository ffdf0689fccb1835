// Stand-in for com.google.android.gms.location.GeofencingEvent (play-services-location):
// reads a geofence broadcast from the plain intent extras named by the EXTRA_* constants below.
package com.google.android.gms.location;

import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GeofencingEvent {
    /** int extra: the transition, one of Geofence.GEOFENCE_TRANSITION_ENTER, _EXIT, _DWELL. */
    public static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";
    /** String ArrayList extra (Intent.putStringArrayListExtra): request ids of the triggering fences. */
    public static final String EXTRA_TRIGGERING_REQUEST_IDS = "com.google.android.gms.location.EXTRA_TRIGGERING_REQUEST_IDS";
    /** Optional int extra: an error code; when present the event has an error. */
    public static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.EXTRA_ERROR_CODE";

    private static final int NO_ERROR = -1;

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggering;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> triggering) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.triggering = triggering;
    }

    /**
     * The event an intent carries, or null for a null intent. An intent with an error code, or
     * without a transition or triggering ids, gives an event with an error. A triggering id that
     * GeofencingClient has registered yields that fence; any other id a fence with only that id.
     */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, NO_ERROR);
        int transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        List<String> ids = intent.getStringArrayListExtra(EXTRA_TRIGGERING_REQUEST_IDS);

        List<Geofence> triggering = new ArrayList<>();
        if (ids != null) {
            for (String id : ids) {
                if (id == null) {
                    continue;
                }
                Geofence fence = GeofencingClient.registered(id);
                triggering.add(fence != null ? fence : Geofence.ofRequestId(id));
            }
        }
        if (errorCode == NO_ERROR && (transition == -1 || triggering.isEmpty())) {
            errorCode = CommonStatusCodes.ERROR;
        }
        return new GeofencingEvent(errorCode, transition, Collections.unmodifiableList(triggering));
    }

    public boolean hasError() {
        return errorCode != NO_ERROR;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggering;
    }
}
