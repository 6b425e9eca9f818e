/*
 * STAND-IN: part of the plain stand-in for the work-item server (not the real server program).
 * Notifications, search, quick links (work center folders), the offline modification check,
 * system analytics and runtime statistics, from the stored data.
 */
package standin.server;

import static standin.server.Http.arr;
import static standin.server.Http.errors;
import static standin.server.Http.json;
import static standin.server.Http.list;
import static standin.server.Http.obj;
import static standin.server.Http.put;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers notification, search, quick-link, offline-check, system-analytics, runtime-statistics
 * and contact-card requests from the Store handed to the constructor, building each reply as JSON
 * through the Http helpers. Marking or removing notifications and creating or deleting links
 * change the store itself, so later calls see them, while the other handlers only read it. Lists
 * are filtered and cut into pages in memory on each call, and both analytics areas answer with an
 * error unless the request's user has remoteAdmin set.
 */
final class MiscApi {

    private final Store store;

    MiscApi(Store store) {
        this.store = store;
    }

    // ------------------------------------------------------------------------------ notifications

    private List<JSONObject> notificationsOf(JSONObject user) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject n : store.notifications.values()) if (n.optInt("user") == user.optInt("id")) out.add(n);
        out.sort(Comparator.comparingLong((JSONObject n) -> n.optLong("timestamp")).reversed());
        return out;
    }

    /** GET /commonsvc/workcenter/notification/countAllUnread */
    Http.Answer unreadCount(Http.Req r) {
        int count = 0;
        for (JSONObject n : notificationsOf(r.user)) if (n.optBoolean("active")) count++;
        return json(obj("results", count));
    }

    /** GET /commonsvc/workcenter/notification/search?pageNum=&rowsPerPage= */
    Http.Answer notifications(Http.Req r) {
        List<JSONObject> all = notificationsOf(r.user);
        int size = r.i("rowsPerPage", 20);
        int page = r.i("pageNum", 0);
        JSONArray out = new JSONArray();
        for (int i = page * size; i < Math.min(all.size(), (page + 1) * size); i++) {
            JSONObject n = all.get(i);
            JSONObject item = store.items.get(n.optInt("itemId"));
            if (item == null) continue;
            JSONObject project = store.projects.get(item.optInt("projectId"));
            out.put(obj("id", n.optInt("id"), "itemDisplayId", store.displayId(item), "notificationTitle", n.optString("title"),
                    "itemTitle", store.text(item, "TITLE"), "projectName", project == null ? "" : project.optString("name"),
                    "applicationName", project == null ? "" : project.optString("application"),
                    "stateName", store.text(item, "STATE"), "ownerName", store.text(item, "OWNER"),
                    "timestamp", Store.formatDate(n.optLong("timestamp"), ReportsApi.DATE_TIME_FORMAT),
                    "itemId", item.optInt("id"), "tableId", item.optInt("tableId"), "active", n.optBoolean("active")));
        }
        return json(obj("results", obj("notifications", out, "searchStatistics", obj("count", all.size()))));
    }

    /** The ids of the body "[12, 15]". */
    private static List<Integer> ids(Http.Req r) {
        List<Integer> ids = new ArrayList<>();
        JSONArray a = r.jsonArray();
        for (int i = 0; i < a.length(); i++) ids.add(a.optInt(i));
        return ids;
    }

    /** POST /commonsvc/workcenter/notification/markAsReadSelected/ body "[ids]" */
    Http.Answer markRead(Http.Req r) {
        for (int id : ids(r)) {
            JSONObject n = store.notifications.get(id);
            if (n != null && n.optInt("user") == r.user.optInt("id")) put(n, "active", false);
        }
        return json(obj("status", "OK", "results", ""));
    }

    /** POST /commonsvc/workcenter/notification/removeSelected/ body "[ids]" */
    Http.Answer removeNotifications(Http.Req r) {
        for (int id : ids(r)) {
            JSONObject n = store.notifications.get(id);
            if (n != null && n.optInt("user") == r.user.optInt("id")) store.notifications.remove(id);
        }
        return json(obj("status", "OK", "results", ""));
    }

    // ------------------------------------------------------------------------------ search

    /** GET /commonsvc/ssf/sbmsearch/search?searchQuery=&rowsPerPage=&pageNum=&searchInMyProjects=... */
    Http.Answer search(Http.Req r) {
        String q = r.p("searchQuery", "").trim().toLowerCase();
        int size = r.i("rowsPerPage", 20);
        int page = r.i("pageNum", 0);
        int group = r.i("appGroupId", r.i("solutionId", 0));
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject it : store.items.values()) {
            JSONObject project = store.projects.get(it.optInt("projectId"));
            if (group != 0 && (project == null || project.optInt("appGroupId") != group)) continue;
            String hay = (store.displayId(it) + " " + store.text(it, "TITLE") + " " + store.text(it, "DESCRIPTION")).toLowerCase();
            if (q.isEmpty() || hay.contains(q) || String.valueOf(it.optInt("id")).equals(q)) hits.add(it);
        }
        JSONArray out = new JSONArray();
        for (int i = page * size; i < Math.min(hits.size(), (page + 1) * size); i++) {
            JSONObject it = hits.get(i);
            JSONObject project = store.projects.get(it.optInt("projectId"));
            out.put(obj("title", highlight(store.text(it, "TITLE"), q), "issueId", store.displayId(it),
                    "description", obj("value", highlight(store.text(it, "DESCRIPTION"), q)),
                    "relevanceScore", store.text(it, "TITLE").toLowerCase().contains(q) ? 0.9 : 0.5,
                    "project", project == null ? "" : project.optString("name"), "state", store.text(it, "STATE"),
                    "submitter", store.text(it, "SUBMITTER"), "createDate", store.text(it, "SUBMITDATE"),
                    "id", it.optInt("id"), "tableId", it.optInt("tableId"), "projectId", it.optInt("projectId"),
                    "activeInactive", store.isActive(it) ? 0 : 1));
        }
        return json(obj("data", obj("searchResult", out, "pageNum", page, "rowsperpage", size, "totalCount", hits.size())));
    }

    private static String highlight(String text, String q) {
        if (q.isEmpty()) return text;
        int at = text.toLowerCase().indexOf(q);
        if (at < 0) return text;
        return text.substring(0, at) + "{{luceneHighlightStart}}" + text.substring(at, at + q.length())
                + "{{luceneHighlightEnd}}" + text.substring(at + q.length());
    }

    // ------------------------------------------------------------------------------ quick links

    /** GET /commonsvc/workcenter/folder (the folders) or ?folderId= (a folder's links) */
    Http.Answer folder(Http.Req r) {
        if (!r.has("folderId")) {
            JSONObject sub = new JSONObject();
            for (JSONObject f : store.folders.values()) {
                put(sub, String.valueOf(f.optInt("id")), obj("id", f.optInt("id"), "name", f.optString("name"),
                        "type", f.optInt("type"), "sysCode", f.optInt("sysCode")));
            }
            return json(obj("results", obj("views", arr(obj("subFolders", sub)))));
        }
        int folderId = r.i("folderId", 0);
        JSONObject folder = store.folders.get(folderId);
        if (folder == null) return json(errors("foldernotfound", "Folder " + folderId + " not found", ""));
        JSONArray items = new JSONArray();
        for (JSONObject l : store.links.values()) {
            if (l.optInt("folderId") != folderId) continue;
            JSONObject out = Store.copy(l);
            out.remove("folderId");
            items.put(out);
        }
        return json(obj("results", obj("views", arr(obj("id", folderId, "name", folder.optString("name"), "items", items)))));
    }

    /** POST JSONPage&command=createfolderitem[url] body {"folderId","name","recordId","tableId","url"?} */
    Http.Answer createFolderItem(Http.Req r) {
        JSONObject body = r.json();
        int folderId = body.optInt("folderId");
        if (!store.folders.containsKey(folderId)) return json(obj("status", obj("message", "Folder not found")));
        int id = store.newId();
        JSONObject link = obj("id", id, "folderId", folderId, "title", body.optString("name"));
        int tableId = body.optInt("tableId");
        int recordId = body.optInt("recordId");
        String url = body.optString("url", "");
        if (!url.isEmpty()) {
            int reportId = Http.toInt(paramOf(url, "ReportId"), 0);
            JSONObject report = store.reports.get(reportId);
            if (report != null) {
                put(link, "type", "REPORT");
                put(link, "caseId", reportId);
                put(link, "reportType", report.optInt("type"));
            } else {
                put(link, "type", "URL");
                put(link, "url", url);
            }
        } else if (tableId == 11) {
            JSONObject report = store.reports.get(recordId);
            put(link, "type", "REPORT");
            put(link, "caseId", recordId);
            put(link, "reportType", report == null ? 1 : report.optInt("type"));
        } else if (tableId == 209) {
            // a view: a calendar view links its feed (data type 2), another view is a dashboard (type 3)
            JSONObject calendar = store.calendars.get(recordId);
            put(link, "type", "VIEW");
            put(link, "data", calendar != null
                    ? obj("type", 2, "targetId", calendar.optInt("feedId"), "reference", obj("id", recordId))
                    : obj("type", 3, "targetId", recordId, "reference", obj("id", recordId)));
        } else {
            put(link, "type", "TABLE");
            put(link, "caseId", recordId);
            put(link, "tableId", tableId);
        }
        store.links.put(id, link);
        return json(obj("status", obj("message", ""), "id", id));
    }

    private static String paramOf(String url, String name) {
        int q = url.indexOf('?');
        Map<String, String> params = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Http.parseQuery(q < 0 ? url : url.substring(q + 1), params);
        return params.get(name);
    }

    /** POST JSONPage&command=deletefolderitem&id= */
    Http.Answer deleteFolderItem(Http.Req r) {
        JSONObject removed = store.links.remove(r.i("id", 0));
        return json(obj("status", obj("message", removed == null ? "Link not found" : "")));
    }

    // ------------------------------------------------------------------------------ offline

    /** POST JSONPage&Command=checkmodifications body {"items":[{"tableId","recordId","LASTMODIFIEDDATE"}]} */
    Http.Answer checkModifications(Http.Req r) {
        JSONArray modified = new JSONArray();
        JSONArray deleted = new JSONArray();
        JSONArray unmodified = new JSONArray();
        for (JSONObject in : list(r.json().optJSONArray("items"))) {
            JSONObject item = store.item(in.optInt("tableId"), in.optInt("recordId"));
            JSONObject e = obj("tableId", in.optLong("tableId"), "recordId", in.optLong("recordId"));
            if (item == null) {
                deleted.put(e);
            } else {
                put(e, "projectId", item.optInt("projectId"));
                if (item.optLong("lastModified") != in.optLong("LASTMODIFIEDDATE")) modified.put(e);
                else unmodified.put(e);
            }
        }
        return json(obj("items", modified, "deletedItems", deleted, "unmodifiedItems", unmodified));
    }

    // ------------------------------------------------------------------------------ system analytics

    private List<JSONObject> properties(Http.Req r) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : list(store.analytics.optJSONArray("properties"))) if (matches(p, r)) out.add(p);
        return out;
    }

    /** The filters host, component, group, propName of the request. */
    private static boolean matches(JSONObject p, Http.Req r) {
        if (r.has("host") && !p.optString("host").equals(r.p("host"))) return false;
        if (r.has("component") && !p.optString("component").equals(r.p("component"))) return false;
        if (r.has("group") && !p.optString("group").equals(r.p("group"))) return false;
        return !r.has("propName") || p.optString("name").equals(r.p("propName"));
    }

    /** /system-analytics/{resources|properties|history}/{header|getValue|data|chart} */
    Http.Answer systemAnalytics(Http.Req r) {
        String[] parts = r.path.toLowerCase().split("/");
        String area = parts[parts.length - 2];
        String what = parts[parts.length - 1];
        if (!r.user.optBoolean("remoteAdmin")) {
            return json(obj("status", "ERROR", "results", "System analytics needs administrator rights"));
        }
        switch (what) {
            case "header":
                return json(obj("results", header(area.equals("history") ? list(store.analytics.optJSONArray("history")) : properties(r))));
            case "getvalue": {
                List<JSONObject> props = properties(r);
                if (props.isEmpty()) return json(obj("status", "ERROR", "results", "Unknown property"));
                JSONObject p = props.get(0);
                // the value moves a little on every read, like a live reading
                double value = p.optDouble("value") + (Math.random() - 0.5) * 2;
                return json(obj("results", obj("value", String.format(java.util.Locale.US, "%.1f", value), "yText", p.optString("dimension"),
                        "isCurrentValueValid", valid(p, value), "validRange", p.optString("validRange"),
                        "fixedScale", p.optBoolean("fixedScale"), "maxDisplayValue", p.optInt("maxDisplayValue"))));
            }
            case "data":
                return area.equals("history") ? history(r) : propertyData(r);
            default: // chart
                for (JSONObject h : list(store.analytics.optJSONArray("history"))) {
                    if (h.optString("id").equals(r.p("id"))) {
                        return json(obj("results", obj("image", java.util.Base64.getEncoder().encodeToString(Http.png(64, 0xc00000)))));
                    }
                }
                return json(obj("status", "ERROR", "results", "No chart for " + r.p("id")));
        }
    }

    private static boolean valid(JSONObject p, double value) {
        String[] range = p.optString("validRange", "").split("-");
        if (range.length != 2) return true;
        try {
            return value >= Double.parseDouble(range[0]) && value <= Double.parseDouble(range[1]);
        } catch (NumberFormatException e) {
            return true;
        }
    }

    private static JSONObject header(List<JSONObject> rows) {
        Map<String, Map<String, Boolean>> keys = new LinkedHashMap<>();
        String[][] names = {{"hosts", "host"}, {"components", "component"}, {"groups", "group"}, {"propNames", "name"}};
        for (String[] n : names) keys.put(n[0], new LinkedHashMap<>());
        for (JSONObject p : rows) for (String[] n : names) keys.get(n[0]).put(p.optString(n[1]), true);
        JSONObject out = new JSONObject();
        for (Map.Entry<String, Map<String, Boolean>> e : keys.entrySet()) {
            JSONArray values = new JSONArray();
            for (String v : e.getValue().keySet()) values.put(obj("displayValue", v, "value", v));
            put(out, e.getKey(), values);
        }
        return out;
    }

    private Http.Answer propertyData(Http.Req r) {
        List<JSONObject> props = properties(r);
        String sortField = r.p("sortField", "host");
        String key = sortField.equals("name") ? "name" : sortField;
        Comparator<JSONObject> c = Comparator.comparing(p -> p.optString(key));
        props.sort("descend".equals(r.p("sortDirection", "descend")) ? c.reversed() : c);
        JSONArray out = new JSONArray();
        for (JSONObject p : props) {
            out.put(obj("name", p.optString("name"), "currentValue", String.valueOf(p.optDouble("value")),
                    "host", p.optString("host"), "component", p.optString("component"), "group", p.optString("group"),
                    "validRange", p.optString("validRange"), "validationEnabled", p.optBoolean("validationEnabled"),
                    "notificationEnabled", p.optBoolean("notificationEnabled"), "description", p.optString("description"),
                    "dimension", p.optString("dimension")));
        }
        return json(obj("results", out));
    }

    private Http.Answer history(Http.Req r) {
        long start = Http.toLong(r.p("startDate"), Long.MIN_VALUE);
        long end = Http.toLong(r.p("endDate"), Long.MAX_VALUE);
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject h : list(store.analytics.optJSONArray("history"))) {
            long t = h.optLong("startDate");
            if (t >= start && t <= end && matches(h, r)) rows.add(h);
        }
        String sortField = r.p("sortField", "validationDate");
        Comparator<JSONObject> c = sortField.equals("validationDate")
                ? Comparator.comparingLong(h -> h.optLong("startDate"))
                : Comparator.comparing(h -> h.optString(sortField));
        rows.sort("descend".equals(r.p("sortDirection", "descend")) ? c.reversed() : c);
        int from = r.i("startIndex", 0);
        int size = r.i("fetchSize", 25);
        JSONArray out = new JSONArray();
        for (int i = from; i < Math.min(rows.size(), from + size); i++) out.put(Store.copy(rows.get(i)));
        return json(obj("results", obj("props", out, "totalCount", rows.size())));
    }

    // ------------------------------------------------------------------------------ runtime statistics

    /** /commonsvc/statistics/{app|orch|report}/{alldata|header} */
    Http.Answer statistics(Http.Req r) {
        if (!r.user.optBoolean("remoteAdmin")) {
            return json(obj("status", "ERROR", "results", "Runtime statistics need administrator rights"));
        }
        String[] parts = r.path.toLowerCase().split("/");
        String area = parts[parts.length - 2];
        boolean headerOnly = parts[parts.length - 1].equals("header");
        JSONObject header = statisticsHeader(area);
        if (headerOnly) return json(obj("results", obj("header", header)));
        String reportType = r.p("reportType", r.p("graphType", "ACCESS"));
        if (area.equals("report") && (reportType.equals("ALL_EXECUTED") || reportType.equals("NOT_EXECUTED"))) {
            return json(obj("results", obj("content", reportsTable(r, reportType), "header", header)));
        }
        return json(obj("results", obj("content", chart(r, area, reportType), "globalODAdmin",
                r.user.optInt("namespaceId") == 0, "header", header)));
    }

    private JSONObject statisticsHeader(String area) {
        JSONObject a = store.analytics;
        JSONObject users = new JSONObject();
        for (JSONObject u : store.users.values()) put(users, String.valueOf(u.optInt("id")), u.optString("name"));
        if (area.equals("orch")) return obj("orchs", a.optJSONArray("orchestrations"));
        JSONObject h = obj("applications", a.optJSONArray("applications"), "solutions", a.optJSONArray("solutions"),
                "products", a.optJSONArray("products"), "namespaces", a.optJSONArray("namespaces"), "users", users);
        if (area.equals("report")) {
            JSONArray reports = new JSONArray();
            for (JSONObject rep : store.reports.values()) reports.put(obj("id", rep.optInt("id"), "name", rep.optString("title")));
            put(h, "reports", reports);
        }
        return h;
    }

    /** Chart content: one series per group (app, user, ...) with its points in time. */
    private JSONArray chart(Http.Req r, String area, String reportType) {
        long start = Http.toLong(r.p("startDate"), Long.MIN_VALUE);
        long end = Http.toLong(r.p("endDate"), Long.MAX_VALUE);
        boolean duration = reportType.contains("DURATION");
        String by = area.equals("orch") ? "orch" : reportType.contains("USERS") ? "user" : reportType.contains("REPORTS") ? "report"
                : reportType.contains("PRODUCTS") ? "product" : reportType.contains("NS_") ? "namespace" : "app";
        Map<String, JSONArray> series = new LinkedHashMap<>();
        for (JSONObject rec : list(store.analytics.optJSONArray("access"))) {
            long t = rec.optLong("date");
            if (t < start || t > end) continue;
            if (!filtered(rec, r)) continue;
            String key = String.valueOf(rec.opt(by));
            JSONArray points = series.computeIfAbsent(key, k -> new JSONArray());
            long value = duration ? rec.optLong("duration") : rec.optLong("count");
            JSONObject same = null;
            for (JSONObject point : list(points)) if (point.optLong("date") == t) same = point;
            if (same != null) put(same, "value", same.optLong("value") + value);
            else points.put(obj("date", t, "value", value));
        }
        JSONArray out = new JSONArray();
        for (Map.Entry<String, JSONArray> e : series.entrySet()) {
            out.put(obj("id", e.getKey(), "name", nameOf(by, e.getKey()), "data", e.getValue()));
        }
        return out;
    }

    /** The filters of runtime statistics: appId, solutionId, userId|user, namespaceId, orch, product, reportId. */
    private static boolean filtered(JSONObject rec, Http.Req r) {
        String[][] filters = {{"appId", "app"}, {"solutionId", "app"}, {"userId", "user"}, {"user", "user"},
                {"namespaceId", "namespace"}, {"orch", "orch"}, {"product", "product"}, {"reportId", "report"}};
        for (String[] f : filters) {
            if (r.has(f[0]) && !r.p(f[0]).isEmpty() && !String.valueOf(rec.opt(f[1])).equals(r.p(f[0]))) return false;
        }
        return true;
    }

    private String nameOf(String by, String id) {
        String listName = by.equals("app") ? "applications" : by.equals("orch") ? "orchestrations" : by.equals("namespace") ? "namespaces" : null;
        if (by.equals("user")) return store.userName(Http.toInt(id, 0));
        if (by.equals("report")) {
            JSONObject rep = store.reports.get(Http.toInt(id, 0));
            return rep == null ? id : rep.optString("title");
        }
        if (listName != null) {
            for (JSONObject o : list(store.analytics.optJSONArray(listName))) if (String.valueOf(o.opt("id")).equals(id)) return o.optString("name");
        }
        return id;
    }

    /** The reports table: executed (count > 0) or never executed reports, sorted and paged. */
    private JSONObject reportsTable(Http.Req r, String reportType) {
        boolean executed = reportType.equals("ALL_EXECUTED");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject rep : store.reports.values()) {
            if ((rep.optInt("executions") > 0) != executed) continue;
            long last = rep.optLong("lastRun");
            rows.add(obj("id", rep.optInt("id"), "name", rep.optString("title"), "author", store.userName(rep.optInt("author")),
                    "createdDate", rep.optLong("created"), "lastExecutedDate", executed ? last * 1000 : last,
                    "lastExecutedBy", store.userName(rep.optInt("author")), "count", rep.optInt("executions"),
                    "avgExecTime", rep.optDouble("avgExec", 0)));
        }
        String sortField = r.p("sortField", "reportName");
        String key = sortField.equals("reportName") ? "name" : sortField.equals("reportAuthor") ? "author"
                : sortField.equals("createdOn") ? "createdDate" : sortField.equals("lastExecBy") ? "lastExecutedBy"
                : sortField.equals("lastExecTime") ? "lastExecutedDate" : sortField.equals("avgExecTime") ? "avgExecTime" : "count";
        Comparator<JSONObject> c = Comparator.comparing(o -> {
            Object v = o.opt(key);
            return v instanceof Number ? String.format("%020.4f", ((Number) v).doubleValue()) : String.valueOf(v).toLowerCase();
        });
        rows.sort("descend".equals(r.p("sortDirection", "ascend")) ? c.reversed() : c);
        int from = r.i("startIndex", 0);
        int size = r.i("fetchSize", 25);
        JSONArray out = new JSONArray();
        for (int i = from; i < Math.min(rows.size(), from + size); i++) out.put(rows.get(i));
        return obj("reports", out, "totalCount", rows.size());
    }

    /** GET /commonsvc/workcenter/contactCard/<userId>: the user's card, rows by attribute id (main, contact, location). */
    Http.Answer contactCard(Http.Req r) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(".*/contactcard/(\\d+)").matcher(r.path.toLowerCase());
        JSONObject u = m.matches() ? store.users.get(Integer.parseInt(m.group(1))) : null;
        if (u == null) return json(404, errors("notfound", "No such user", ""));
        return json(obj(
                "main", obj("fixed", arr(row(4, u.optString("name")), row(14, u.optString("title", "Support engineer")),
                        row(3, u.optString("email")))),
                "contact", obj("fixed", arr(row(10, u.optString("phone", "+1 555 0100" + u.optInt("id"))))),
                "location", obj("fixed", arr(row(7, java.time.ZonedDateTime.now(java.time.ZoneId.of(u.optString("timezone", "UTC")))
                        .format(java.time.format.DateTimeFormatter.ofPattern("HH:mm"))), row(108, u.optString("location", "Main office"))))));
    }

    private static JSONObject row(int attrid, String value) {
        return obj("attrid", attrid, "show", true, "name", "", "value", value);
    }
}
