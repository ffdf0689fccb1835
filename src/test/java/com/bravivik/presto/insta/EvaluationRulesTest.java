/*
 * Checks, against the app's real store and files, the rules the evaluation screens rest on:
 * reading evaluation IDs and survey/target paths out of URLs, loading records by URL or cache id,
 * inserting and then updating records, flagging server-listed evaluations as offline, and building
 * the offline list. The private helpers write and store put fixtures straight onto disk and into
 * the store before each check. Every test runs on the application that JobTestBase sets up, with
 * the stub web server running.
 */
package com.bravivik.presto.insta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.bravivik.presto.pcl.FileUtils;
import com.bravivik.presto.stubserver.WebServer;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** The rules the offline screen, status sync and offline prefetch rest on: URL parsing, the store, offline status and the offline list. */
public class EvaluationRulesTest extends JobTestBase {

    /**
     * Base of every evaluation URL here. Tests append path segments such as /evaluation_id/7003
     * and query strings to it.
     */
    private static final String EVAL_URL = "https://webhost.example/site/TakeEval";

    private void write(File file, String text) throws Exception {
        // The folder is made first so that writing into a folder that does not exist yet does not
        // fail. The result of mkdirs is ignored, because the folder may already be there.
        file.getParentFile().mkdirs();
        FileUtils.putTextFileContents(file, text);
    }

    /**
     * Builds a fresh record field by field and stores it, so a test can seed the store without
     * going through a URL. Every value is passed as a string, and is_child is given as "0" or "1".
     */
    private void store(String cacheID, String evalID, String status, String expires, String isChild,
            String idset) throws Exception {
        EvaluationStatus s = new EvaluationStatus(app);
        s.set("cache_id", cacheID);
        s.set("evaluation_id", evalID);
        s.set("status", status);
        s.set("expires", expires);
        s.set("is_child", isChild);
        s.set("idset_id", idset);
        s.store();
    }

    @Test
    public void urlsFindStoredRecordsOrNameNewOnes() throws Exception {
        // The ID is the segment after the page name, and the query string is dropped. A cache_id
        // URL gives an empty string rather than null.
        assertEquals("7001", EvaluationStatusFactory.getEvaluationIDFromURL(EVAL_URL + "/7001?app=1"));
        assertEquals("", EvaluationStatusFactory.getEvaluationIDFromURL(EVAL_URL + "/cache_id/9123_4"));
        // The survey and target part comes back with its leading slash, ready to match the
        // url_path stored for an IDSetPath.
        assertEquals("/survey_id/5/target_group_id/21",
                EvaluationStatusFactory.getSurveyTargetIDFromURL(EVAL_URL + "/survey_id/5/target_group_id/21"));

        // The record is stored as a parent (is_child "0"), so the "1" asserted below can only come
        // from the URL.
        store("9-12_3", "7003", "incomplete", "", "0", "302");
        // Loading by evaluation_id also picks up parent_link_id and q from the query. A parent
        // link is expected to make the loaded record a child.
        EvaluationStatus byEval = EvaluationStatusFactory.loadByURL(app, EVAL_URL + "/evaluation_id/7003?parent_link_id=ab12&q=51:yes&x=1");
        assertEquals("9-12_3", byEval.get("cache_id"));
        assertEquals("ab12", byEval.getParentLinkId());
        assertEquals("1", byEval.get("is_child"));
        assertEquals("51:yes", byEval.getPrepopQuestions());
        assertFalse(byEval.getForceSync());
        // The same record is found by its cache id, and a forceSync/1 segment turns force sync on.
        EvaluationStatus byCache = EvaluationStatusFactory.loadByURL(app, EVAL_URL + "/cache_id/9-12_3/forceSync/1");
        assertEquals("7003", byCache.get("evaluation_id"));
        assertTrue(byCache.getForceSync());

        // new ones are keyed by their survey, target (or group) and run, found through the stored idset paths
        IDSetPath.loadOrCreateIDSetPath(app, "/survey_id/5/target_id/11/run_id/3", "303");
        // Two mappings are made for the same path. The check at the end expects the later idset,
        // 307, to be the one found.
        IDSetPath.loadOrCreateIDSetPath(app, "/survey_id/9", "399");
        IDSetPath.loadOrCreateIDSetPath(app, "/survey_id/9", "307");
        // run_id given as a query parameter still matches the path stored with a /run_id/3
        // segment. Nothing is stored for this URL, so the record is new and takes idset 303's file
        // as its config.
        EvaluationStatus run = EvaluationStatusFactory.loadByURL(app, EVAL_URL + "/survey_id/5/target_id/11?run_id=3");
        assertTrue(run.isNew());
        assertEquals(IDSetPath.getIDSetFile(app, "303"), run.getEvaluationConfigFile());
        // A picker page, not the evaluation page, still resolves through its survey path.
        assertEquals(IDSetPath.getIDSetFile(app, "307"),
                EvaluationStatusFactory.loadByURL(app, "https://webhost.example/site/AnywherePicker/survey_id/9").getEvaluationConfigFile());
    }

    @Test
    public void recordKnowingItsLocaleIsInsertedThenUpdated() throws Exception {
        // The idset file names the es_MX locale. The record's template file is expected to be
        // chosen by that locale.
        write(IDSetPath.getIDSetFile(app, "306"), "{\"idset\": {\"idset_id\": \"306\", \"\": \"es_MX\"}}");
        EvaluationStatus s = new EvaluationStatus(app);
        s.set("cache_id", "c-1");
        s.set("idset_id", "306");
        assertTrue(s.getEvaluationTemplateFile().getName().endsWith("es_MX"));
        assertEquals("306", s.getEvaluationConfigJSON(false).getString("idset_id"));
        s.set("status", "incomplete");
        // The first store inserts the record, which is then no longer new. The second store must
        // update that same record, as the reload below shows.
        s.store();
        assertFalse(s.isNew());
        s.set("status", "completable");
        s.store();

        // The reloaded record has the new status and keeps the idset set before the first store.
        EvaluationStatus again = EvaluationStatusFactory.loadByCacheID(app, "c-1");
        assertEquals("completable", again.get("status"));
        assertEquals("306", again.get("idset_id"));

        // a record stored without an id is updated through the id the store gave it
        IDSetPath path = new IDSetPath(app);
        path.set("url_path", "/survey_id/8");
        path.set("idset_id", "305");
        // This path is stored with no id of its own. The second store must find it again through
        // the id the store gave it; otherwise a second row would exist and the lookup could return
        // 305.
        path.store();
        path.set("idset_id", "308");
        path.store();
        assertEquals("308", IDSetPath.loadByPath(app, "/survey_id/8").get("idset_id"));
    }

    @Test
    public void offlineStatusComparesUpdateTimes() throws Exception {
        // stored copies of 7001..7005 updated at the same time; none of 7006
        String[] incoming = {"2024-05-02 10:15:00Z", "2024-05-01 10:15:00Z", "2024-05-02 10:16:00Z", "", "yesterday", "2024-05-02 10:15:00Z"};
        JSONArray ids = new JSONArray();
        for (int i = 0; i < incoming.length; i++) {
            String id = "700" + (i + 1);
            // Only 7001 to 7005 get a stored data file, all with the same update time, so 7006 has
            // no local copy.
            if (i < 5) {
                write(EvaluationStatus.getEvaluationDataFile(app, id), "{\"updated\": \"2024-05-02 10:15:00Z\"}");
            }
            ids.put(new org.json.JSONObject().put("id", id).put("updated", incoming[i]));
        }
        // The same list comes back serialized, with an offline flag added to each entry.
        JSONArray out = new JSONArray(IDSetPath.updateOfflineEvalStatus(app, ids.toString()));
        // The server time is the same or older: offline. It is newer, empty or not a time, or
        // there is no local copy: not offline.
        boolean[] offline = {true, true, false, false, false, false};
        for (int i = 0; i < offline.length; i++) {
            assertEquals("entry " + i, offline[i], out.getJSONObject(i).getBoolean("offline"));
        }
        // Input that is not JSON is returned unchanged instead of throwing.
        assertEquals("not json", IDSetPath.updateOfflineEvalStatus(app, "not json"));

        // nothing newer on the server: the bulk fetch ends at once, without progress or requests
        List<String> progress = new ArrayList<>();
        AtomicBoolean done = new AtomicBoolean();
        // Only entry 0 is passed, and it is already up to date. done is read without idling, so
        // the fetch must call back at once.
        IDSetPath.bulkFetch(app, "[" + ids.get(0) + "]", progress::add, r -> done.set(true));
        assertTrue(done.get());
        assertTrue(progress.isEmpty());
        assertTrue(WebServer.getReceivedRequests().toString(), WebServer.getReceivedRequests().isEmpty());
    }

    @Test
    public void offlineListKeepsOpenUnexpiredParentsInRouteOrder() throws Exception {
        // Only idset 301 has a file, so row g, which uses idset 399, has no idset to open.
        write(IDSetPath.getIDSetFile(app, "301"), "{\"idset\": {\"idset_id\": \"301\"}}");
        // Expected result "fba". c has expired, d is a child, e is synced and g lacks its idset
        // file, so those four are dropped. The expiry "soon" does not drop f. Route order 1 puts f
        // first, 2.5 puts b next, and a's empty route order comes last.
        String[][] evals = {
            // cache id, evaluation id, status, expires, is_child, idset, route order
            {"a", "8001", "incomplete", "", "0", "301", ""},
            {"b", "8002", "completable", "2999-01-01 00:00:00", "0", "301", "2.5"},
            {"c", "8003", "incomplete", "2000-01-01 00:00:00", "0", "301", "1"},
            {"d", "8004", "incomplete", "", "1", "301", "1"},
            {"e", "8005", "synced", "", "0", "301", "1"},
            {"f", "8006", "incomplete", "soon", "0", "301", "1"},
            {"g", "8007", "incomplete", "", "0", "399", "1"},
        };
        for (String[] e : evals) {
            write(EvaluationStatus.getEvaluationDataFile(app, e[1]), "{\"route_order\": \"" + e[6] + "\"}");
            store(e[0], e[1], e[2], e[3], e[4], e[5]);
        }

        // The adapter reads the store itself. It only needs a plain activity as its context.
        EvaluationStatusAdapter list = new EvaluationStatusAdapter(Robolectric.buildActivity(Activity.class).get());
        String order = "";
        for (int i = 0; i < list.getCount(); i++) {
            // The cache ids are joined in list order, so one string shows both which records are
            // kept and their order.
            order += list.getItem(i).get("cache_id");
        }
        assertEquals("fba", order);
    }
}
