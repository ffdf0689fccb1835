package com.bravivik.presto.stubserver;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

/**
 * The server's settings, read from settings.properties in the data folder. Tests may change them
 * at run time through the setters of WebServer.
 */
final class Settings {

    volatile String minAppVersion;
    volatile boolean cancelGeofencing;
    volatile String sessionCookie;
    final Set<String> knownSessions = Collections.synchronizedSet(new LinkedHashSet<>());
    volatile double nearbyKm;
    volatile int idsetsPerAnswer;

    static Settings load(DataStore store) {
        Properties p = store.properties("settings.properties");
        Settings s = new Settings();
        s.minAppVersion = p.getProperty("min_app_version", "0.0.0").trim();
        s.cancelGeofencing = isTrue(p.getProperty("cancel_geofencing", "0"));
        s.sessionCookie = p.getProperty("session_cookie", "PRESTOSESSID").trim();
        for (String session : p.getProperty("known_sessions", "").split(",")) {
            if (!session.trim().isEmpty()) {
                s.knownSessions.add(session.trim());
            }
        }
        s.nearbyKm = Double.parseDouble(p.getProperty("nearby_km", "10").trim());
        s.idsetsPerAnswer = Math.max(1, Integer.parseInt(p.getProperty("idsets_per_answer", "2").trim()));
        return s;
    }

    static boolean isTrue(String value) {
        String v = value == null ? "" : value.trim().toLowerCase();
        return v.equals("1") || v.equals("true") || v.equals("yes") || v.equals("on");
    }

    /**
     * Compares dotted versions part by part as numbers ("0.9.0" is below "0.10.0"); a missing
     * part counts as 0 and only the leading digits of a part count ("0.86.0-debug" is 0.86.0).
     */
    static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        int n = Math.max(pa.length, pb.length);
        for (int i = 0; i < n; i++) {
            long va = i < pa.length ? leadingNumber(pa[i]) : 0;
            long vb = i < pb.length ? leadingNumber(pb[i]) : 0;
            if (va != vb) {
                return va < vb ? -1 : 1;
            }
        }
        return 0;
    }

    private static long leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }
}
