// Stand-in for com.google.android.gms.location.SettingsClient (play-services-location):
// checks LocationManager instead of the Play services app; its task fails when location is off.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    /** Status code of a settings check that failed and that no dialog here can fix. */
    private static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    /**
     * Succeeds when location is on and at least one provider other than the passive one is
     * enabled; otherwise fails with an ApiException.
     */
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Unlike the real client, the request is ignored, and the failure never allows a
        // resolution dialog to fix the settings.
        if (lm == null || !locationOn(lm)) {
            return Tasks.forException(new ApiException(
                    new Status(SETTINGS_CHANGE_UNAVAILABLE, "Location is turned off on this device")));
        }
        return Tasks.forResult(new LocationSettingsResponse(new LocationSettingsStates()));
    }

    private static boolean locationOn(LocationManager lm) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !lm.isLocationEnabled()) {
            return false;
        }
        for (String provider : lm.getProviders(true)) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                return true;
            }
        }
        return false;
    }
}
