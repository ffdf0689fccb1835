package com.bravivik.presto.stubserver;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.bravivik.presto.stubserver.Http.Reply;
import com.bravivik.presto.stubserver.Http.Request;

/** Answers the requests for the web host; every answer is computed from the data folder. */
final class WebSite {

    private static final Pattern USER_AGENT_VERSION = Pattern.compile("PrestoApp\\.Android-([0-9][^\\s()]*)");

    private final DataStore store;
    private final WebServer.State state;

    WebSite(DataStore store, WebServer.State state) {
        this.store = store;
        this.state = state;
    }

    Reply handle(Request req) throws IOException {
        String path = req.path;
        if (path.equals("/version_check.php")) {
            return versionCheck(req);
        }
        if (path.equals("/api/login/1")) {
            return onlyGet(req) ? login(req) : Http.methodNotAllowed("GET, HEAD");
        }
        if (path.equals("/api/device")) {
            return req.method.equals("POST") ? device(req) : Http.methodNotAllowed("POST");
        }
        if (path.startsWith("/api/idset/")) {
            return onlyGet(req) ? idset(req) : Http.methodNotAllowed("GET, HEAD");
        }
        if (path.equals("/api/idsets") || path.startsWith("/api/idsets/")) {
            return onlyGet(req) ? idsets(req) : Http.methodNotAllowed("GET, HEAD");
        }
        if (path.equals("/api/map_targets")) {
            return onlyGet(req) ? mapTargets(req) : Http.methodNotAllowed("GET, HEAD");
        }
        if (path.equals("/evaltpl.php")) {
            return onlyGet(req) ? template(req) : Http.methodNotAllowed("GET, HEAD");
        }
        if (path.equals("/gosurvey.php")) {
            return onlyGet(req) ? goSurvey(req) : Http.methodNotAllowed("GET, HEAD");
        }
        if (!onlyGet(req)) {
            return Http.methodNotAllowed("GET, HEAD");
        }
        return staticFile(req);
    }

    private static boolean onlyGet(Request req) {
        return req.method.equals("GET") || req.method.equals("HEAD");
    }

    // ------------------------------------------------------------------ static files

    /**
     * Files below www/. A page path such as /site/TakeEval/evaluation_id/7 that names no file is
     * answered with the nearest page above it that exists (www/site/TakeEval.html).
     */
    private Reply staticFile(Request req) throws IOException {
        Path file = DataStore.fileUnder(store.www(), req.path);
        if (file == null && req.path.startsWith("/site/")) {
            String[] parts = req.path.split("/");
            if (parts.length > 3) {
                file = DataStore.fileUnder(store.www(), "/site/" + parts[2]);
            }
        }
        if (file == null) {
            return Http.notFound(req.path);
        }
        return Http.file(req, file, true);
    }

    // ------------------------------------------------------------------ version / login / device

    private Reply versionCheck(Request req) {
        if (!onlyGet(req)) {
            return Http.methodNotAllowed("GET, HEAD");
        }
        String ua = req.header("User-Agent");
        Matcher m = USER_AGENT_VERSION.matcher(ua == null ? "" : ua);
        if (!m.find()) {
            return Http.badRequest("no app version in User-Agent");
        }
        String version = m.group(1);
        String minimum = state.settings().minAppVersion;
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("version", version);
        body.put("min_version", minimum);
        if (Settings.compareVersions(version, minimum) < 0) {
            body.put("status", "upgrade required");
            return Http.json(426, body).header("Upgrade", "PrestoApp.Android-" + minimum);
        }
        body.put("status", "ok");
        return Http.json(200, body);
    }

    /** The known session the request's cookie carries, or null. */
    private String session(Request req) {
        Settings s = state.settings();
        String value = req.cookie(s.sessionCookie);
        if (value != null && s.knownSessions.contains(value)) {
            return value;
        }
        return null;
    }

    private Reply login(Request req) {
        Map<String, Object> login = new LinkedHashMap<>();
        login.put("status", session(req) != null ? "1" : "0");
        return Http.json(200, Collections.singletonMap("login", login));
    }

    @SuppressWarnings("unchecked")
    private Reply device(Request req) {
        Map<String, Object> device;
        try {
            Object parsed = Json.parseObject(req.body).get("device");
            if (!(parsed instanceof Map)) {
                return Http.badRequest("no device object");
            }
            device = (Map<String, Object>) parsed;
        } catch (IllegalArgumentException e) {
            return Http.badRequest("bad JSON: " + e.getMessage());
        }
        String deviceId = Json.str(device.get("device_id"));
        if (deviceId.isEmpty()) {
            return Http.badRequest("device_id missing");
        }
        Map<String, String> record = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : device.entrySet()) {
            record.put(e.getKey(), Json.str(e.getValue()));
        }
        String session = session(req);
        record.put("session", session == null ? "" : session);
        record.put("make_new", "1".equals(req.param("makeNew")) ? "1" : "0");
        boolean created = state.storeDevice(record, "1".equals(req.param("makeNew")));
        return Http.json(created ? 201 : 200, Collections.singletonMap("device", record));
    }

    // ------------------------------------------------------------------ idsets

    /** /api/idset/PATH/flatten/1 */
    private Reply idset(Request req) {
        String rest = req.path.substring("/api/idset/".length());
        List<String> segs = segments(rest);
        boolean flatten = true;
        if (segs.size() >= 2 && segs.get(segs.size() - 2).equals("flatten")) {
            flatten = !segs.get(segs.size() - 1).equals("0");
            segs = segs.subList(0, segs.size() - 2);
        }
        Map<String, Object> idset = findIdset(segs, flatten);
        if (idset == null) {
            return Http.notFound("idset " + String.join("/", segs));
        }
        return Http.json(200, Collections.singletonMap("idset", idset));
    }

    private static List<String> segments(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) {
                out.add(s);
            }
        }
        return out;
    }

    /** The assembled idset that an id path finds, or null. */
    private Map<String, Object> findIdset(List<String> segs, boolean flatten) {
        if (segs.size() == 2 && segs.get(0).equals("evaluation_id")) {
            return idsetForEvaluation(segs.get(1), flatten);
        }
        if (segs.size() >= 2 && segs.get(0).equals("survey_id")) {
            Map<String, String> key = new LinkedHashMap<>();
            for (int i = 0; i + 1 < segs.size(); i += 2) {
                String field = segs.get(i);
                if (!Arrays.asList("survey_id", "target_id", "target_group_id", "run_id").contains(field)
                        || key.containsKey(field)) {
                    return null;
                }
                key.put(field, segs.get(i + 1));
            }
            if (segs.size() % 2 != 0) {
                return null;
            }
            Map<String, Object> idset = matchIdset(key.get("survey_id"), key.get("target_id"),
                    key.get("target_group_id"), key.get("run_id"));
            return idset == null ? null : assemble(idset, null, flatten);
        }
        if (segs.size() == 1) {
            Map<String, Object> idset = store.record("idsets", segs.get(0));
            return idset == null ? null : assemble(idset, null, flatten);
        }
        return null;
    }

    private Map<String, Object> idsetForEvaluation(String evaluationId, boolean flatten) {
        Map<String, Object> evaluation = store.record("evaluations", evaluationId);
        if (evaluation == null) {
            return null;
        }
        Map<String, Object> idset = store.record("idsets", Json.str(evaluation.get("idset_id")));
        if (idset == null) {
            return null;
        }
        return assemble(idset, evaluation, flatten);
    }

    /** The idset with exactly these ids (a null or empty id must be empty in the idset too). */
    private Map<String, Object> matchIdset(String surveyId, String targetId, String groupId, String runId) {
        for (Map<String, Object> idset : store.all("idsets")) {
            if (same(idset, "survey_id", surveyId) && same(idset, "target_id", targetId)
                    && same(idset, "target_group_id", groupId) && same(idset, "run_id", runId)) {
                return idset;
            }
        }
        return null;
    }

    private static boolean same(Map<String, Object> record, String field, String wanted) {
        return Json.str(record.get(field)).equals(wanted == null ? "" : wanted);
    }

    /**
     * Builds the idset answer: ids, names, the locale (under the key ""), survey_json,
     * targets_json, new_eval_json, the existing evaluation when given, and with flatten the
     * child idsets of the survey's child surveys.
     */
    private Map<String, Object> assemble(Map<String, Object> idset, Map<String, Object> evaluation, boolean flatten) {
        String idsetId = Json.str(idset.get("idset_id"));
        String surveyId = Json.str(idset.get("survey_id"));
        String targetId = Json.str(idset.get("target_id"));
        String groupId = Json.str(idset.get("target_group_id"));
        String runId = Json.str(idset.get("run_id"));

        Map<String, Object> survey = store.record("surveys", surveyId);
        if (survey == null) {
            throw new IllegalStateException("idset " + idsetId + " names unknown survey " + surveyId);
        }
        Map<String, Object> company = store.record("companies", Json.str(survey.get("company_id")));

        List<Map<String, Object>> targets = new ArrayList<>();
        String targetName = "";
        if (!targetId.isEmpty()) {
            Map<String, Object> target = store.record("targets", targetId);
            if (target == null) {
                throw new IllegalStateException("idset " + idsetId + " names unknown target " + targetId);
            }
            targets.add(publicTarget(target));
            targetName = Json.str(target.get("name"));
        } else if (!groupId.isEmpty()) {
            Map<String, Object> group = store.record("target_groups", groupId);
            if (group == null) {
                throw new IllegalStateException("idset " + idsetId + " names unknown target group " + groupId);
            }
            targetName = Json.str(group.get("name"));
            for (Object id : list(group.get("target_ids"))) {
                Map<String, Object> target = store.record("targets", Json.str(id));
                if (target != null) {
                    targets.add(publicTarget(target));
                }
            }
        }

        boolean isChildSurvey = Settings.isTrue(Json.str(survey.get("is_child")));

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("idset_id", idsetId);
        out.put("survey_id", surveyId);
        out.put("target_id", targetId);
        out.put("target_group_id", groupId);
        out.put("run_id", runId);
        out.put("company_id", company == null ? "" : Json.str(company.get("company_id")));
        out.put("company_name", company == null ? "" : Json.str(company.get("name")));
        out.put("survey_name", Json.str(survey.get("name")));
        out.put("target_name", targetName);
        if (survey.containsKey("pin_header_field")) {
            out.put("pin_header_field", Json.str(survey.get("pin_header_field")));
        }
        // the client reads the locale under the empty key
        out.put("", Json.str(survey.get("locale")));
        out.put("survey_json", Json.write(publicSurvey(survey)));
        out.put("targets_json", Json.write(targets));
        out.put("new_eval_json", Json.write(newEvaluation(idset, isChildSurvey)));
        if (evaluation != null) {
            out.put("existing_evaluation_id", Json.str(evaluation.get("evaluation_id")));
            out.put("eval_json", Json.write(evaluation));
        }

        List<Object> childIds = list(survey.get("child_survey_ids"));
        if (flatten && !childIds.isEmpty()) {
            List<Object> children = new ArrayList<>();
            List<Object> childSurveys = new ArrayList<>();
            for (Object childSurveyIdValue : childIds) {
                String childSurveyId = Json.str(childSurveyIdValue);
                Map<String, Object> childIdset = matchIdset(childSurveyId, targetId, groupId, runId);
                if (childIdset == null && !runId.isEmpty()) {
                    childIdset = matchIdset(childSurveyId, targetId, groupId, "");
                }
                if (childIdset == null) {
                    continue;
                }
                Map<String, Object> childEvaluation = evaluation == null ? null
                        : childEvaluation(Json.str(evaluation.get("evaluation_id")), Json.str(childIdset.get("idset_id")));
                Map<String, Object> child = assemble(childIdset, childEvaluation, false);
                // the survey data of a child comes from child_idset_surveys
                String childSurveyJson = (String) child.remove("survey_json");
                String childNewEval = (String) child.remove("new_eval_json");
                child.put("child_idset_id", childEvaluation != null
                        ? "/evaluation_id/" + Json.str(childEvaluation.get("evaluation_id"))
                        : idPath(childIdset));
                children.add(child);

                boolean listed = false;
                for (Object s : childSurveys) {
                    listed |= childSurveyId.equals(((Map<?, ?>) s).get("child_idset_survey_id"));
                }
                if (!listed) {
                    Map<String, Object> childSurvey = new LinkedHashMap<>();
                    childSurvey.put("child_idset_survey_id", childSurveyId);
                    childSurvey.put("survey_json", childSurveyJson);
                    childSurvey.put("new_eval_json", childNewEval);
                    childSurveys.add(childSurvey);
                }
            }
            if (!children.isEmpty()) {
                out.put("child_idsets", children);
                out.put("child_idset_surveys", childSurveys);
            }
        }
        return out;
    }

    /** The id path the client uses for an idset: /survey_id/S[/target_id/T|/target_group_id/G][/run_id/R] */
    private static String idPath(Map<String, Object> idset) {
        StringBuilder sb = new StringBuilder("/survey_id/").append(Json.str(idset.get("survey_id")));
        if (!Json.str(idset.get("target_id")).isEmpty()) {
            sb.append("/target_id/").append(Json.str(idset.get("target_id")));
        } else if (!Json.str(idset.get("target_group_id")).isEmpty()) {
            sb.append("/target_group_id/").append(Json.str(idset.get("target_group_id")));
        }
        if (!Json.str(idset.get("run_id")).isEmpty()) {
            sb.append("/run_id/").append(Json.str(idset.get("run_id")));
        }
        return sb.toString();
    }

    private Map<String, Object> childEvaluation(String parentEvaluationId, String childIdsetId) {
        for (Map<String, Object> e : store.all("evaluations")) {
            if (same(e, "parent_evaluation_id", parentEvaluationId) && same(e, "idset_id", childIdsetId)) {
                return e;
            }
        }
        return null;
    }

    private static Map<String, Object> newEvaluation(Map<String, Object> idset, boolean isChild) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("evaluation_id", "");
        e.put("idset_id", Json.str(idset.get("idset_id")));
        e.put("survey_id", Json.str(idset.get("survey_id")));
        e.put("target_id", Json.str(idset.get("target_id")));
        e.put("run_id", Json.str(idset.get("run_id")));
        e.put("status", "new");
        e.put("is_child", isChild ? "1" : "0");
        e.put("expires", "");
        e.put("updated", "");
        e.put("route_order", "");
        e.put("answers", new LinkedHashMap<String, Object>());
        return e;
    }

    private static Map<String, Object> publicSurvey(Map<String, Object> survey) {
        Map<String, Object> s = new LinkedHashMap<>(survey);
        s.remove("child_survey_ids");
        if (!s.containsKey("custom_css")) {
            s.put("custom_css", "");
        }
        return s;
    }

    private static Map<String, Object> publicTarget(Map<String, Object> target) {
        Map<String, Object> t = new LinkedHashMap<>();
        for (String field : new String[] {"target_id", "name", "address", "latitude", "longitude", "media_file_id"}) {
            t.put(field, Json.str(target.get(field)));
        }
        return t;
    }

    private static List<Object> list(Object value) {
        if (value instanceof List) {
            @SuppressWarnings("unchecked")
            List<Object> l = (List<Object>) value;
            return l;
        }
        return Collections.emptyList();
    }

    /**
     * /api/idsets/flatten/1/time_limit/3?filterby=evaluation_id,in,ID,ID,...
     * The first idsets_per_answer requested ids are answered; the rest are named in
     * "remaining" with the same filter form. Unknown ids are left out.
     */
    private Reply idsets(Request req) {
        List<String> segs = segments(req.path.substring("/api/idsets".length()));
        boolean flatten = true;
        for (int i = 0; i + 1 < segs.size(); i += 2) {
            if (segs.get(i).equals("flatten")) {
                flatten = !segs.get(i + 1).equals("0");
            }
        }
        String filter = req.param("filterby");
        if (filter == null) {
            return Http.badRequest("filterby missing");
        }
        String[] parts = filter.split(",");
        if (parts.length < 3 || !parts[0].equals("evaluation_id") || !(parts[1].equals("in") || parts[1].equals("eq"))) {
            return Http.badRequest("filterby must be evaluation_id,in,<ids>");
        }
        List<String> ids = new ArrayList<>();
        for (int i = 2; i < parts.length; i++) {
            String id = parts[i].trim();
            if (!id.isEmpty() && !ids.contains(id)) {
                ids.add(id);
            }
        }
        int per = state.settings().idsetsPerAnswer;
        List<String> now = ids.subList(0, Math.min(per, ids.size()));
        List<String> later = ids.subList(now.size(), ids.size());

        List<Object> found = new ArrayList<>();
        for (String id : now) {
            Map<String, Object> idset = DataStore.isSafeId(id) ? idsetForEvaluation(id, flatten) : null;
            if (idset != null) {
                found.add(idset);
            }
        }
        Map<String, Object> idsets = new LinkedHashMap<>();
        idsets.put("idset", found);
        if (!later.isEmpty()) {
            idsets.put("remaining", "evaluation_id,in," + String.join(",", later));
        }
        return Http.json(200, Collections.singletonMap("idsets", idsets));
    }

    // ------------------------------------------------------------------ templates

    private Reply template(Request req) throws IOException {
        String locale = req.param("locale");
        if (locale == null || !DataStore.isSafeId(locale)) {
            return Http.notFound("template for locale " + locale);
        }
        Path file = DataStore.fileUnder(store.templates(), locale + ".html");
        if (file == null) {
            return Http.notFound("template for locale " + locale);
        }
        return Http.file(req, file, false);
    }

    // ------------------------------------------------------------------ map targets

    /**
     * /api/map_targets?filterby=liveshop_only,eq,1;point_id,eq,LAT,LNG,...
     * Targets within nearby_km of the point, nearest first; only live shops with liveshop_only.
     */
    private Reply mapTargets(Request req) {
        String filter = req.param("filterby");
        boolean liveshopOnly = false;
        double[] point = null;
        if (filter != null) {
            for (String clause : filter.split(";")) {
                String[] p = clause.split(",");
                if (p.length < 3) {
                    continue;
                }
                if (p[0].equals("liveshop_only") && p[1].equals("eq")) {
                    liveshopOnly = Settings.isTrue(p[2]);
                } else if (p[0].equals("point_id") && p[1].equals("eq")) {
                    if (p.length < 4) {
                        return Http.badRequest("point_id needs lat,lng");
                    }
                    try {
                        point = new double[] {Double.parseDouble(p[2]), Double.parseDouble(p[3])};
                    } catch (NumberFormatException e) {
                        return Http.badRequest("bad point " + p[2] + "," + p[3]);
                    }
                }
            }
        }
        Settings settings = state.settings();
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> target : store.all("targets")) {
            String lat = Json.str(target.get("latitude"));
            String lng = Json.str(target.get("longitude"));
            if (lat.isEmpty() || lng.isEmpty()) {
                continue;
            }
            if (liveshopOnly && !Settings.isTrue(Json.str(target.get("liveshop")))) {
                continue;
            }
            Map<String, Object> t = new LinkedHashMap<>();
            t.put("target_id", Json.str(target.get("target_id")));
            t.put("name", Json.str(target.get("name")));
            t.put("address", Json.str(target.get("address")));
            t.put("latitude", lat);
            t.put("longitude", lng);
            t.put("liveshop", Settings.isTrue(Json.str(target.get("liveshop"))) ? "1" : "0");
            if (target.containsKey("notification_radius")) {
                t.put("notification_radius", Json.str(target.get("notification_radius")));
            }
            if (point != null) {
                double km = distanceKm(point[0], point[1], Double.parseDouble(lat), Double.parseDouble(lng));
                if (km > settings.nearbyKm) {
                    continue;
                }
                t.put("distance_km", String.format(java.util.Locale.ROOT, "%.3f", km));
            }
            hits.add(t);
        }
        if (point != null) {
            hits.sort((a, b) -> Double.compare(Double.parseDouble((String) a.get("distance_km")),
                    Double.parseDouble((String) b.get("distance_km"))));
        }
        Map<String, Object> mapTargets = new LinkedHashMap<>();
        mapTargets.put("map_target", hits);
        if (settings.cancelGeofencing) {
            mapTargets.put("cancel_geofencing", "1");
        }
        return Http.json(200, Collections.singletonMap("map_targets", mapTargets));
    }

    /** Great-circle distance in km (haversine). */
    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    // ------------------------------------------------------------------ go links

    /**
     * /gosurvey.php?go=CODE redirects to golinks.properties' destination for CODE;
     * /gosurvey.php?evaluation_id=E to that evaluation's TakeEval page;
     * /gosurvey.php?survey_id=S[&target_id=T|&target_group_id=G][&run_id=R] to the TakeEval page
     * of the matching idset. 404 when the link leads nowhere.
     */
    private Reply goSurvey(Request req) {
        String base = "https://" + req.hostHeader;
        String code = req.param("go");
        if (code != null) {
            Properties links = store.properties("golinks.properties");
            String dest = links.getProperty(code);
            if (dest == null || dest.trim().isEmpty()) {
                return Http.notFound("go link " + code);
            }
            dest = dest.trim();
            return Http.redirect(dest.startsWith("/") ? base + dest : dest);
        }
        String evaluationId = req.param("evaluation_id");
        if (evaluationId != null) {
            if (store.record("evaluations", evaluationId) == null) {
                return Http.notFound("evaluation " + evaluationId);
            }
            return Http.redirect(base + "/site/TakeEval/" + evaluationId);
        }
        String surveyId = req.param("survey_id");
        if (surveyId != null) {
            String runId = req.param("run_id");
            Map<String, Object> idset = matchIdset(surveyId, req.param("target_id"), req.param("target_group_id"), runId);
            if (idset == null) {
                return Http.notFound("idset for go link " + req.rawQuery);
            }
            // run ids travel as a query parameter on TakeEval links
            Map<String, Object> withoutRun = new LinkedHashMap<>(idset);
            withoutRun.remove("run_id");
            String dest = base + "/site/TakeEval" + idPath(withoutRun);
            if (runId != null && !runId.isEmpty()) {
                dest += "?run_id=" + runId;
            }
            return Http.redirect(dest);
        }
        return Http.notFound("go link without go, evaluation_id or survey_id");
    }
}
