/*
 * Opens PrestoVariousActivity either from a VIEW deep link or from a rawurl extra, and checks what
 * its web view loads. A deep link on the m.presto host is expected to load the same page on the
 * plain web host. A URL outside the web host is not loaded and is handed to the system as a VIEW
 * intent. A location request from the page, made through the PrestoGeo bridge, is expected to
 * reach the page as a captured-fix event.
 */
package com.bravivik.presto.insta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;

import com.bravivik.presto.pcl.WebApp_Geo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** General pages open in PrestoVariousActivity, from the map's links or from deep links. */
public class GeneralPagesJobTest extends JobTestBase {

    @Before
    @After
    public void forgetGeoUtils() throws Exception {
        // Runs both before and after each test, so geo state left by one test cannot reach
        // another.
        MapRulesTest.forgetGeoUtils();
    }

    @Test
    public void deepLinkPageLoadsAndItsLocationRequestIsAnswered() {
        String page = "https://webhost.example/site/AnywherePicker/survey_id/9";
        // The deep link uses the m.presto form of the host. The assertion below expects the page
        // to load with the host unchanged.
        PrestoVariousActivity various = Robolectric.buildActivity(PrestoVariousActivity.class, new Intent(
                Intent.ACTION_VIEW, Uri.parse(page.replace("webhost", "m.presto.webhost")))).setup().get();
        assertEquals(page, lastUrl(various.webView));

        // The permission is granted and a fix simulated before the request, so a fix is there to
        // answer it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(MapJobTest.fix(45.5017, -73.5673, false));
        ((WebApp_Geo) shadowOf(various.webView).getJavascriptInterface("PrestoGeo")).requestLocation();
        // The fix reaches the page as a javascript: event, which shows up only after the looper
        // has run.
        idleUntil("the fix to reach the page", () -> lastUrl(various.webView).contains("PrestoLocationCaptured"));
        assertTrue(lastUrl(various.webView).contains("\"latitude\":45.5017,\"longitude\":-73.5673"));
    }

    @Test
    public void inAppUrlsLoadAndOutsideUrlsGoToTheSystem() {
        String page = "https://webhost.example/site/EvaluatorSignup";
        PrestoVariousActivity various = Robolectric.buildActivity(PrestoVariousActivity.class,
                new Intent(app, PrestoVariousActivity.class).putExtra("rawurl", page)).setup().get();
        assertEquals(page, lastUrl(various.webView));

        String outside = "https://help.example.org/presto";
        various = Robolectric.buildActivity(PrestoVariousActivity.class,
                new Intent(app, PrestoVariousActivity.class).putExtra("rawurl", outside)).setup().get();
        // A URL outside the web host never loads, so the web view has no last URL.
        assertNull(lastUrl(various.webView));
        // A VIEW intent for the same address is started instead, leaving the link to the system.
        Intent view = shadowOf(various).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(outside, view.getDataString());
    }
}
