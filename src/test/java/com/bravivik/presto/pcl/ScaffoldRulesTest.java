/*
 * Checks the rules that map server URLs onto files under the scaffold's web folder, the CSS
 * rewriting that fetches each asset a stylesheet names and points it at its local copy, and the
 * check that skips reprocessing an unchanged index. URLs are given as full, protocol-relative or
 * relative to a base folder, and the results are read from the returned paths, the rewritten text
 * and the files written. The stub web server's request log shows which fetches a second scaffold
 * load makes.
 */
package com.bravivik.presto.pcl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bravivik.presto.insta.JobTestBase;
import com.bravivik.presto.insta.OfflinePrefetchJobTest;
import com.bravivik.presto.stubserver.WebServer;

import org.junit.Test;

import java.io.File;

/** The scaffold's local paths: URL to file mapping, CSS rewriting and the index digest. */
public class ScaffoldRulesTest extends JobTestBase {

    @Test
    public void serverURLsMapToPathsUnderTheWebFiles() {
        // The host is dropped, leaving only the path under the web files; a full URL is not
        // relative.
        FileUtils.FileFromURL full = ScaffoldManager.buildFilePathFromURL("https://webhost.example/gtmp/12/app-css", "");
        assertEquals("a pseudo extension gets its dot back", "/gtmp/12/app.css", full.filePath);
        assertFalse(full.isRelative);
        // A protocol-relative URL is treated like a full one.
        assertEquals("/js/app.js", ScaffoldManager.buildFilePathFromURL("//webhost.example/js/app.js", "").filePath);
        // A relative URL is joined onto the given base folder and marked relative.
        FileUtils.FileFromURL relative = ScaffoldManager.buildFilePathFromURL("icons/pin.svg", "/css/");
        assertEquals("/css/icons/pin.svg", relative.filePath);
        assertTrue(relative.isRelative);

        assertNull("data URLs stay inline", ScaffoldManager.fetchURLIntoLocalFile(app, "data:image/gif;base64,R0lG"));
        // "/css/../../secret.txt" resolves above the web folder's root, so no local file is made
        // for it.
        assertNull("paths may not leave the web files", ScaffoldManager.fetchURLIntoLocalFile(app, "/css/../../secret.txt"));
    }

    @Test
    public void cssAssetsAreFetchedAndRewrittenToLocalFiles() throws Exception {
        // Starts from OfflinePrefetchJobTest's fresh-process state before the stylesheet assets
        // are fetched.
        OfflinePrefetchJobTest.freshProcess();
        String base = "file://" + PrestoConstants.getWebFileBasePath(app);
        String css = "a{background:url(/images/bg.png)} b{background:url('icons/check.svg')}"
                + " c{background:url(data:image/gif;base64,R0lG)} d{background:url(\\'\\/images\\/logo.png\\')}";

        // Relative URLs in the stylesheet resolve against its own folder, /css/.
        String local = ScaffoldManager.processCSSFile(app, "/css/app.css", css);

        assertTrue(local, local.contains("url(" + base + "/images/bg.png)"));
        assertTrue(local, local.contains("url('" + base + "/css/icons/check.svg')"));
        // Data URLs are left as they are.
        assertTrue(local, local.contains("url(data:image/gif;base64,R0lG)"));
        // The escaped form with \' and \/ is rewritten too, and the inserted base has its slashes
        // escaped the same way.
        assertTrue(local, local.contains("url(\\'" + base.replace("/", "\\/") + "\\/images\\/logo.png"));
        // Each rewritten asset is also downloaded, so the local file exists and is not empty.
        assertTrue(new File(PrestoConstants.getWebFileBasePath(app), "css/icons/check.svg").length() > 0);

        // a full stylesheet address keeps its host for the assets it names; a bare name has no folder
        local = ScaffoldManager.processCSSFile(app, "https://webhost.example/css/app.css", "e{background:url(icons/pin.svg)}");
        assertEquals("e{background:url(" + base + "/css/icons/pin.svg)}", local);
        assertTrue(new File(PrestoConstants.getWebFileBasePath(app), "css/icons/pin.svg").length() > 0);
        // Text with no url() in it comes back unchanged.
        assertEquals("f{color:red}", ScaffoldManager.processCSSFile(app, "app.css", "f{color:red}"));
    }

    @Test
    public void anUnchangedIndexIsNotProcessedAgain() throws Exception {
        ScaffoldManager.loadScaffoldingIfNeeded(app);
        assertTrue(ScaffoldManager.isScaffoldUsable(app));
        // The first load fetches the index and the assets it names, such as app.js.
        assertTrue(WebServer.getReceivedRequests().contains("GET webhost.example/js/app.js"));

        WebServer.clearReceivedRequests();
        ScaffoldManager.loadScaffoldingIfNeeded(app);
        // The second load asks only for the scaffold index; finding it unchanged, it fetches none
        // of the assets again.
        assertEquals("[GET webhost.example/site/AppScaffold]", WebServer.getReceivedRequests().toString());

        ScaffoldManager.getIndexFile(app).delete();
        // Without the index file on disk the scaffold no longer counts as usable.
        assertFalse(ScaffoldManager.isScaffoldUsable(app));
    }
}
