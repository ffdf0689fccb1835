/*
 * Tests how the map page stores evaluations for offline use and lists the stored ones, through the
 * `PrestoUtils` interface. An observer added before each test records every event the interface
 * sends, and the tests read the latest event of each type. The tests check the progress events,
 * the stored status records, the idset files and media, and the offline status report. They also
 * check a single later fetch, and the incomplete list that merges fetched records with ones the
 * page reported. `prefetch` and `freshProcess` are shared with `OfflineJobTest`.
 */
package com.bravivik.presto.insta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.bravivik.presto.pcl.Event;
import com.bravivik.presto.pcl.FileUtils;
import com.bravivik.presto.pcl.PrestoConstants;
import com.bravivik.presto.pcl.ScaffoldManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/** The map page stores evaluations for offline use and lists the stored ones. */
public class OfflinePrefetchJobTest extends JobTestBase {

    /** Evaluations 7001 (with child 7002), 7003, 7004 and the expired 7005 as the page asks for them, with their server times. */
    static final String EVALS = "[{\"id\":\"7001\",\"updated\":\"2024-05-02 10:15:00Z\"},"
            + "{\"id\":\"7003\",\"updated\":\"2024-06-11 08:00:00Z\"},{\"id\":\"7004\",\"updated\":\"2024-07-01 16:45:00Z\"},"
            + "{\"id\":\"7005\",\"updated\":\"2019-12-01 09:00:00Z\"}]";

    private MapActivity map;
    private WebApp_Utils utils;
    /**
     * Events may be added while a test iterates the list, which a copy-on-write list allows
     * without a `ConcurrentModificationException`.
     */
    private final List<Event> events = new CopyOnWriteArrayList<>();

    /** Stores EVALS for offline use as the app does, waiting until it is done. */
    static void prefetch(Context context) throws Exception {
        // Resets the fetched-media state first, so the media is fetched again for this test's
        // storage.
        freshProcess();
        AtomicBoolean done = new AtomicBoolean();
        // The progress callback is ignored; the result callback raises the flag that the wait
        // below polls.
        IDSetPath.bulkFetch(context, EVALS, p -> { }, r -> done.set(true));
        idleUntil("the prefetch", done::get);
    }

    /** A fresh install has fetched no media yet in this process. */
    public static void freshProcess() throws Exception {
        // Clears the static `alreadyFetched` field by reflection.
        java.lang.reflect.Field fetched = ScaffoldManager.class.getDeclaredField("alreadyFetched");
        fetched.setAccessible(true);
        fetched.set(null, null);
    }

    @Before
    public void openMap() throws Exception {
        freshProcess();
        map = Robolectric.buildActivity(MapActivity.class).setup().get();
        utils = (WebApp_Utils) shadowOf(map.webView).getJavascriptInterface("PrestoUtils");
        utils.addObserver((o, e) -> events.add((Event) e));
    }

    /**
     * Returns the last recorded event of the type, or null if none came.
     */
    private Event last(String type) {
        Event found = null;
        for (Event e : events) {
            if (e.getType().equals(type)) found = e;
        }
        return found;
    }

    @Test
    public void bulkFetchStoresEvaluationsForOfflineUse() throws Exception {
        utils.bulkIDSetFetch(EVALS);
        idleUntil("the fetch to end", () -> last(WebApp_Eval.IDSET_FETCHED) != null);
        assertTrue(lastUrl(map.webView), lastUrl(map.webView).contains(WebApp_Eval.IDSET_FETCHED));

        // Every progress event must report a maximum of 13, and the highest value reached must
        // also be 13, so the fetch ran all its steps.
        double progress = 0;
        for (Event e : events) {
            if (e.getType().equals(WebApp_Eval.IDSET_PROGRESS)) {
                JSONObject p = new JSONObject(e.getMessage());
                assertEquals(13.0, p.getDouble("progress_max"), 0);
                progress = Math.max(progress, p.getDouble("progress_value"));
            }
        }
        assertEquals(13.0, progress, 0);

        EvaluationStatus parent = EvaluationStatusFactory.loadByEvaluationID(app, "7001");
        assertEquals("incomplete", parent.get("status"));
        assertEquals("301", parent.get("idset_id"));
        assertEquals("2030-12-31 23:59:59", parent.get("expires"));
        // The child evaluation gets its own status record, marked as a child.
        assertEquals("1", EvaluationStatusFactory.loadByEvaluationID(app, "7002").get("is_child"));
        assertEquals("306", IDSetPath.loadByPath(app, "/evaluation_id/7004").get("idset_id"));

        JSONObject idset = new JSONObject(FileUtils.getTextFileContents(IDSetPath.getIDSetFile(app, "301"))).getJSONObject("idset");
        // The stored parent idset holds no `child_idsets`, yet idset 304 has a file of its own.
        assertFalse(idset.has("child_idsets"));
        assertTrue(IDSetPath.getIDSetFile(app, "304").exists());
        // Fetched media lands under the web file base path.
        assertTrue(new File(PrestoConstants.getWebFileBasePath(app), "m4101").exists());
        String css = new JSONObject(idset.getString("survey_json")).getString("custom_css");
        assertTrue(css, css.contains("file://"));

        // 7001 was stored and reports offline true; 7006 was never fetched and reports false.
        utils.getEvalOfflineStatus("[{\"id\":\"7001\",\"updated\":\"2024-05-02 10:15:00Z\"},{\"id\":\"7006\",\"updated\":\"\"}]");
        JSONArray status = new JSONArray(last(WebApp_Eval.IDSET_STATUS).getMessage());
        assertTrue(status.getJSONObject(0).getBoolean("offline"));
        assertFalse(status.getJSONObject(1).getBoolean("offline"));

        // a single fetch after the bulk fetch sends no progress
        events.clear();
        utils.fetchIDSetForLater("/survey_id/5/target_id/11?run_id=3");
        idleUntil("the idset", () -> last(WebApp_Eval.IDSET_FETCHED) != null);
        assertNull(last(WebApp_Eval.IDSET_PROGRESS));
        // The path is stored with its query string, and idset 303 has a file.
        assertEquals("303", IDSetPath.loadByPath(app, "/survey_id/5/target_id/11?run_id=3").get("idset_id"));
        assertTrue(IDSetPath.getIDSetFile(app, "303").exists());
    }

    @Test
    public void localIncompletesListStoredEvaluations() throws Exception {
        prefetch(app);
        // newer records reported by a page without expires never expire; one without an idset is left out
        new WebApp_Eval(app).updateStatus("{\"evaluation_status\": {\"cache_id\": \"c-10\", \"status\": \"incomplete\"}}");
        new WebApp_Eval(app).updateStatus("{\"evaluation_status_2\": {\"cache_id\": \"c-9\", \"idset_id\": \"306\", \"status\": \"incomplete\"}}");

        utils.fetchLocalIncompletes();
        JSONArray list = new JSONArray(last(WebApp_Utils.INCOMPLETES).getMessage());
        // Four entries are expected.
        assertEquals(list.toString(), 4, list.length());
        String cacheID = EvaluationStatusFactory.loadByEvaluationID(app, "7004").get("cache_id");
        // Finds 7004's entry by its cache id and checks the names joined from its stored data.
        // Nulling `cacheID` on a match lets the assertion after the loop prove the entry was
        // present.
        for (int i = 0; i < 4; i++) {
            JSONObject e = list.getJSONObject(i);
            if (e.getString("cache_id").equals(cacheID)) {
                assertEquals("Tiendas Ejemplo Visita de Tienda Tienda Centro",
                        e.getString("company_name") + " " + e.getString("survey_name") + " " + e.getString("target_name"));
                cacheID = null;
            }
        }
        assertNull(list.toString(), cacheID);
        // The list also reaches the page as an event.
        assertTrue(lastUrl(map.webView), lastUrl(map.webView).contains(WebApp_Utils.INCOMPLETES));
    }
}
