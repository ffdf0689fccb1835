/*
 * Tests the page's switch for nearby-shop notifications through the `PrestoUtils` interface of the
 * map. Turning them on asks for background location; the answer decides what the page is told and
 * whether the nearby-shops worker is scheduled. Turning them off tells the page and unschedules
 * the work.
 */
package com.bravivik.presto.insta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/** The map page turns nearby-shop notifications on and off. */
public class NotificationSettingJobTest extends JobTestBase {

    /**
     * The page is told the setting through a `javascript:` URL that triggers a jQuery event
     * carrying the flag.
     */
    private static final String ON = "javascript:$.event.trigger({type: \"PrestoNotificationsEnabled\", message: {\"enabled\":true}});";
    /**
     * "true" occurs only once in `ON`, so the replace yields the same event with false.
     */
    private static final String OFF = ON.replace("true", "false");

    private MapActivity map;
    private WebApp_Utils utils;

    /**
     * Enabling from the page must request background location alone, with request code 98. The
     * request is returned so each test can answer it.
     */
    private PermissionsRequest askFromThePage() {
        map = Robolectric.buildActivity(MapActivity.class).setup().get();
        utils = (WebApp_Utils) shadowOf(map.webView).getJavascriptInterface("PrestoUtils");
        utils.setNotificationsEnabled(true);
        PermissionsRequest asked = shadowOf(map).getLastRequestedPermission();
        assertEquals(98, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION}, asked.requestedPermissions);
        return asked;
    }

    @Test
    public void grantTurnsNotificationsOnAndSchedulesTheWorker() throws Exception {
        PermissionsRequest asked = askFromThePage();
        // The grant is recorded in the shadow before the result arrives, so any check the app
        // makes on it agrees with the result.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        map.onRequestPermissionsResult(98, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        assertEquals(ON, lastUrl(map.webView));
        assertTrue(NearbyShopsJobTest.scheduled(app));

        // Turning off needs no permission answer; the event and the cancelled work follow at once.
        utils.setNotificationsEnabled(false);
        assertEquals(OFF, lastUrl(map.webView));
        assertFalse(NearbyShopsJobTest.scheduled(app));
    }

    @Test
    public void denialLeavesNotificationsOff() throws Exception {
        PermissionsRequest asked = askFromThePage();
        // Nothing is granted here, so the denied result leaves the worker unscheduled and tells
        // the page off.
        map.onRequestPermissionsResult(98, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});

        assertEquals(OFF, lastUrl(map.webView));
        assertFalse(NearbyShopsJobTest.scheduled(app));
    }
}
