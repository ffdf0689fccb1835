/*
 * Tests that the scheduled nearby-shops worker registers geofences for the live shops the stub
 * server lists near the device. `startWorker` schedules the work through the app's own call, then
 * builds and starts the worker by hand. It makes the worker with the configured factory and
 * parameters taken from the enqueued work, which is how WorkManager would run it. The other tests
 * in this package reuse `startWorker`, `fix`, `fenceIds` and `scheduled`, so their behaviour is
 * shared.
 */
package com.bravivik.presto.insta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The scheduled worker follows the device and fences the nearby live shops the server lists. */
public class NearbyShopsJobTest extends JobTestBase {

    @Test
    public void locationUpdateFencesNearbyLiveShops() throws Exception {
        LocationManager lm = startWorker(app);
        fix(lm, 45.5017, -73.5673);

        idleUntil("the fences", () -> fenceIds().size() == 2);
        // Compares the full registered fences, radii and timing values included, in registration
        // order.
        assertEquals("[Geofence[45502,-73568 45.5017,-73.5673 r=150.0 transitions=5 expires=86400000 loiter=30000 responsiveness=30000],"
                + " Geofence[45508,-73554 45.5075,-73.554 r=100.0 transitions=5 expires=86400000 loiter=30000 responsiveness=30000]]",
                GeofencingClient.getRegisteredGeofences().toString());

        // the fences' intent stays open for the transition details that geofencing fills in
        PendingIntent fenceIntent = PendingIntent.getBroadcast(app, 0, new Intent(app, GeofenceBroadcastReceiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertFalse(shadowOf(fenceIntent).isImmutable());
    }

    /**
     * Schedules the worker as the app does, then runs it as WorkManager does once its constraints
     * are met: made by the configured WorkerFactory for the enqueued work, started on its executor.
     */
    static LocationManager startWorker(Application app) throws Exception {
        // Clears fences left by an earlier test, so the counts that follow see only this run's
        // fences.
        LocationServices.getGeofencingClient(app).removeGeofences(fenceIds());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The user's opt-in and the location grant come first, because `manageBackgroundChecking`
        // schedules the work only when they allow it.
        NearbyShopsWorker.setUserWantsNotifications(app, true);
        MapActivity.manageBackgroundChecking(app);
        // `get()` throws if nothing is enqueued, failing the test when the app did not schedule
        // the work.
        WorkInfo info = work(app).stream().filter(w -> w.getState() == WorkInfo.State.ENQUEUED).findFirst().get();
        WorkManagerImpl wm = WorkManagerImpl.getInstance(app);
        Configuration conf = wm.getConfiguration();
        // Parameters are taken from the enqueued work (id, tags) with empty input and run attempt
        // 0, and use the configuration's executors and factory.
        WorkerParameters params = new WorkerParameters(info.getId(), Data.EMPTY, info.getTags(), new WorkerParameters.RuntimeExtras(),
                0, conf.getExecutor(), wm.getWorkTaskExecutor(), conf.getWorkerFactory(), null, null);
        ListenableWorker worker = conf.getWorkerFactory().createWorkerWithDefaultFallback(app, NearbyShopsWorker.class.getName(), params);
        // The worker's first run must end in success; it leaves location updates registered, which
        // is what the caller's fixes are fed to.
        assertEquals(ListenableWorker.Result.success(), worker.startWork().get());
        return app.getSystemService(LocationManager.class);
    }

    static void fix(LocationManager lm, double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // The elapsed-realtime stamp is set to now, so the fix reads as current.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
    }

    /**
     * Fence ids in registration order, for comparing against expected lists.
     */
    static List<String> fenceIds() {
        List<String> ids = new ArrayList<>();
        for (Geofence f : GeofencingClient.getRegisteredGeofences()) {
            ids.add(f.getRequestId());
        }
        return ids;
    }

    /** The nearby-shops work WorkManager holds, scheduled or not. */
    static List<WorkInfo> work(Application app) throws Exception {
        return WorkManager.getInstance(app).getWorkInfosByTag(NearbyShopsWorker.class.getName()).get();
    }

    /**
     * Only enqueued or running work counts as scheduled; cancelled or finished entries returned
     * under the same tag do not.
     */
    static boolean scheduled(Application app) throws Exception {
        for (WorkInfo w : work(app)) {
            if (w.getState() == WorkInfo.State.ENQUEUED || w.getState() == WorkInfo.State.RUNNING) {
                return true;
            }
        }
        return false;
    }
}
