package com.bravivik.presto.stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Read access to the server's data folder. Every call reads the files again, so an edit to a
 * data file shows in the next answer.
 *
 * Layout (all below the data folder):
 * <pre>
 *   settings.properties        server settings (see Settings)
 *   golinks.properties         go link code = destination (path or absolute URL)
 *   companies/ID.json          {"company_id", "name"}
 *   surveys/ID.json            {"survey_id", "name", "company_id", "locale", "custom_css", "child_survey_ids", ...}
 *   targets/ID.json            {"target_id", "name", "latitude", "longitude", "media_file_id", "liveshop", ...}
 *   target_groups/ID.json      {"target_group_id", "name", "target_ids"}
 *   idsets/ID.json             {"idset_id", "survey_id", "target_id", "target_group_id", "run_id"}
 *   evaluations/ID.json        {"evaluation_id", "idset_id", "parent_evaluation_id", "status", "updated", ...}
 *   templates/LOCALE.html      evaluation template per locale
 *   media/ID[.ext]             target media files, served by the media host
 *   www/...                    static files of the web host (images/pixel.png, site/AppScaffold.html, ...)
 * </pre>
 */
public final class DataStore {

    /** Ids and file names the store accepts; keeps lookups inside their folder. */
    static final Pattern SAFE_ID = Pattern.compile("[A-Za-z0-9_][A-Za-z0-9_.\\-]*");

    private final Path root;

    public DataStore(Path root) {
        this.root = root.toAbsolutePath().normalize();
    }

    public Path root() {
        return root;
    }

    public Path www() {
        return root.resolve("www");
    }

    public Path media() {
        return root.resolve("media");
    }

    public Path templates() {
        return root.resolve("templates");
    }

    /**
     * Dots are allowed, but ".." never is, even inside an id like "a..b".
     */
    public static boolean isSafeId(String id) {
        return id != null && SAFE_ID.matcher(id).matches() && !id.contains("..");
    }

    /** The record kind/ID.json, or null when there is none. */
    public Map<String, Object> record(String kind, String id) {
        if (!isSafeId(id)) {
            return null;
        }
        Path file = root.resolve(kind).resolve(id + ".json");
        if (!Files.isRegularFile(file)) {
            return null;
        }
        return readJson(file);
    }

    /** All records of a kind, ordered by id (numerically where the ids are numbers). */
    public List<Map<String, Object>> all(String kind) {
        List<Path> files = new ArrayList<>();
        Path dir = root.resolve(kind);
        if (Files.isDirectory(dir)) {
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.json")) {
                for (Path p : ds) {
                    files.add(p);
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot list " + dir, e);
            }
        }
        files.sort(Comparator.comparing((Path p) -> baseName(p), DataStore::compareIds));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Path p : files) {
            out.add(readJson(p));
        }
        return out;
    }

    static String baseName(Path p) {
        String n = p.getFileName().toString();
        int dot = n.lastIndexOf('.');
        return dot > 0 ? n.substring(0, dot) : n;
    }

    /**
     * Numeric ids sort first and by value, so "2" < "10" < "a". There are at most 18 digits, so
     * parseLong cannot overflow.
     */
    static int compareIds(String a, String b) {
        boolean na = a.matches("[0-9]{1,18}");
        boolean nb = b.matches("[0-9]{1,18}");
        if (na && nb) {
            return Long.compare(Long.parseLong(a), Long.parseLong(b));
        }
        if (na != nb) {
            return na ? -1 : 1;
        }
        return a.compareTo(b);
    }

    private static Map<String, Object> readJson(Path file) {
        try {
            return Json.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        } catch (IOException | IllegalArgumentException e) {
            throw new IllegalStateException("cannot read data file " + file + ": " + e.getMessage(), e);
        }
    }

    public Properties properties(String name) {
        Properties props = new Properties();
        Path file = root.resolve(name);
        if (Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + file, e);
            }
        }
        return props;
    }

    /**
     * The file below base that a URL path names, or null when there is none or the path leaves
     * base. A path without a file extension also finds NAME.html.
     */
    public static Path fileUnder(Path base, String urlPath) {
        Path baseAbs = base.toAbsolutePath().normalize();
        String rel = urlPath;
        while (rel.startsWith("/")) {
            rel = rel.substring(1);
        }
        if (rel.isEmpty()) {
            return null;
        }
        for (String segment : rel.split("/")) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                return null;
            }
        }
        Path file = baseAbs.resolve(rel).normalize();
        if (!file.startsWith(baseAbs)) {
            return null;
        }
        if (Files.isRegularFile(file)) {
            return file;
        }
        String last = file.getFileName().toString();
        // "about" finds about.html only when no plain "about" file exists.
        if (!last.contains(".")) {
            Path html = file.resolveSibling(last + ".html");
            if (Files.isRegularFile(html)) {
                return html;
            }
        }
        return null;
    }
}
