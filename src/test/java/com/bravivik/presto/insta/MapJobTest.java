/*
 * Drives MapActivity through its lifecycle by hand. The map page loads on create, and a location
 * request from the PrestoGeo bridge first asks for permission with code 99. A simulated GPS fix
 * then reaches the page as a PrestoLocationCaptured event, and the location listener is removed. A
 * mock fix is refused with a message and nothing is sent. A new intent with GO_LATLNG moves the
 * map, and Back finishes the activity and sets the static backPressed flag. A second test checks
 * that destroying the map removes location listeners still pending. fix is package-visible and
 * also used by GeneralPagesJobTest.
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
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.bravivik.presto.pcl.WebApp_Geo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The map page, its location requests, go-to-latlng intents and Back. */
public class MapJobTest extends JobTestBase {

    /**
     * Builds a GPS fix accurate to 5 metres and stamped with the current time. The mock flag lets
     * tests tell a real fix from a mocked one.
     */
    static Location fix(double lat, double lng, boolean mock) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        location.setMock(mock);
        return location;
    }

    @Test
    public void mapSendsTheDeviceFixRefusesMockFixesAndFollowsIntents() {
        // Only create runs first, so the page loaded on create can be checked before the rest of
        // the lifecycle.
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).create();
        MapActivity map = controller.get();
        WebView webView = map.webView;
        assertEquals("https://webhost.example/site/Map?app=1", lastUrl(webView));
        // The rest of the lifecycle runs before the permission request is made.
        controller.start().resume().visible();

        // the page asks for the location: the permission is asked first
        WebApp_Geo geo = (WebApp_Geo) shadowOf(webView).getJavascriptInterface("PrestoGeo");
        geo.requestLocation();
        // The request code 99 is checked so the result below can be delivered with the same code.
        assertEquals(99, shadowOf(map).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric does not answer the request, so the result is delivered by hand. 0 is
        // PERMISSION_GRANTED.
        map.onRequestPermissionsResult(99, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {0});

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // This waits until a listener is registered; a fix simulated earlier would reach no one.
        idleUntil("location updates", () -> !shadowOf(lm).getLocationUpdateListeners().isEmpty());
        shadowOf(lm).simulateLocation(fix(45.5017, -73.5673, false));
        idleUntil("the fix to reach the page", () -> lastUrl(webView).contains("PrestoLocationCaptured"));
        String captured = lastUrl(webView);
        assertTrue(captured, captured.contains("\"latitude\":45.5017,\"longitude\":-73.5673"));
        // One fix is enough: the listener is expected to be gone once the fix is sent.
        assertTrue("the map stops listening once its fix is sent", shadowOf(lm).getLocationUpdateListeners().isEmpty());

        // a mock fix is refused with the developer-options message
        shadowOf(lm).simulateLocation(fix(40.0, -70.0, true));
        // The latest simulated fix is mocked. The request is expected to show the refusal text and
        // send nothing to the page.
        geo.requestLocation();
        TextView process = map.findViewById(R.id.current_process);
        String refused = map.getText(R.string.mock_location_6).toString();
        idleUntil("the mock refusal", () -> refused.equals(process.getText().toString()));
        // The last URL is still the earlier captured event, so the mocked fix never reached the
        // page.
        assertEquals(captured, lastUrl(webView));

        // a notification's intent moves the map to its point
        controller.newIntent(new Intent(app, MapActivity.class)
                .putExtra(MapActivity.GO_LATLNG, "45.5,-73.6").putExtra(MapActivity.NOTIFICATION_RUN_ID, "3"));
        // newIntent delivers the intent to the running map. The event carries the point and the
        // run id as JSON.
        assertTrue(lastUrl(webView), lastUrl(webView).contains("PrestoLocationUpdated")
                && lastUrl(webView).contains("{\"latlng\":\"45.5,-73.6\",\"run_id\":\"3\"}"));

        // Back leaves the map and tells MainActivity so
        map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back completes on key up, after the matching key down.
        map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(map.isFinishing());
        assertTrue(MapActivity.backPressed);
        // The static flag is reset so later tests, such as the launcher ones, do not see it.
        MapActivity.backPressed = false;
    }

    @Test
    public void locationUpdatesStillPendingEndWithTheMap() {
        // Permission is granted before setup, so the request registers for updates at once.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        ((WebApp_Geo) shadowOf(controller.get().webView).getJavascriptInterface("PrestoGeo")).requestLocation();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        idleUntil("location updates", () -> !shadowOf(lm).getLocationUpdateListeners().isEmpty());

        // Destroying the map while a listener is still registered must leave none behind.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }
}
