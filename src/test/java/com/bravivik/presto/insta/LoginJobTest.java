/*
 * Drives the round trip from map to login and back. A link passed to the map's web view client
 * makes the map start LoginActivity for a result. The login screen is built from that intent, and
 * its result is handed back to the map by hand. One case signs in through the PrestoLogin bridge
 * on the signup page and expects the map then to open the evaluation. The other already has a
 * session cookie and expects the login to return at once, with the map sending its page a login
 * event.
 */
package com.bravivik.presto.insta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.bravivik.presto.pcl.NetUtils;
import com.bravivik.presto.pcl.WebApp_Login;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The login screen the map opens for result 99, and what the map does with its answer. */
public class LoginJobTest extends JobTestBase {

    /** Clicks a link in the map page and opens the login screen the map asks for. */
    private static LoginActivity loginFromMap(MapActivity map, String link) {
        WebView mapView = map.webView;
        // Calls the web view client directly, as a tap on the link would.
        shadowOf(mapView).getWebViewClient().shouldOverrideUrlLoading(mapView, link);
        // Peeking waits for the request without taking it, so the next line can read its intent.
        idleUntil("the login request", () -> shadowOf(map).peekNextStartedActivityForResult() != null);
        Intent login = shadowOf(map).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(LoginActivity.class, login).setup().get();
    }

    private static void returnToMap(MapActivity map, LoginActivity login) {
        // Login must finish with RESULT_OK before its result is passed on.
        idleUntil("the login screen to close", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The result is delivered by hand. The map's original request is matched by the intent it
        // started, and the map gets login's result code and intent.
        shadowOf(map).receiveResult(login.getIntent(), Activity.RESULT_OK, shadowOf(login).getResultIntent());
    }

    @After
    public void forgetLogin() throws Exception {
        // Cookies are cleared, so a session set in one test cannot log in the next.
        CookieManager.getInstance().removeAllCookies(null);
        // The private static lastGoodLoginCheck is reset to 0 through reflection, so the next test
        // starts with no recorded login check.
        java.lang.reflect.Field lastCheck = NetUtils.class.getDeclaredField("lastGoodLoginCheck");
        lastCheck.setAccessible(true);
        lastCheck.setLong(null, 0);
    }

    @Test
    public void loggedOutUserSignsInThenTheMapOpensTheEvaluation() {
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        // The link is a go-survey link, and the login intent is expected to carry the evaluation
        // page for survey 5 and target 11 as its rawurl.
        LoginActivity login = loginFromMap(map, "https://webhost.example/gosurvey.php?go=downtown");
        String evalUrl = "https://webhost.example/site/TakeEval/survey_id/5/target_id/11";
        assertEquals(evalUrl, login.getIntent().getStringExtra("rawurl"));

        // The login web view is created only after the activity decides to show a page, so this
        // waits for it.
        idleUntil("the signup page", () -> login.webView != null);
        assertEquals("https://webhost.example/site/EvaluatorSignup", lastUrl(login.webView));
        ((WebApp_Login) shadowOf(login.webView).getJavascriptInterface("PrestoLogin")).loginSuccessful();

        returnToMap(map, login);
        Intent next = shadowOf(map).getNextStartedActivity();
        assertEquals(TakeEvalActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(evalUrl, next.getStringExtra("rawurl"));
    }

    @Test
    public void knownSessionReturnsAtOnceAndTheMapIsTold() {
        // A session cookie on the web host makes the user already logged in.
        CookieManager.getInstance().setCookie("https://webhost.example", "PRESTOSESSID=sess-alice-7f3c9e21");
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        LoginActivity login = loginFromMap(map, "https://webhost.example/site/EvaluatorSignup");

        returnToMap(map, login);
        // No web view was ever made, since login returns without showing a page.
        assertNull(login.webView);
        assertEquals("https://webhost.example/site/EvaluatorSignup", shadowOf(login).getResultIntent().getStringExtra("rawurl"));
        // After the result, the map's last URL is the login event it sent its page.
        assertEquals("javascript:$.event.trigger({type: \"PrestoLoginOccurred\"});", lastUrl(map.webView));
    }
}
