/*
 * Builds MainActivity against the stub server and checks three launches. A normal launch opens
 * MapActivity and writes a scaffold index whose HTML points at the local web file base path. A
 * launch just after Back from the map finishes at once and clears the flag. A launch where the
 * server's minimum version is one the app does not meet shows the update text.
 */
package com.bravivik.presto.insta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.bravivik.presto.pcl.PrestoConstants;
import com.bravivik.presto.pcl.ScaffoldManager;
import com.bravivik.presto.stubserver.WebServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** The launcher checks the server and the app version, loads the scaffold and opens the map. */
public class LaunchJobTest extends JobTestBase {

    @Test
    public void launchFetchesScaffoldAndOpensTheMap() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

        // Only peeking leaves the intent in place, so getNextStartedActivity can take it on the
        // next line.
        idleUntil("the map to open", () -> shadowOf(main.get()).peekNextStartedActivity() != null);
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());

        File index = ScaffoldManager.getIndexFile(app);
        // The index may be written after the map has opened, so it has its own wait.
        idleUntil("the scaffold index", index::exists);
        String html = new String(java.nio.file.Files.readAllBytes(index.toPath()));
        assertTrue(html, html.contains("file://" + PrestoConstants.getWebFileBasePath(app)));
    }

    @Test
    public void backFromTheMapLeavesTheApp() {
        // Sets the static flag that MapActivity sets on Back. It is shared across tests, so
        // MainActivity is expected to clear it.
        MapActivity.backPressed = true;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(main.isFinishing());
        // no new check, which would open the map again
        assertEquals("", ((TextView) main.findViewById(R.id.current_process)).getText().toString());
        assertFalse(MapActivity.backPressed);
    }

    @Test
    public void outdatedAppIsToldToUpdate() {
        // The stub server reports a minimum version that this app does not meet, as the expected
        // update text shows.
        WebServer.setMinAppVersion("9.0.0");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = main.findViewById(R.id.status_text);

        idleUntil("the update text", () -> status.getText().toString().equals(main.getString(R.string.update_app)));
    }
}
