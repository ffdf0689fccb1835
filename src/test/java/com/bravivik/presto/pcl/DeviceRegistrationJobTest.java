/*
 * Sends a push token to the stub web server while a session cookie is set, then reads back the
 * device record the server kept. The token holds a double quote, so the check also shows it
 * arrives unchanged.
 */
package com.bravivik.presto.pcl;

import static org.junit.Assert.assertEquals;

import android.os.Build;
import android.webkit.CookieManager;

import com.bravivik.presto.insta.JobTestBase;
import com.bravivik.presto.stubserver.WebServer;

import org.junit.Test;

import java.util.List;
import java.util.Map;

/** The device's push token is registered with the server under the user's session. */
public class DeviceRegistrationJobTest extends JobTestBase {

    @Test
    public void tokenReachesTheServer() throws Exception {
        CookieManager.getInstance().setCookie("https://webhost.example/", "PRESTOSESSID=sess-alice-7f3c9e21");
        try {
            // The cookie is removed in the finally block even if sending fails, so later tests
            // start with no session.
            NetUtils.sendGCMTokenToServer(app, "tok\"5");
        } finally {
            CookieManager.getInstance().removeAllCookies(null);
        }

        List<Map<String, String>> devices = WebServer.getDeviceRecords();
        // Exactly one record: the send makes a single registration.
        assertEquals(1, devices.size());
        Map<String, String> d = devices.get(0);
        assertEquals("tok\"5", d.get("device_id"));
        assertEquals("gcm", d.get("notification_type"));
        assertEquals(Build.MODEL, d.get("name"));
        // The record also carries the device model, the local timezone offset and the session id
        // from the cookie.
        assertEquals(DateUtils.getTimezoneOffset(), d.get("timezone_offset"));
        assertEquals("sess-alice-7f3c9e21", d.get("session"));
        // make_new is sent as the string "1".
        assertEquals("1", d.get("make_new"));
    }
}
