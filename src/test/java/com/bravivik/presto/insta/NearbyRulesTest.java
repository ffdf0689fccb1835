/*
 * Tests the rules behind nearby-shop fences and alerts, using helpers shared with
 * `NearbyShopsJobTest` and `GeofenceJobTest`. The fence tests start the worker, then feed fixes
 * spaced past its update interval. They check that fences change only when the device leaves its
 * grid cell, and that a server flag removes the fences and cancels the work. The alert tests hand
 * transitions straight to the receiver at chosen hours. They check that only a dwell, in daytime,
 * while online, with no alert for that pin in the past day, posts a notification.
 */
package com.bravivik.presto.insta;

import static com.bravivik.presto.insta.GeofenceJobTest.atHour;
import static com.bravivik.presto.insta.GeofenceJobTest.notifications;
import static com.bravivik.presto.insta.NearbyShopsJobTest.fenceIds;
import static com.bravivik.presto.insta.NearbyShopsJobTest.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.bravivik.presto.stubserver.WebServer;
import com.google.android.gms.location.Geofence;

import org.junit.After;
import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.TimeZone;

/** The rules behind nearby-shop fences and alerts: when fences change, and when a fence may notify. */
public class NearbyRulesTest extends JobTestBase {

    private static final int DWELL = Geofence.GEOFENCE_TRANSITION_DWELL;

    /**
     * Captured when the test object is made, and restored after each test, so a default zone
     * changed during a test does not carry over.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Counts the stub server's recorded requests for map targets, that is, how often the worker
     * asked for fences.
     */
    private long targetRequests() {
        return WebServer.getReceivedRequests().stream().filter(r -> r.contains("/api/map_targets")).count();
    }

    /** A fix after the worker's 30 s update interval. */
    private static void next(LocationManager lm, double lat, double lng) {
        // Advances the main looper 31 s before the fix, so the worker takes it as a new update and
        // not one inside the same interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        fix(lm, lat, lng);
    }

    @Test
    public void fencesFollowTheDevice() throws Exception {
        LocationManager lm = NearbyShopsJobTest.startWorker(app);
        fix(lm, 45.5017, -73.5673);
        idleUntil("the downtown fences", () -> fenceIds().equals(Arrays.asList("45502,-73568", "45508,-73554")));

        next(lm, 45.5021, -73.5669);   // the same 0.01 degree cell: not worth asking the server again
        next(lm, 45.5700, -73.7500);   // moved: the old fences give way to the new place's
        idleUntil("the Laval fence", () -> fenceIds().equals(Collections.singletonList("45570,-73750")));
        // Two requests: one for the first fix and one for the move to Laval; the second fix in the
        // same cell asked for nothing.
        assertEquals(2, targetRequests());
    }

    @Test
    public void serverKillSwitchClearsFencesAndCancelsWork() throws Exception {
        LocationManager lm = NearbyShopsJobTest.startWorker(app);
        fix(lm, 45.5017, -73.5673);
        idleUntil("the fences", () -> fenceIds().size() == 2);

        // From here the stub server tells the worker to stop, so the next fix removes every fence
        // and cancels the scheduled work.
        WebServer.setCancelGeofencing(true);
        next(lm, 45.5700, -73.7500);
        idleUntil("the fences to go", () -> fenceIds().isEmpty());
        assertFalse(NearbyShopsJobTest.scheduled(app));
    }

    @Test
    public void notifiesOnlyOnDaytimeDwellWhileOnline() throws Exception {
        // Hours 22 and 6 fall outside the alert window, so these dwells post nothing.
        for (int hour : new int[] {22, 6}) {
            atHour(hour);
            GeofenceJobTest.receive(app, DWELL, "pin-" + hour);
        }
        atHour(12);
        // An enter transition does not alert even at noon; only dwell does.
        GeofenceJobTest.receive(app, Geofence.GEOFENCE_TRANSITION_ENTER, "pin-enter");
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Offline means both no active network and the server stopped; the `finally` restores both
        // even if `receive` throws.
        shadowOf(cm).setActiveNetworkInfo(null);
        WebServer.stop();
        try {
            GeofenceJobTest.receive(app, DWELL, "pin-offline");
        } finally {
            WebServer.start();
            shadowOf(cm).setActiveNetworkInfo(network);
        }
        assertTrue(notifications(app).isEmpty());

        // Hours 7 and 21 both alert, so each is inside the window. Clearing the notifications
        // between them makes each count cover one pin.
        atHour(7);
        GeofenceJobTest.receive(app, DWELL, "pin-7");
        assertEquals(1, notifications(app).size());
        app.getSystemService(NotificationManager.class).cancelAll();
        atHour(21);
        GeofenceJobTest.receive(app, DWELL, "pin-21");
        assertEquals(1, notifications(app).size());
    }

    @Test
    public void aPinNotifiesOnceADay() throws Exception {
        atHour(12);
        // One hour in milliseconds.
        long hour = 3600000;
        long now = System.currentTimeMillis();
        // Seeds the record of when each pin last alerted, as a JSON map from pin id to epoch
        // milliseconds: pin-a 25 hours ago, pin-b 23 hours ago.
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString(GeofenceBroadcastReceiver.NOTIFIED_IDS,
                "{\"pin-a\": " + (now - 25 * hour) + ", \"pin-b\": " + (now - 23 * hour) + "}").commit();

        // pin-b alerted less than a day ago, so it stays silent; pin-a is past a day, so it
        // alerts.
        GeofenceJobTest.receive(app, DWELL, "pin-b");
        assertTrue(notifications(app).isEmpty());
        GeofenceJobTest.receive(app, DWELL, "pin-a");
        assertEquals(1, notifications(app).size());

        app.getSystemService(NotificationManager.class).cancelAll();
        // Alerting just now re-recorded pin-a, so a second dwell posts nothing.
        GeofenceJobTest.receive(app, DWELL, "pin-a");
        assertTrue(notifications(app).isEmpty());
    }
}
