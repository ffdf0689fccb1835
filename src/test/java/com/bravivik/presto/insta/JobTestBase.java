package com.bravivik.presto.insta;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;

import com.bravivik.presto.pcl.PrestoConstants;
import com.bravivik.presto.stubserver.WebServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Plays the host's part for the job tests: the web server replacement is up with its data as
 * shipped, WorkManager is initialised as the manifest's startup provider would, and the web host
 * is configured as MainActivity configures it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {

    protected Application app;

    @Before
    public void startHost() {
        // The server is reset on every test, so changes made by an earlier test are gone: a
        // minimum app version, or requests it received.
        WebServer.start();
        WebServer.reset();
        app = RuntimeEnvironment.getApplication();
        // Acquiring the startup provider runs its initialisers, WorkManager among them, as app
        // start would. The client is closed at once.
        app.getContentResolver().acquireContentProviderClient(app.getPackageName() + ".androidx-startup").close();
        // This needs the application in place, so it comes after the line above.
        PrestoConstants.setWebHost(app);
    }

    /** Runs the main looper until the condition holds, while background threads do their work. */
    protected static void idleUntil(String what, BooleanSupplier condition) {
        // A 20 second deadline, so a condition that never holds fails the test instead of hanging
        // it.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The pause lets background threads progress between idles of the main looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One more idle runs whatever was posted just as the condition came true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last URL the web view loaded: a page, or a javascript: event sent to the page. */
    protected static String lastUrl(WebView webView) {
        // Loads are posted to the main looper, so it is idled before the last URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastLoadedUrl();
    }
}
