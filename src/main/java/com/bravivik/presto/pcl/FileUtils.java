package com.bravivik.presto.pcl;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers for text files, local paths for server files, and picked files.
 */
public class FileUtils {

    /**
     * The local path (under the web file folder) built for a server URL, and whether the URL was
     * relative to the base it was given (so it must be fetched from base + url).
     */
    public static class FileFromURL {
        /**
         * An empty or null URL gets these defaults: "" and not relative.
         */
        public String filePath = "";
        public boolean isRelative = false;
    }

    // scheme, any slashes, then the host; the rest is the path (with any query and fragment)
    private static final Pattern URL_WITH_SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.\\-]*:/*([^/?#]*)(.*)$");
    private static final String HEX_DIGITS = "0123456789abcdef";

    /**
     * The whole file read as UTF-8 text.
     */
    public static String getTextFileContents(File file) throws IOException {
        // Closed here as well as by the reader, so the file is released even when building the
        // reader throws. A second close does nothing.
        InputStream in = new FileInputStream(file);
        try {
            return bufferedReaderToString(new BufferedReader(new InputStreamReader(in, "UTF-8")));
        } finally {
            in.close();
        }
    }

    /**
     * Writes the text to the file as UTF-8, replacing what was there.
     */
    public static void putTextFileContents(File file, String contents) throws IOException {
        // false: the file is truncated, not appended to.
        Writer out = new OutputStreamWriter(new FileOutputStream(file, false), "UTF-8");
        try {
            out.write(contents);
        } finally {
            out.close();
        }
    }

    /**
     * Everything left in the reader, exactly as read (line endings kept); the reader is closed.
     */
    public static String bufferedReaderToString(BufferedReader reader) throws IOException {
        StringBuilder out = new StringBuilder();
        try {
            char[] buffer = new char[4096];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                out.append(buffer, 0, read);
            }
        } finally {
            reader.close();
        }
        return out.toString();
    }

    /**
     * Lower case hex, two digits a byte (e.g. an MD5 digest gives 32 characters).
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // b is signed; the >> sign-extends, and & 0x0f keeps the high nibble. For (byte) 0xAB,
            // which is -85, this gives "ab".
            out.append(HEX_DIGITS.charAt((b >> 4) & 0x0f));
            out.append(HEX_DIGITS.charAt(b & 0x0f));
        }
        return out.toString();
    }

    /**
     * Maps a server URL to a path under the web file folder, starting with "/":
     * - a full URL ("https://host/a/b.js") or protocol-relative one ("//host/a/b.js") gives its
     *   path, "/a/b.js";
     * - a path from the root ("/a/b.js") is kept;
     * - anything else is relative: it is resolved against relativeBase (a folder, such as the
     *   one holding the CSS file that names the URL, itself a path or full URL) and isRelative is
     *   set, so the caller fetches relativeBase + url.
     * Query and fragment are dropped, and "." and ".." segments resolved; ".." segments that
     * would climb above the root are kept. A URL with no path gives "".
     */
    public static FileFromURL buildFilePathFromURL(String url, String relativeBase) {
        FileFromURL result = new FileFromURL();
        // A null URL is treated as empty.
        if (url == null)
            url = "";
        url = url.trim();
        if (url.length() == 0)
            return result;

        String path;
        // Root-relative "/..." counts as absolute, so it is never resolved against relativeBase.
        if (isAbsoluteURL(url)) {
            path = pathOfAbsoluteURL(url);
        } else {
            result.isRelative = true;
            String basePath = "/";
            if (relativeBase != null && relativeBase.replace("/", "").trim().length() > 0) {
                basePath = isAbsoluteURL(relativeBase.trim())
                        ? pathOfAbsoluteURL(relativeBase.trim())
                        : relativeBase.trim();
                // Stripped before "/" is added, or "/css?v=1" + "/" + url would put the URL inside
                // the query, and it would be cut off below.
                basePath = stripQueryAndFragment(basePath);
                if (!basePath.endsWith("/"))
                    basePath += "/";
            }
            path = basePath + url;
        }

        // The query is stripped before normalizing, so slashes or ".." inside it never become
        // segments.
        result.filePath = normalizePath(stripQueryAndFragment(path));
        return result;
    }

    private static boolean isAbsoluteURL(String url) {
        return url.startsWith("/") || URL_WITH_SCHEME.matcher(url).matches();
    }

    // the path part of a full, protocol-relative or root-relative URL
    private static String pathOfAbsoluteURL(String url) {
        if (url.startsWith("//")) {
            // protocol-relative; skip the host
            String rest = url.substring(2);
            // "?" and "#" also end the host, so "//host?x" gives "?x", which is stripped later,
            // and "//host" gives "".
            int pathStart = firstIndexOfAny(rest, "/?#");
            return pathStart < 0 ? "" : rest.substring(pathStart);
        }
        if (url.startsWith("/"))
            return url;
        Matcher m = URL_WITH_SCHEME.matcher(url);
        if (m.matches())
            return m.group(2);
        // Reached only for text isAbsoluteURL rejects; it is returned as it is.
        return url;
    }

    private static String stripQueryAndFragment(String path) {
        int end = firstIndexOfAny(path, "?#");
        return end < 0 ? path : path.substring(0, end);
    }

    private static int firstIndexOfAny(String s, String chars) {
        for (int i = 0; i < s.length(); i++) {
            if (chars.indexOf(s.charAt(i)) >= 0)
                return i;
        }
        return -1;
    }

    // "/" + the segments, with empty and "." segments dropped and ".." resolved; "" if none
    private static String normalizePath(String path) {
        List<String> segments = new ArrayList<String>();
        // Leading, doubled and trailing slashes give empty segments, which are skipped.
        for (String segment : path.split("/")) {
            if (segment.length() == 0 || segment.equals("."))
                continue;
            // A ".." with nothing to remove is kept, so "/../a" stays "/../a" and "a/../../b"
            // gives "/../b".
            if (segment.equals("..") && segments.size() > 0 && !segments.get(segments.size() - 1).equals("..")) {
                segments.remove(segments.size() - 1);
                continue;
            }
            segments.add(segment);
        }
        // For example, "/a/.." gives "".
        if (segments.isEmpty())
            return "";

        StringBuilder out = new StringBuilder();
        for (String segment : segments) {
            out.append("/").append(segment);
        }
        return out.toString();
    }

    /**
     * A readable local path for the file a picker returned: the path of a file:// Uri; for a
     * content:// Uri, the file the provider names, if readable, otherwise a copy of its contents
     * in the app's cache folder. Null when there is no file to be had.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        if (uri == null) {
            Log.d("PrestoTag.CL", "no uri to get a file path from");
            return null;
        }

        String scheme = uri.getScheme();
        // A Uri without a scheme is taken as a plain path.
        if (scheme == null || scheme.equals(ContentResolver.SCHEME_FILE)) {
            return uri.getPath();
        }

        if (!scheme.equals(ContentResolver.SCHEME_CONTENT)) {
            Log.d("PrestoTag.CL", "can't get a file path from uri " + uri);
            return null;
        }

        // The provider may not have this column, or may name a file the app can't read; both fall
        // through to the copy.
        String dataPath = queryDataColumn(context, uri);
        if (dataPath != null && new File(dataPath).canRead()) {
            return dataPath;
        }

        // Each call makes a new file in the cache folder, and nothing here deletes it once the
        // copy succeeds.
        return copyUriToLocalFile(context, uri);
    }

    private static String queryDataColumn(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            // Providers may throw on this query; the exception is caught, so the copy path is
            // still tried.
            cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0)
                    return cursor.getString(index);
            }
        } catch (Exception e) {
            Log.d("PrestoTag.CL", "no data column for " + uri);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    private static String copyUriToLocalFile(Context context, Uri uri) {
        File outFile = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            in = resolver.openInputStream(uri);
            if (in == null) {
                Log.d("PrestoTag.CL", "could not open " + uri);
                return null;
            }

            // createTempFile adds a unique part between prefix and suffix, so two picks never
            // overwrite each other. The suffix keeps the extension.
            outFile = File.createTempFile("Presto-picked-", getExtensionForUri(context, uri), PrestoConstants.getCacheDir(context));
            out = new FileOutputStream(outFile);

            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
            // Closed inside the try so a failing close reaches the catch and the partial file is
            // deleted. Nulled so finally does not close it twice.
            out.close();
            out = null;

            Log.d("PrestoTag.CL", "copied " + uri + " to " + outFile.getAbsolutePath());
            return outFile.getAbsolutePath();
        } catch (Exception e) {
            Log.e("PrestoTag.CL", "could not copy " + uri + " to a local file", e);
            if (outFile != null)
                outFile.delete();
            return null;
        } finally {
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (IOException e) {
                Log.d("PrestoTag.CL", "could not close streams for " + uri);
            }
        }
    }

    // ".ext" from the provider's display name, else from the mime type; ".jpg" if neither says
    private static String getExtensionForUri(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                String name = (index >= 0) ? cursor.getString(index) : null;
                if (name != null && name.lastIndexOf(".") >= 0) {
                    String ext = name.substring(name.lastIndexOf(".") + 1);
                    // One to eight letters or digits. "photo.tar.gz" gives ".gz"; "name." or "a.b
                    // c" fall through to the mime type.
                    if (ext.matches("[A-Za-z0-9]{1,8}"))
                        return "." + ext;
                }
            }
        } catch (Exception e) {
            Log.d("PrestoTag.CL", "no display name for " + uri);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        try {
            String mimeType = context.getContentResolver().getType(uri);
            // For example, "image/png" gives "png".
            String ext = (mimeType == null) ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            if (ext != null && ext.length() > 0)
                return "." + ext;
        } catch (Exception e) {
            Log.d("PrestoTag.CL", "no mime type for " + uri);
        }

        return ".jpg";
    }
}
