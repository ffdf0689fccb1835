/*
 * Opens the evaluation page in a TakeEvalActivity before each test and takes the PrestoEval
 * JavaScript bridge from its web view. The tests then call the bridge as the page would: they
 * fetch a child idset ahead of time and post status reports in the v1 and v2 formats. Results are
 * checked in the store and in the last javascript: event sent to the page.
 */
package com.bravivik.presto.insta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.bravivik.presto.pcl.RecordNotFoundException;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The evaluation page's status sync and offline prefetch: status reports kept in the store; idsets fetched for later. */
public class EvaluationSyncJobTest extends JobTestBase {

    private TakeEvalActivity eval;
    private WebApp_Eval page;

    @Before
    public void openEvaluation() {
        Intent intent = new Intent(app, TakeEvalActivity.class)
                .putExtra("rawurl", "https://webhost.example/site/TakeEval/evaluation_id/7004");
        eval = Robolectric.buildActivity(TakeEvalActivity.class, intent).setup().get();
        // The bridge is read only once the web view has loaded a page, so the activity has
        // finished setting it up.
        idleUntil("the evaluation page", () -> lastUrl(eval.webView) != null);
        page = (WebApp_Eval) shadowOf(eval.webView).getJavascriptInterface("PrestoEval");
    }

    @Test
    public void childIdsetFetchedForLaterIsSentToThePage() throws Exception {
        // Evaluation 7002 is fetched for later. The page should receive the idset event naming it,
        // and the store should hold it as a child record.
        page.fetchIDSetForLater("/evaluation_id/7002");
        idleUntil("the idset event", () -> lastUrl(eval.webView).contains(WebApp_Eval.IDSET_JSON));
        assertTrue(lastUrl(eval.webView), lastUrl(eval.webView).contains("\"existing_evaluation_id\":\"7002\""));
        assertEquals("1", EvaluationStatusFactory.loadByEvaluationID(app, "7002").get("is_child"));
    }

    @Test
    public void statusUpdatesAreStoredAndSyncedOnesRemoved() throws Exception {
        // v2, new here: stored and made current; fields outside the allowed ones are not applied
        page.updateStatus("{\"evaluation_status_2\": {\"cache_id\": \"c-1\", \"evaluation_id\": \"7004\", \"idset_id\": \"306\","
                + " \"status\": \"incomplete\", \"is_child\": \"0\", \"expires\": \"\", \"answers\": {\"81\": \"si\"}}}");
        // The record is looked up by the cache id the report carried.
        EvaluationStatus stored = EvaluationStatusFactory.loadByCacheID(app, "c-1");
        assertEquals("7004", stored.get("evaluation_id"));
        assertEquals("306", stored.get("idset_id"));
        assertEquals("incomplete", stored.get("status"));
        assertEquals("c-1", EvaluationStatusFactory.getCurrentCacheID(app));

        // v1 onto the stored record
        page.updateStatus("{\"evaluation_status\": {\"cache_id\": \"c-1\", \"status\": \"completable\"}}");
        // A v1 report carries only the cache id and a status. Fields it leaves out, such as
        // idset_id, keep their stored values.
        stored = EvaluationStatusFactory.loadByCacheID(app, "c-1");
        assertEquals("completable", stored.get("status"));
        assertEquals("306", stored.get("idset_id"));

        // a twin with the same evaluation id goes too when the evaluation is synced
        page.updateStatus("{\"evaluation_status_2\": {\"cache_id\": \"c-2\", \"evaluation_id\": \"7004\", \"status\": \"incomplete\"}}");
        // Marking c-1 synced removes both records that share evaluation 7004 and clears the
        // current cache id. Loading either one then throws RecordNotFoundException.
        page.updateStatus("{\"evaluation_status_2\": {\"cache_id\": \"c-1\", \"status\": \"synced\"}}");
        assertThrows(RecordNotFoundException.class, () -> EvaluationStatusFactory.loadByCacheID(app, "c-1"));
        assertThrows(RecordNotFoundException.class, () -> EvaluationStatusFactory.loadByCacheID(app, "c-2"));
        assertNull(EvaluationStatusFactory.getCurrentCacheID(app));
    }
}
