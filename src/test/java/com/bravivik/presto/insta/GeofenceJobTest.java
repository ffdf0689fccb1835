/*
 * Drives GeofenceBroadcastReceiver with a hand-built geofence broadcast at a chosen local hour. It
 * checks that one notification is posted and that it opens MapActivity. A second test checks that
 * a boot broadcast schedules the nearby-shops work once the user wants notifications. The hour is
 * set by changing the JVM's default time zone, which is restored after each test. The static
 * helpers atHour, receive and notifications are package-visible so other tests can reuse them.
 */
package com.bravivik.presto.insta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import androidx.work.WorkManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import org.junit.After;
import org.junit.Test;

import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/** A geofence broadcast notifies the user; a reboot schedules the checking again. */
public class GeofenceJobTest extends JobTestBase {

    /**
     * Captured when the test instance is created, so the zone atHour replaces can be put back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void dwellInDaytimeNotifiesAndOpensTheMap() throws Exception {
        // Half past noon is used as a daytime hour for the dwell.
        atHour(12);
        receive(app, Geofence.GEOFENCE_TRANSITION_DWELL, "45502,-73568");

        List<Notification> shown = notifications(app);
        assertEquals(1, shown.size());
        // The saved intent inside the notification's PendingIntent shows which screen a tap opens.
        Intent opens = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(MapActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void bootSchedulesWantedChecking() throws Exception {
        // All work is cancelled, and the wait ensures it is done, so the check below sees only
        // what the boot broadcast schedules.
        WorkManager.getInstance(app).cancelAllWork().getResult().get();
        NearbyShopsWorker.setUserWantsNotifications(app, true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Running the looper delivers the boot broadcast to the receiver.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(NearbyShopsJobTest.scheduled(app));
    }

    /** Makes the local time (the receiver reads Calendar) half past the given hour, whatever the real time. */
    static void atHour(int hour) {
        // Gives the minutes to add to UTC so that local time reads hour:30. At 10:00 UTC (600
        // minutes) with hour 12, the result is 750 - 600 = 150. floorMod keeps the value in
        // 0..1439.
        int off = Math.floorMod(hour * 60 + 30 - LocalTime.now(ZoneOffset.UTC).toSecondOfDay() / 60, 1440);
        // Offsets above 12 hours are turned negative, so the zone stays within -12:00..+12:00. At
        // 23:00 UTC with hour 12, 750 - 1380 gives 810, which becomes -630, that is GMT-10:30, and
        // local time is then 12:30.
        if (off > 720) {
            off -= 1440;
        }
        // Builds an ID such as GMT+02:30 from the sign, hours and minutes of the offset.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", off < 0 ? "-" : "+", Math.abs(off) / 60, Math.abs(off) % 60)));
    }

    /** Sends a geofence broadcast as Play services would and waits for the receiver's work to end. */
    static void receive(Application app, int transition, String requestId) throws InterruptedException {
        // Threads alive before the broadcast are recorded, so only those the receiver starts are
        // waited for afterwards.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        app.sendBroadcast(new Intent(app, GeofenceBroadcastReceiver.class)
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_TRIGGERING_REQUEST_IDS, new ArrayList<>(Collections.singletonList(requestId))));
        // Running the main looper delivers the broadcast, and the receiver can start its
        // background work.
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Only new threads with the default "Thread-" name are joined, for at most 20 seconds
            // each. This lets the receiver's work finish before notifications are read.
            if (!before.contains(t) && t.getName().startsWith("Thread-")) {
                t.join(20000);
            }
        }
    }

    static List<Notification> notifications(Application app) {
        // Every notification the app has posted, read from the shadow of the notification manager.
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }
}
