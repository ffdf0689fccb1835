/*
 * Tests the launcher with no network and the stub server stopped. When evaluations were stored
 * beforehand, it lists them in route order and a tap opens the evaluation screen with the stored
 * record's cache id. When nothing was stored, it says so and lists nothing.
 */
package com.bravivik.presto.insta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravivik.presto.stubserver.WebServer;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Without the server the launcher lists the stored evaluations, and a tap opens one. */
public class OfflineJobTest extends JobTestBase {

    /** No network on the device, and the server out of reach. */
    private MainActivity launchOffline(int expectedText) {
        // Both are cut: the server is stopped and the device reports no active network.
        WebServer.stop();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = main.findViewById(R.id.status_text);
        // The status text is set after startup, so the test polls until it matches the expected
        // message.
        idleUntil("the offline text", () -> status.getText().toString().equals(main.getString(expectedText)));
        return main;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void storedEvaluationsListedInRouteOrderAndOpened() throws Exception {
        OfflinePrefetchJobTest.prefetch(app);
        // Marking 7003 completable gives its row a different icon from the incomplete ones.
        EvaluationStatus done = EvaluationStatusFactory.loadByEvaluationID(app, "7003");
        done.set("status", "completable");
        done.store();

        MainActivity main = launchOffline(R.string.offline_continue);
        ListView list = main.findViewById(R.id.evaluation_status_list);
        // 7003 (stop 1.5), 7001 (stop 2), 7004 (stop 3, headed by its target); child 7002 and expired 7005 left out
        String[] headers = {"Store Visit", "Store Visit", "Tienda Centro"};
        String[] targets = {"Old Port Kiosk", "Downtown Store", "Tienda Centro"};
        String[] stops = {" 1.5", " 2", " 3"};
        int[] icons = {R.drawable.status_completable, R.drawable.status_incomplete, R.drawable.status_incomplete};
        // Three rows from the five stored evaluations, per the comment above.
        assertEquals(3, list.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(headers[i], text(row, R.id.survey_name));
            assertEquals(targets[i], text(row, R.id.target_name));
            // The route-order label followed by the stop number, e.g. " 1.5" for 7003.
            assertEquals(main.getString(R.string.route_order) + stops[i], text(row, R.id.route_order));
            ImageView icon = row.findViewById(R.id.eval_status_icon);
            // Checks which drawable resource the icon was made from.
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }

        // Row 0 is 7003, so the started screen must carry that record's cache id.
        list.getAdapter().getView(0, null, list).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(TakeEvalActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(done.get("cache_id"), next.getStringExtra("cache_id"));
    }

    @Test
    public void nothingStoredSaysSo() {
        MainActivity main = launchOffline(R.string.offline_nothing_to_do);
        assertEquals(0, ((ListView) main.findViewById(R.id.evaluation_status_list)).getAdapter().getCount());
        // No row means no tap, and so no screen is started.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
