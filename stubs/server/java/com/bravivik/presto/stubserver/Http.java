/*
 * Holds the request and reply values and the helpers that the stub server's handlers share. A
 * Request is built once from the method, Host header, URI, headers and body, and handlers answer
 * with a Reply made by json, text, notFound, badRequest, methodNotAllowed, redirect or file. With
 * conditional set, file answers 304 when If-Modified-Since is at or after the file's time. A query
 * parameter that cannot be URL-decoded is kept as sent.
 */
package com.bravivik.presto.stubserver;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** Request and reply values plus the small HTTP helpers the handlers share. */
final class Http {

    private Http() {
    }

    /** One received request, already read. */
    static final class Request {
        final String method;
        /** Host header without the port, lower case. */
        final String host;
        /** Host header as sent (may carry a port); used to build absolute URLs back to it. */
        final String hostHeader;
        /** Decoded, normalized path ("/css/../images/a.png" becomes "/images/a.png"). */
        final String path;
        /** Raw query string or "" */
        final String rawQuery;
        final Map<String, String> params;
        final Map<String, List<String>> headers;
        final String body;

        Request(String method, String hostHeader, URI uri, Map<String, List<String>> headers, String body) {
            this.method = method.toUpperCase(Locale.ROOT);
            this.hostHeader = hostHeader == null ? "" : hostHeader.trim();
            this.host = stripPort(this.hostHeader).toLowerCase(Locale.ROOT);
            String p = uri.normalize().getPath();
            if (p == null || p.isEmpty()) {
                p = "/";
            }
            // a path that climbs above the root keeps its leading "..", which no file matches
            this.path = p;
            this.rawQuery = uri.getRawQuery() == null ? "" : uri.getRawQuery();
            this.params = parseQuery(this.rawQuery);
            this.headers = headers;
            this.body = body;
        }

        String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }

        /** The value of the named cookie from the Cookie header(s), or null. */
        String cookie(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() == null || !e.getKey().equalsIgnoreCase("Cookie")) {
                    continue;
                }
                for (String line : e.getValue()) {
                    for (String pair : line.split(";")) {
                        int eq = pair.indexOf('=');
                        if (eq > 0 && pair.substring(0, eq).trim().equals(name)) {
                            String v = pair.substring(eq + 1).trim();
                            if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
                                v = v.substring(1, v.length() - 1);
                            }
                            return v;
                        }
                    }
                }
            }
            return null;
        }

        String param(String name) {
            return params.get(name);
        }

        @Override
        public String toString() {
            return method + " " + hostHeader + path + (rawQuery.isEmpty() ? "" : "?" + rawQuery);
        }
    }

    /** A reply to send. */
    static final class Reply {
        final int status;
        final Map<String, String> headers = new LinkedHashMap<>();
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.body = body == null ? new byte[0] : body;
            if (contentType != null) {
                headers.put("Content-Type", contentType);
            }
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    static Reply json(int status, Object value) {
        return new Reply(status, "application/json; charset=utf-8",
                Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    static Reply text(int status, String text) {
        return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static Reply notFound(String what) {
        return json(404, Map.of("error", "not found: " + what));
    }

    static Reply badRequest(String why) {
        return json(400, Map.of("error", why));
    }

    static Reply methodNotAllowed(String allowed) {
        return json(405, Map.of("error", "method not allowed")).header("Allow", allowed);
    }

    static Reply redirect(String location) {
        return new Reply(302, "text/html; charset=utf-8",
                ("<a href=\"" + location.replace("\"", "&quot;") + "\">moved</a>").getBytes(StandardCharsets.UTF_8))
                .header("Location", location);
    }

    /**
     * A file as the reply, with Last-Modified; with conditional set, a 304 when the request's
     * If-Modified-Since is not older than the file.
     */
    static Reply file(Request req, Path file, boolean conditional) throws IOException {
        // An HTTP date carries only whole seconds, so the millis are cut to match the date a
        // client sends back: 12:00:00.750 is sent and compared as 12:00:00, and that echoed date
        // then gives a 304.
        long modified = Files.getLastModifiedTime(file).toMillis() / 1000 * 1000;
        String lastModified = formatHttpDate(modified);
        if (conditional) {
            Long since = parseHttpDate(req.header("If-Modified-Since"));
            if (since != null && modified <= since) {
                return new Reply(304, null, null).header("Last-Modified", lastModified);
            }
        }
        return new Reply(200, contentType(file), Files.readAllBytes(file)).header("Last-Modified", lastModified);
    }

    static String contentType(Path file) {
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "";
        switch (ext) {
            case "html":
            case "htm":
                return "text/html; charset=utf-8";
            case "css":
                return "text/css; charset=utf-8";
            case "js":
                return "application/javascript; charset=utf-8";
            case "json":
                return "application/json; charset=utf-8";
            case "png":
                return "image/png";
            case "gif":
                return "image/gif";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "svg":
                return "image/svg+xml";
            case "txt":
                return "text/plain; charset=utf-8";
            case "mp4":
                return "video/mp4";
            case "pdf":
                return "application/pdf";
            default:
                return "application/octet-stream";
        }
    }

    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

    static String formatHttpDate(long millis) {
        return HTTP_DATE.format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.UTC));
    }

    private static final String[] LEGACY_DATE_FORMATS = {
        "EEE, dd MMM yyyy HH:mm:ss zzz",
        "EEEE, dd-MMM-yy HH:mm:ss zzz",
        "EEE MMM d HH:mm:ss yyyy",
        "EEE, dd MMM yyyy HH:mm:ss Z",
    };

    /** Millis of an HTTP date (RFC 1123, RFC 850 or asctime form), or null if unreadable. */
    static Long parseHttpDate(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        String v = value.trim();
        try {
            return ZonedDateTime.parse(v, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
        } catch (RuntimeException ignored) {
            // try the older forms
        }
        for (String pattern : LEGACY_DATE_FORMATS) {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
            f.setLenient(false);
            try {
                return f.parse(v).getTime();
            } catch (ParseException ignored) {
                // next form
            }
        }
        return null;
    }

    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> out = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return out;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq >= 0 ? pair.substring(0, eq) : pair;
            String v = eq >= 0 ? pair.substring(eq + 1) : "";
            // putIfAbsent keeps the first value of a repeated name, so "a=1&a=2" gives a=1.
            out.putIfAbsent(decode(k), decode(v));
        }
        return out;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    static String stripPort(String hostHeader) {
        if (hostHeader.startsWith("[")) {
            // A bracketed IPv6 host keeps its brackets, so "[::1]:8080" gives "[::1]".
            int end = hostHeader.indexOf(']');
            return end > 0 ? hostHeader.substring(0, end + 1) : hostHeader;
        }
        int colon = hostHeader.indexOf(':');
        return colon >= 0 ? hostHeader.substring(0, colon) : hostHeader;
    }
}
