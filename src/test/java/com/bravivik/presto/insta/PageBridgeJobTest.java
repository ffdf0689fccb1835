/*
 * Tests the bridge between page and app: the `PrestoProxy` requests made for an evaluation page,
 * the `PrestoStatus` reports from the map page, and the `PrestoUtils` reload. The proxy returns
 * each answer as a JSON string with status, content type, headers and body. That holds for the
 * stub server, for an error status with no body, for a plain HTTP server, and offline, where the
 * status is 408. The status reports show a toast, write a log entry, reveal the map, or close it
 * when offline.
 */
package com.bravivik.presto.insta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.bravivik.presto.pcl.WebApp_Proxy;
import com.bravivik.presto.pcl.WebApp_Status;
import com.bravivik.presto.stubserver.WebServer;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/** The page's requests through the app, its status reports and its reload. */
public class PageBridgeJobTest extends JobTestBase {

    /**
     * Only the device's network is removed; the stub server keeps running.
     */
    private void goOffline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void proxyWrapsTheServersAnswer() throws Exception {
        TakeEvalActivity eval = Robolectric.buildActivity(TakeEvalActivity.class, new Intent(app, TakeEvalActivity.class)
                .putExtra("rawurl", "https://webhost.example/site/TakeEval/evaluation_id/7001")).setup().get();
        // The page has loaded once the last URL is a `file:` one; a finishing activity also ends
        // the wait.
        idleUntil("the evaluation page", () -> eval.isFinishing() || lastUrl(eval.webView).startsWith("file:"));
        WebApp_Proxy proxy = (WebApp_Proxy) shadowOf(eval.webView).getJavascriptInterface("PrestoProxy");

        // A path with no host goes to the web host. The body comes back as text in `responseText`
        // and is parsed again here.
        JSONObject answer = new JSONObject(proxy.request("get", "/api/login/1", null));
        assertEquals("200", answer.getString("status"));
        assertEquals("application/json; charset=utf-8", answer.getString("contentType"));
        assertEquals("application/json; charset=utf-8", answer.getJSONObject("headers").getString("Content-Type"));
        assertEquals("0", new JSONObject(answer.getString("responseText")).getJSONObject("login").getString("status"));

        // an error status answered without a body is passed on as it is
        WebServer.setMinAppVersion("9.0.0");
        answer = new JSONObject(proxy.request("HEAD", "/version_check.php", null));
        assertEquals("426", answer.getString("status"));
        assertEquals("", answer.getString("responseText"));

        // so is a plain http address
        HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        plain.createContext("/", x -> {
            // The declared length of 5 matches the five bytes of "plain".
            x.sendResponseHeaders(200, 5);
            x.getResponseBody().write("plain".getBytes());
            x.close();
        });
        plain.start();
        try {
            answer = new JSONObject(proxy.request("GET", "http://localhost:" + plain.getAddress().getPort() + "/page", null));
            assertEquals("200", answer.getString("status"));
            assertEquals("plain", answer.getString("responseText"));
        } finally {
            plain.stop(0);
        }

        goOffline();
        // With no network the proxy answers 408 instead of making the request.
        assertEquals("408", new JSONObject(proxy.request("GET", "/api/login/1", null)).getString("status"));
    }

    @Test
    public void pageStatusReachesTheMap() {
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        WebApp_Status status = (WebApp_Status) shadowOf(map.webView).getJavascriptInterface("PrestoStatus");

        status.somethingBadHappened("no targets");
        lastUrl(map.webView);
        // The reported text is shown after a fixed prefix.
        assertEquals("Something went wrong; no targets", ShadowToast.getTextOfLatestToast());
        status.log("map drawn");
        // Page log lines are written under the tag "PrestoTag.CL", prefixed with "[Web App]".
        assertTrue(ShadowLog.getLogsForTag("PrestoTag.CL").stream().anyMatch(l -> l.msg.equals("[Web App] map drawn")));

        View container = map.findViewById(R.id.map_container);
        // The map container stays hidden until the page reports its setup complete.
        assertNotEquals(View.VISIBLE, container.getVisibility());
        status.setupComplete();
        idleUntil("the map to show", () -> container.getVisibility() == View.VISIBLE);

        // With the server stopped and no network, the offline report closes the map.
        WebServer.stop();
        goOffline();
        status.wentOffline();
        idleUntil("the map to close", map::isFinishing);
    }

    @Test
    public void reloadReloadsTheMap() {
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        ((WebApp_Utils) shadowOf(map.webView).getJavascriptInterface("PrestoUtils")).reload();
        // The page's reload call reloads the `WebView` exactly once.
        idleUntil("the reload", () -> shadowOf(map.webView).getReloadInvocations() == 1);
    }
}
