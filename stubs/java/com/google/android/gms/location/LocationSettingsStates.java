// Stand-in for com.google.android.gms.location.LocationSettingsStates (play-services-location):
// only the type of LocationSettingsResponse.getLocationSettingsStates(); no caller reads it.
package com.google.android.gms.location;

public final class LocationSettingsStates {

    LocationSettingsStates() {
    }
}
