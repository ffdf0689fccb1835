/*
 * Tests how `GeoUtils` picks the fix that answers a page's location request, driven through the
 * `PrestoGeo` JavaScript interface of a picker screen. The test runs three cases in order on one
 * `LocationManager` shadow: location off, a fix refused with the mock-location toast, and a stale
 * fix. In the stale-fix case the page is answered either by a fresh fix or by a timer, whichever
 * comes first. `GeoUtils` holds a static instance, so it is reset before and after each test.
 */
package com.bravivik.presto.insta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;

import com.bravivik.presto.pcl.GeoUtils;
import com.bravivik.presto.pcl.WebApp_Geo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** GeoUtils' rules for the fixes a page's location request is answered with. */
public class MapRulesTest extends JobTestBase {

    /** GeoUtils keeps the first context it is given; each test's app gets a fresh one. */
    static void forgetGeoUtils() throws Exception {
        // Sets the private static "instance" field back to null by reflection, so the next use
        // builds a new instance with the current test's context.
        java.lang.reflect.Field instance = GeoUtils.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Running the reset both before and after keeps a stale instance from leaking into or out of
     * this class's tests.
     */
    @Before
    @After
    public void freshGeoUtils() throws Exception {
        forgetGeoUtils();
    }

    @Test
    public void locationOffMockAndStaleFixesAreHandled() {
        // Fine location is granted up front so each request reaches the `LocationManager` instead
        // of stopping at a permission check.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PrestoVariousActivity various = Robolectric.buildActivity(PrestoVariousActivity.class,
                new Intent(app, PrestoVariousActivity.class).putExtra("rawurl", "https://webhost.example/site/AnywherePicker")).setup().get();
        WebView webView = various.webView;
        // The interface object is called directly, as the page's script would call it.
        WebApp_Geo geo = (WebApp_Geo) shadowOf(webView).getJavascriptInterface("PrestoGeo");
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

        shadowOf(lm).setLocationEnabled(false);
        geo.requestLocation();
        idleUntil("the failure event", () -> lastUrl(webView).contains("PrestoLocationFailed"));
        // Location is switched back on so the later cases are not answered by the disabled state.
        shadowOf(lm).setLocationEnabled(true);

        // A fix built with `true` is expected to be refused: a toast shows, and the page gets a
        // failure event rather than coordinates.
        shadowOf(lm).simulateLocation(MapJobTest.fix(45.5, -73.5, true));
        geo.requestLocation();
        String refused = various.getString(R.string.mock_location_6);
        idleUntil("the mock alert", () -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(lastUrl(webView).contains("PrestoLocationFailed"));

        // a stale fix asks for one fresh fix, which answers the page; the stale one never does
        Location stale = MapJobTest.fix(40.0, -70.0, false);
        // Set to 11 minutes in the past, so the last known fix counts as stale.
        stale.setTime(System.currentTimeMillis() - 11 * 60 * 1000);
        shadowOf(lm).simulateLocation(stale);
        geo.requestLocation();
        // A registered update listener is the sign that a fresh fix was requested.
        idleUntil("a fresh fix request", () -> !shadowOf(lm).getLocationUpdateListeners().isEmpty());
        shadowOf(lm).simulateLocation(MapJobTest.fix(46.0, -73.0, false));
        idleUntil("the fresh fix", () -> lastUrl(webView).contains("\"latitude\":46,"));
        // Idling a further 10 s lets any pending timer run; the page must still show 46, so the
        // stale 40 never overwrote it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(lastUrl(webView), lastUrl(webView).contains("\"latitude\":46,"));
        // The listener is removed once the fresh fix has answered.
        assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());

        // when the timer answers first with the stale fix, the late fresh fix answers nothing more
        shadowOf(lm).simulateLocation(stale);
        geo.requestLocation();
        idleUntil("a fresh fix request", () -> !shadowOf(lm).getLocationUpdateListeners().isEmpty());
        // No fresh fix arrives within 4 s, so the timer answers with the stale latitude 40.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(lastUrl(webView), lastUrl(webView).contains("\"latitude\":40,"));
        shadowOf(lm).simulateLocation(MapJobTest.fix(47.0, -73.0, false));
        // The fresh fix at 47 arrives after the request was already answered, so the page keeps
        // 40.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastUrl(webView), lastUrl(webView).contains("\"latitude\":40,"));
    }
}
