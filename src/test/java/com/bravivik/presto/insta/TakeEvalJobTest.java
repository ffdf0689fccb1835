/*
 * Opens TakeEvalActivity under Robolectric and checks the PrestoEval and PrestoStatus bridges it
 * registers on its WebView. open() starts the activity with one intent extra and waits until the
 * WebView has loaded the scaffold's local index page. The tests cover what the bridge reports for
 * an evaluation URL, how the container is shown only after the page says setup is complete, and
 * how back or an error ends the activity and clears the current cache id. A status the page stores
 * in one activity can be reopened in a later one by its cache id.
 */
package com.bravivik.presto.insta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bravivik.presto.pcl.ScaffoldManager;
import com.bravivik.presto.pcl.WebApp_Status;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** TakeEvalActivity loads an evaluation into the scaffold and answers the page's bridge. */
public class TakeEvalJobTest extends JobTestBase {

    private TakeEvalActivity activity;
    private WebView webView;

    /**
     * The extra picks how the evaluation is named: a rawurl to the evaluation, or
     * EVALUATION_STATUS_ID with a stored cache id.
     */
    private void open(String extra, String value) {
        Intent intent = new Intent(app, TakeEvalActivity.class).putExtra(extra, value);
        activity = Robolectric.buildActivity(TakeEvalActivity.class, intent).setup().get();
        webView = (WebView) ((ViewGroup) activity.findViewById(R.id.eval_container)).getChildAt(0);
        String index = ScaffoldManager.getLocalWebPath(ScaffoldManager.getIndexFile(app));
        // The index path is worked out the same way the activity does, and the wait ends once that
        // exact URL is the WebView's last.
        idleUntil("the scaffold index", () -> index.equals(lastUrl(webView)));
    }

    @Test
    public void evaluationLoadsAndAnswersThePage() throws Exception {
        open("rawurl", "https://webhost.example/site/TakeEval/evaluation_id/7001?q=51");
        ViewGroup container = activity.findViewById(R.id.eval_container);

        WebApp_Eval eval = (WebApp_Eval) shadowOf(webView).getJavascriptInterface("PrestoEval");
        // The config's idset carries the idset id and the evaluation id taken from the URL's path.
        JSONObject idset = new JSONObject(eval.getConfigJSONDirect()).getJSONObject("idset");
        assertEquals("301", idset.getString("idset_id"));
        assertEquals("7001", idset.getString("existing_evaluation_id"));
        String template = eval.getTranslatedTemplateDirect("h");
        assertTrue(template, template.contains("<div class=\"presto-eval\""));
        // The asynchronous form sends its result to the page as a PrestoTranslatedTemplate event
        // whose message must equal the direct result.
        eval.getTranslatedTemplate("h");
        String event = lastUrl(webView);
        JSONObject sent = new JSONObject(event.substring(event.indexOf('(') + 1, event.length() - 2));
        assertEquals("PrestoTranslatedTemplate", sent.getString("type"));
        assertEquals(template, sent.getString("message"));
        // The q query parameter of the rawurl becomes the prepopulated questions value.
        assertEquals("51", eval.getPrepopQuestionsDirect());
        assertNull(eval.getParentLinkIDDirect());

        // The container stays invisible until the page calls setupComplete through the status
        // bridge.
        assertEquals(View.INVISIBLE, container.getVisibility());
        ((WebApp_Status) shadowOf(webView).getJavascriptInterface("PrestoStatus")).setupComplete();
        idleUntil("the page to show", () -> container.getVisibility() == View.VISIBLE);

        activity.onBackPressed();
        // Going back clears the current cache id and finishes the activity.
        assertNull(EvaluationStatusFactory.getCurrentCacheID(app));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storedEvaluationReopensByCacheIdAndClosesOnError() throws Exception {
        open("rawurl", "https://webhost.example/site/TakeEval/evaluation_id/7001");
        ((WebApp_Eval) shadowOf(webView).getJavascriptInterface("PrestoEval")).updateStatus(
                "{\"evaluation_status_2\": {\"cache_id\": \"9001_1\", \"evaluation_id\": \"7001\", \"idset_id\": \"301\", \"status\": \"incomplete\"}}");
        // Closing this first activity before opening the second one.
        activity.onBackPressed();

        open(TakeEvalActivity.EVALUATION_STATUS_ID, "9001_1");
        WebApp_Eval eval = (WebApp_Eval) shadowOf(webView).getJavascriptInterface("PrestoEval");
        assertEquals("9001_1", eval.getLatestCacheID());
        assertEquals("9001_1", EvaluationStatusFactory.getCurrentCacheID(app));
        JSONObject idset = new JSONObject(eval.getConfigJSONDirect()).getJSONObject("idset");
        // The reopened config gets its evaluation id from the stored status, not from a URL.
        assertEquals("7001", idset.getString("existing_evaluation_id"));

        ((WebApp_Status) shadowOf(webView).getJavascriptInterface("PrestoStatus")).somethingBadHappened("broken");
        assertTrue(activity.isFinishing());
        assertNull(EvaluationStatusFactory.getCurrentCacheID(app));
    }
}
