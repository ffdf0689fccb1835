package com.bravivik.presto.pcl;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ScaffoldManager {
    /**
     * Prefix of every rewritten reference. Finding it in the index is the test that processing has
     * run.
     */
    private static String fileLeader = "file://";
    /**
     * Files fetched from URLs containing "gtmp". Once every fetch is done, other files with the
     * same extension under their gtmp folder are deleted.
     */
    private static List<File> filesToCleanOld;
    private static long MAX_EXECUTION_SECONDS = 90;
    /**
     * Each HTML pass and each CSS pass gets its own pool of this size. CSS passes start inside
     * HTML pool tasks, so the pools nest.
     */
    private static int NUM_SCAFFOLD_THREADS = 5;
    /**
     * Keyed by local file path, not URL, so two URLs that map to one path are fetched once.
     * Guarded by synchronizing on the Context given to fetchFile.
     */
    private static HashSet<String> alreadyFetched; // keep track to avoid duplicate fetches

    /**
     * Usable means the index exists, is non-empty and contains a rewritten path. A read error
     * counts as unusable.
     */
    public static boolean isScaffoldUsable(final Context context){
        // check for existence of index file
        File indexFile = getIndexFile(context);
        if (!indexFile.exists() || indexFile.length() == 0)
            return false;

        try {
            // check for local paths in a file we wrote after processing
            return arePathsTranslated(indexFile);
        } catch (Exception e) {
            Log.e("PrestoTag.CL", "could not check if scaffold paths translated; assuming not.", e);
            return false;
        }
    }

    public static boolean arePathsTranslated(File file) throws Exception {
        return FileUtils.getTextFileContents(file).indexOf(fileLeader) > 0;
    }

    /**
     * Offline, this keeps a usable index or throws. Online, it always downloads the raw index. It
     * reprocesses only when the MD5 differs from the stored digest or the current index is
     * unusable.
     */
    public static void loadScaffoldingIfNeeded(final Context context) throws Exception {

        File indexFile = getIndexFile(context);

        if (!indexFile.exists()){
            // Makes only the folders. The index file itself is written later.
            indexFile.getParentFile().mkdirs(); // make the whole path (only).
        }

        if (!NetUtils.isPrestoAvailable(context)) {
            if (isScaffoldUsable(context)){
                return;
            } else {
                throw new Exception("Scaffolding index missing or unusable.");
            }
        }

        Log.d("PrestoTag.CL", "Checking index for staleness");

        final File rawIndexFile = getRawIndexFile(context);
        // Get from server.

        // If from server is different than postprocessed, then process it.
        NetUtils.getFromServerIntoFile(PrestoConstants.PrestoScaffoldPath, context, rawIndexFile);

        // Compare with index digest
        String contents = FileUtils.getTextFileContents(rawIndexFile);
        // Digest of the raw server copy, so rewriting paths never changes what is compared.
        String newMD5 = FileUtils.toHexString(MessageDigest.getInstance("MD5").digest(contents.getBytes("UTF-8")));

        File md5File = getIndexDigestFile(context);
        // Stays empty when no digest was ever written, so the first run always processes.
        String oldMD5 = "";
        if (md5File.isFile())
            oldMD5 = FileUtils.getTextFileContents(md5File);
        Log.d("PrestoTag.CL", "index digest path: "+md5File.getAbsolutePath());
        Log.d("PrestoTag.CL", "old digest: '"+oldMD5+"', new digest: '"+newMD5+"'");

        // Matching raw content isn't enough on its own, since the processed index may be gone or
        // untranslated.
        if (newMD5.equals(oldMD5)){
            if (isScaffoldUsable(context)){
                Log.d("PrestoTag.CL", "existing index file looks usable");
                return; // everything's cool.
            }
            Log.d("PrestoTag.CL", "indexes match, but local version doesn't appear usable, so re-processing");
        }

        // Convert to processed html
        contents = processHTMLFile(context, contents);

        // Null means timeout or interrupt. The old index and digest are left as they were.
        if (contents == null){
            // error fetching linked files
            return;
        }

        // Save the processed index & it's digest

        Log.d("PrestoTag.CL", "writing updated index file to "+indexFile.getAbsolutePath());

        FileUtils.putTextFileContents(indexFile, contents);

        // The digest is stored only once the new index passes this check. An untranslated index is
        // therefore reprocessed on the next call, even when the server copy is unchanged.
        if (!arePathsTranslated(indexFile))
            // there's a bug. output an error.
            Log.d("PrestoTag.CL", "scaffold paths dont appear to be translated!!");

        // if there are no problems then:
        else FileUtils.putTextFileContents(md5File, newMD5);
    }

    public static File getIndexFile(final Context context) {
        return new File(PrestoConstants.getWebFileBasePath(context) + PrestoConstants.LocalScaffoldIndexPath);
    }

    public static File getRawIndexFile(final Context context) {
        return new File(PrestoConstants.getWebFileBasePath(context) + PrestoConstants.LocalScaffoldIndexPath + ".raw");
    }

    private static File getIndexDigestFile(final Context context) {
        return new File(PrestoConstants.getWebFileBasePath(context) + PrestoConstants.LocalIndexDigestFile);
    }


    /**
     * Fetches every script/img src and link href in parallel and rewrites it in the document, then
     * cleans old gtmp versions. Returns the new HTML, or null if the wait timed out or was
     * interrupted.
     */
    private static String processHTMLFile(final Context context, String contents) {

        // parse the raw file
        final Document doc = Jsoup.parse(contents);

        // fetch the files referenced by the script, link, and img tags
        final String[] jsElements = new String[] { "script", "link", "img" };

        // Reset per run, so files fetched by an earlier run are fetched again.
        alreadyFetched = new HashSet<String>();
        // the pool threads add to it at once
        filesToCleanOld = Collections.synchronizedList(new ArrayList<File>());

        // Each task writes only the attribute of its own element.
        ExecutorService executor = Executors.newFixedThreadPool(NUM_SCAFFOLD_THREADS);
        for (final String tag : jsElements){
            Elements elements = doc.select(tag);
            for (final Element element : elements){
                executor.execute(new Runnable(){
                    @Override
                    public void run(){
                        processHTMLElement(context, element);
                    }
                });
            }
        }
        executor.shutdown();
        try {
            // fetches still running would change the list and the document read below
            if (!executor.awaitTermination(MAX_EXECUTION_SECONDS, TimeUnit.SECONDS)) {
                Log.e("PrestoTag.CL", "scaffold fetches did not complete in time");
                executor.shutdownNow();
                return null;
            }
        } catch(InterruptedException e){
            Log.e("PrestoTag.CL", "could not complete scaffold fetches", e);
            executor.shutdownNow();
            // kept for the caller, which otherwise can't tell the load was cut short
            Thread.currentThread().interrupt();
            return null;
        }

        // Runs only after every fetch has finished.
        for (File file : filesToCleanOld){
            cleanOldFileVersions(file);
        }

        return doc.outerHtml();
    }

    public static File fetchURLIntoLocalFile(final Context context, String url){
        return fetchURLIntoLocalFile(context, url, false);
    }

    public static File fetchURLIntoLocalFile(final Context context, final String url, boolean checkExistance){
        if (url.equals(""))
            return null;
        if (url.startsWith("data"))
            return null;
        if (url.indexOf(fileLeader) == 0) {
            Log.d("PrestoTag.CL", "already a local file path?");
            return null;
        }
        String localFilePath = buildFilePathFromURL(url, "").filePath;

        if (localFilePath.length() == 0){
            Log.d("PrestoTag.CL", "Got empty back from buildFilePath for "+url);
            return null;
        }

        if (checkExistance){
            File localObject = localFileObjectForPath(context, localFilePath);
            if (localObject != null && localObject.exists() && localObject.length() > 0){
                Log.d("PrestoTag.CL", "Local file for "+url+" already exists and is non-zero size.");
                return localObject;
            }
        }


        File localObject = fetchFile(context, url, localFilePath);
        if (localObject == null){
            Log.d("PrestoTag.CL", "fetchFile returned null for "+url);
            return null;
        }

        return localObject;
    }

    /**
     * Turns a dash four characters from the end into a dot. Example: "a/style-css" becomes
     * "a/style.css". "app-js" ends in "p-js" and is left alone.
     */
    public static FileUtils.FileFromURL buildFilePathFromURL(String fileURL, String relativeBase){
        FileUtils.FileFromURL localFileData = FileUtils.buildFilePathFromURL(fileURL, relativeBase);

        String localFilePath = localFileData.filePath;
        // Gives the whole path when it is shorter than four characters.
        String psuedoExt = localFilePath.substring(Math.max(0, localFilePath.length() - 4));
        // if it looks like the extension lost a dot.
        if (psuedoExt.startsWith("-")){
            localFileData.filePath = localFilePath.substring(0, localFilePath.length() - 4) + "." + psuedoExt.substring(1);
            Log.d("PrestoTag.CL", "Converted psuedo extension in local file path; " + localFileData.filePath);
        }

        return localFileData;
    }

    public static String getLocalWebPath(File localFile){
        return fileLeader+localFile.getAbsolutePath();
    }

    /**
     * A link's href is read and rewritten, otherwise src. A linked .css file also has its url(...)
     * assets fetched and is rewritten in place.
     */
    private static void processHTMLElement(final Context context, final Element el){
        String attr = "src";
        if (el.tagName().equals("link")) {
            attr = "href"; // special case of tag is link.
        }
        String url = el.attr(attr);

        File localFile = fetchURLIntoLocalFile(context, url);
        if (localFile == null)
            return;

        String localFilePath = getLocalWebPath(localFile);
        el.attr(attr, localFilePath);

        // Any "gtmp" substring in the URL marks the file for cleanup.
        if (url.indexOf("gtmp") >= 0){
            filesToCleanOld.add(localFile);
            // take a look after.
        }

        if (!el.tagName().equals("link"))
            return;

        // is it a css file?
        String fileName = localFile.getName();
        // Extension from the last dot. A name with no dot yields the whole name and isn't treated
        // as CSS.
        String fileExtension = fileName.substring(Math.max(0, fileName.lastIndexOf(".")));
        if (!fileExtension.equals(".css"))
            return;

        // process css file (fetch asset files and build local paths)

        try {
            String css = FileUtils.getTextFileContents(localFile);
            // Relative references resolve against the original URL, not the local path.
            css = processCSSFile(context, url, css);
            FileUtils.putTextFileContents(localFile, css);
        } catch (Exception e){
            Log.e("PrestoTag.CL", "could not load css file", e);
        }
    }

    /**
     * Deletes every other file with the same extension under the nearest ancestor named "gtmp",
     * keeping file itself. Folders left empty are removed.
     */
    private static void cleanOldFileVersions(File file){
        if (file == null)
            return;
        final String extension = file.getName().substring(Math.max(0, file.getName().lastIndexOf(".")));
        final File currentFile = file;

        File topOfGTMP = file.getParentFile();
        while (topOfGTMP != null && !topOfGTMP.getName().equals("gtmp"))
            topOfGTMP = topOfGTMP.getParentFile();
        if (topOfGTMP == null)
            return; // no gtmp folder holds it, so there is nothing to clean

        cleanRecursive(topOfGTMP, extension, currentFile);
    }

    /**
     * Depth first, so a folder is checked for emptiness after its contents were cleaned.
     */
    private static void cleanRecursive(File dir, String extension, File currentFile){
        for (File child : dir.listFiles()){
            if (child.isDirectory()){
                cleanRecursive(child, extension, currentFile);
                if (child.listFiles().length == 0){
                    Log.d("PrestoTag.CL", "deleting directory " + child.getAbsolutePath());
                    child.delete();
                }
                continue;
            }
            // Suffix match on the whole path, so ".js" also matches "x.min.js".
            if (!child.getAbsolutePath().endsWith(extension))
                continue;
            if (child.getAbsolutePath().equals(currentFile.getAbsolutePath()))
                continue;
            Log.d("PrestoTag.CL", "deleting " + child.getAbsolutePath());
            child.delete();
        }
    }

    /**
     * Returns null when any segment split on / or \ is "..". Otherwise base and path are joined
     * unchanged.
     */
    private static File localFileObjectForPath(Context context, String localFilePath){
        for (String segment : localFilePath.split("[/\\\\]")){
            if (segment.equals("..")){
                Log.d("PrestoTag.CL", "local file path leaves the web file folder: " + localFilePath);
                return null;
            }
        }
        return new File(PrestoConstants.getWebFileBasePath(context) + localFilePath);
    }

    /**
     * If another task in this run already claimed the path, the File is returned without
     * downloading.
     */
    private static File fetchFile(final Context context, final String url, String localFilePath){
        File localObject = localFileObjectForPath(context, localFilePath);
        if (localObject == null)
            return null;

        // The Context is the lock, so the check-and-add is atomic only if every caller passes the
        // same Context.
        synchronized(context) {
            if (alreadyFetched == null) {
                alreadyFetched = new HashSet<String>();
            }
            // only one thread should do this check, so each download happens just once.
            if (alreadyFetched.contains(localFilePath)) {
                // loacal file should already exist
                return localObject;
            }

            alreadyFetched.add(localFilePath); // prevent future.
        }

        // Outside the lock, so downloads run in parallel.
        localObject.getParentFile().mkdirs();

        // download file into local path;
        try {
            NetUtils.getFromServerIntoFile(url, context, localObject);
        } catch (FileNotFoundException e){
            Log.d("PrestoTag.CL", "server reports not found for: " + url);
            // file doesn't exist. we can do nothing more right now.
            return null;
        } catch (Exception e){
            Log.e("PrestoTag.CL", "could not fetch file "+url, e);
            synchronized(context) {
                alreadyFetched.remove(localFilePath); // try again later
            }
            return null;
        }

        return localObject;
    }

    public static String processCSSFile(final Context context, String cssURL, String contents){
        // everything up to the last slash, kept as written ("" when there is none)
        final String relativePath = cssURL.substring(0, cssURL.lastIndexOf("/") + 1);

        // for each link detected, start a thread (with a limit) to fetch and fix local paths. make a map of links and local paths.
            // when the threads end, do one search to fix local file paths and
            // wait until the search & replace is done. return the css.
        final Map<String, String> serverToLocal = new ConcurrentHashMap<String, String>();

        ExecutorService executor = Executors.newFixedThreadPool(NUM_SCAFFOLD_THREADS);

        // url(x, url('x, url("x, with optional whitespace and an escaped quote
        Pattern p = Pattern.compile("(url\\s*\\(\\s*\\\\?['\"]?)([^'\"\\)]+)");

        Matcher m = p.matcher(contents);

        while (m.find()) {
            final String leader = m.group(1);
            final String cssReference = m.group(2);

            // don't attempt encoded urls.
            if (cssReference.startsWith("data"))
                continue;

            executor.execute(new Runnable(){
                @Override
                public void run(){
                    String newPath = processCSSElement(context, relativePath, cssReference);
                    if (newPath == null)
                        return; // no new path for replacement

                    // The key includes the leader, so only this url(...) form is replaced, not the
                    // bare path elsewhere.
                    serverToLocal.put(leader + cssReference, leader + newPath);
                }
            });
        }

        executor.shutdown();
        try {
            // The result isn't checked. Only mappings already in the map get applied.
            executor.awaitTermination(MAX_EXECUTION_SECONDS, TimeUnit.SECONDS);
        } catch(Exception e){
            Log.e("PrestoTag.CL", "could not complete scaffold fetches", e);
        }



        for (Map.Entry<String, String> entry : serverToLocal.entrySet()){
            String serverURL = entry.getKey();
            String localPath = entry.getValue();
            contents = contents.replace(serverURL, localPath);
        }

        return contents;
    }

    /**
     * Gives one reference's local path, or null. "\/" is unescaped before fetching and reapplied
     * to the result so the replacement matches the source.
     */
    private static String processCSSElement(final Context context, String relativePath, String cssURL){

        boolean slashiesEscaped = false;
        int slashSlashie = cssURL.indexOf("\\/");

        if (slashSlashie >= 0){
            slashiesEscaped = true;
            cssURL = cssURL.replace("\\/", "/");
            // if the url ends with the escape character, trim it off.
            if (cssURL.substring(cssURL.length()-1).equals("\\"))
                cssURL = cssURL.substring(0, cssURL.length() - 1);
        }
        if (cssURL.length() < 2){
            return null;
        }

        // if the file is already translated (maybe it's used twice, then return it.
        if (cssURL.indexOf(fileLeader) == 0){
            return cssURL;
        }

        FileUtils.FileFromURL localFileData = FileUtils.buildFilePathFromURL(cssURL, relativePath);


        // Relative references are fetched as relativePath + reference.
        File localFile = fetchFile(context, localFileData.isRelative ? (relativePath + cssURL) : cssURL, localFileData.filePath);
        if (localFile == null)
            return null;

        String newPath = getLocalWebPath(localFile);

        if (slashiesEscaped)
            newPath = newPath.replace("/", "\\/");

        return newPath;
    }
}
