/*
 * Tests how the map page's web client routes each clicked link, using a Robolectric `MapActivity`
 * whose `WebView` client is driven directly. Each test opens the map first, because the helpers
 * read the `map` and `webView` fields that `openMap` fills. A link can go four ways: to one of the
 * app's screens, to a login request, to a JavaScript event loaded back into the page, or to the
 * system as a view intent. The assert helpers take intents from the shadow's started-activity
 * queues, so each one consumes the intent it checks.
 */
package com.bravivik.presto.insta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bravivik.presto.stubserver.WebServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Links clicked in the map page are routed to the app's screens, the page or the system. */
public class MapLinkJobTest extends JobTestBase {

    private MapActivity map;
    private WebView webView;

    /**
     * Calls the client's `shouldOverrideUrlLoading` the way a click would; true means the app
     * handled the link and the `WebView` did not load it.
     */
    private boolean click(String url) {
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /**
     * Takes the next plain `startActivity` intent and checks the screen it targets and the link
     * passed in its "rawurl" extra.
     */
    private void assertOpened(Class<?> screen, String url) {
        Intent next = shadowOf(map).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertEquals(url, next.getStringExtra("rawurl"));
    }

    private void assertLoginAsked(String url) {
        // The login screen is started for a result, so it sits in a separate queue from plain
        // starts; the request code is checked too.
        IntentForResult login = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(url, login.intent.getStringExtra("rawurl"));
        assertEquals(MapActivity.LOGIN_CHECK, login.requestCode);
    }

    private void openMap() {
        map = Robolectric.buildActivity(MapActivity.class).setup().get();
        webView = map.webView;
    }

    @Test
    public void goLinkIsResolvedThroughTheServerThenRouted() {
        openMap();
        // A go link is not routed as it stands: the server is asked where it leads, and that
        // answer is what gets routed.
        assertTrue(click("https://webhost.example/gosurvey.php?go=downtown"));

        // The resolution happens off the click, so the test polls. Peeking does not consume the
        // intent, which leaves it for `assertLoginAsked` below.
        idleUntil("the go link's destination", () -> shadowOf(map).peekNextStartedActivityForResult() != null);
        // The stub server records each request as method, host and path with its query.
        assertTrue(WebServer.getReceivedRequests().contains("GET webhost.example/gosurvey.php?go=downtown"));
        // The resolved survey address needs the user logged in, so a login request stands in for a
        // direct screen start.
        assertLoginAsked("https://webhost.example/site/TakeEval/survey_id/5/target_id/11");
    }

    @Test
    public void linksAreRoutedByKind() {
        openMap();
        String eval = "https://webhost.example/site/TakeEval/evaluation_id/7001";
        assertTrue(click(eval));
        assertOpened(TakeEvalActivity.class, eval);

        String picker = "https://webhost.example/site/AnywherePicker/survey_id/9";
        assertTrue(click(picker));
        assertOpened(PrestoVariousActivity.class, picker);

        // A Map link opens no screen; its parameters come back to the page as a JavaScript event,
        // which shows up as the `WebView`'s last loaded URL.
        assertTrue(click("https://webhost.example/site/Map?app=1&l=Montreal"));
        assertTrue(lastUrl(webView), lastUrl(webView).contains("\"PrestoAddressUpdated\", message: {\"address\":\"Montreal\"}"));
        // A `latlng` parameter gives a location event instead of the address event that `l` gave
        // above.
        assertTrue(click("https://webhost.example/site/Map?latlng=45.5,-73.6"));
        assertTrue(lastUrl(webView), lastUrl(webView).contains("\"PrestoLocationUpdated\", message: {\"latlng\":\"45.5,-73.6\"}"));

        String signup = "https://webhost.example/site/EvaluatorSignup";
        assertTrue(click(signup));
        assertLoginAsked(signup);

        String outside = "https://help.example.org/presto";
        // A host other than the web host is handed to the system as an `ACTION_VIEW` intent whose
        // data is the unchanged link.
        assertTrue(click(outside));
        Intent view = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(outside, view.getDataString());

        // another site whose address holds the web host's name is no host of the app
        for (String foreign : new String[] {"https://help.example.org/site/TakeEval/7001?from=webhost.example",
                "https://webhost.example.org/faq"}) {
            // The first address names the web host only in its query, and the second only as the
            // start of a longer host; both must still leave the app.
            assertTrue(click(foreign));
            view = shadowOf(map).getNextStartedActivity();
            assertEquals(foreign, Intent.ACTION_VIEW, view.getAction());
            assertEquals(foreign, view.getDataString());
        }
    }
}
