// Stand-in for com.google.android.gms.location.LocationAvailability (play-services-location):
// only the type that LocationCallback.onLocationAvailability takes; this stand-in never sends one.
package com.google.android.gms.location;

public final class LocationAvailability {

    private LocationAvailability() {
    }
}
