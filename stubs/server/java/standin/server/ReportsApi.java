/*
 * STAND-IN: part of the plain stand-in for the work-item server (not the real server program).
 * Report requests (tmtrack.dll?ReportPage...): listing, summary, calendar and graph reports built
 * from the stored items, report centre lists, activity feeds, drill-downs, built-in reports.
 */
package standin.server;

import static standin.server.Http.arr;
import static standin.server.Http.errors;
import static standin.server.Http.json;
import static standin.server.Http.list;
import static standin.server.Http.obj;
import static standin.server.Http.put;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReportsApi {

    static final int LISTING = 1;
    static final int SUMMARY = 5;
    static final int CALENDAR = 26;
    static final String DATE_FORMAT = "yyyy-MM-dd";
    static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm";
    private static final int PAGE_SIZE = 20;

    private final Store store;

    ReportsApi(Store store) {
        this.store = store;
    }

    /** The web link of a report (as the server puts it in menus and lists). */
    static String link(JSONObject report) {
        int id = report.optInt("id");
        switch (report.optInt("type")) {
            case LISTING:
                return "tmtrack.dll?shell=swc&ReportPage&Template=reports%2Flist&ReportId=" + id;
            case SUMMARY:
                return "tmtrack.dll?shell=swc&ReportPage&Template=reports%2Fsummary&ReportId=" + id;
            case CALENDAR:
                return "tmtrack.dll?shell=swc&ReportPage&template=reports/calendar&reportid=" + id;
            default:
                return "tmtrack.dll?shell=swc&ReportPage&Template=reports%2Frichgraphical&ReportId=" + id;
        }
    }

    /** tmtrack.dll?ReportPage...: picks the answer by report id and template. */
    Http.Answer reportPage(Http.Req r) {
        String template = r.p("template", "").toLowerCase();
        int reportId = r.i("reportid", 0);
        if (reportId == -55) return reportCenter(r);
        if (reportId == -49) return runUrl(r);
        if (reportId == -56) {
            JSONObject feed = feed(r.i("feedaggregation", 0));
            if (template.contains("calendar")) return calendarPage(null, feed, r);
            if (template.contains("jqueryjsonreport")) return calendarEvents(null, feed, r);
            return activity(r, feed);
        }
        if (template.startsWith("xml/report")) return chartXml(r);
        if ("DrillDown".equalsIgnoreCase(r.p("Target")) || r.has("QueryName")) return tableListing(r);
        JSONObject report = report(r);
        if (report == null) {
            return json(obj("request", obj("title", ""), "errors",
                    obj("code", "reportnotfound", "msg", "Report not found", "cause", "")));
        }
        if (report.has("runtime") && !r.has("HasRuntimeParams")) {
            // a report that asks for values at run time: the page that sends the browser to its parameters form
            return Http.html("<html><head><script type=\"text/javascript\">\nvar nReportId = " + report.optInt("id") + ";\n"
                    + "var paramsUrl = \"tmtrack.dll?JSONPage&Command=getreportruntimeparameters&reportid=" + report.optInt("id")
                    + "\";\n</script></head><body></body></html>");
        }
        if (template.contains("jqueryjsonreport")) return calendarEvents(report, null, r);
        if (template.contains("calendar")) return calendarPage(report, null, r);
        if (template.contains("richgraphical") || template.contains("rptexec")) return graphPage(report, r);
        if (report.optInt("type") == SUMMARY) return summary(report, r);
        return listing(report, r);
    }

    private JSONObject report(Http.Req r) {
        if (r.has("ReportId")) return store.reports.get(r.i("ReportId", 0));
        for (JSONObject rep : store.reports.values()) {
            if (r.has("ReportUUID") && rep.optString("uuid").equals(r.p("ReportUUID"))) return rep;
            if (r.has("ReportRef") && rep.optString("ref").equals(r.p("ReportRef"))) return rep;
        }
        return null;
    }

    private JSONObject feed(int feedId) {
        for (JSONObject c : store.calendars.values()) if (c.optInt("feedId") == feedId) return c;
        return null;
    }

    // ------------------------------------------------------------------------------ listings

    /** Items of a report after its filter, in its sort order (or the SortColumn1 of the request). */
    private List<JSONObject> rows(JSONObject report, Http.Req r, JSONObject table) {
        return rows(report, r, table, new JSONArray());
    }

    private List<JSONObject> rows(JSONObject report, Http.Req r, JSONObject table, JSONArray sortinfo) {
        JSONObject filter = report.optJSONObject("filter");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject it : store.items(report.optInt("tableId"))) {
            if (filter != null) {
                if ("me".equals(filter.optString("owner")) && Http.toInt(Store.value(it, "OWNER"), 0) != r.user.optInt("id")) continue;
                if (filter.optBoolean("active") && !store.isActive(it)) continue;
            }
            if (report.has("runtime") && !runtimeMatch(it, table, report, r)) continue;
            out.add(it);
        }
        sortinfo.put(sort(out, table, r, report.optString("sort", "ISSUEID")));
        return out;
    }

    /** The runtime values the request carries (F<field id>=<value>): a selection's id, or a part of the text; empty asks nothing. */
    private boolean runtimeMatch(JSONObject it, JSONObject table, JSONObject report, Http.Req r) {
        for (int i = 0; i < report.optJSONArray("runtime").length(); i++) {
            JSONObject f = Store.field(table, report.optJSONArray("runtime").optString(i));
            String value = r.p("F" + f.optInt("id"), "");
            if (value.isEmpty()) continue;
            String db = f.optString("dbname");
            if (Store.isSelectionType(f.optString("type")) ? Http.toInt(Store.value(it, db), -1) != Http.toInt(value, -2)
                    : !store.text(it, db).toLowerCase().contains(value.toLowerCase())) return false;
        }
        return true;
    }

    /** Sorts the rows; answers the sortinfo entry of the order used. */
    private JSONObject sort(List<JSONObject> rows, JSONObject table, Http.Req r, String defaultSort) {
        String dbname = defaultSort;
        boolean ascending = true;
        if (r.has("SortColumn1")) {
            int col = r.i("SortColumn1", 0);
            JSONObject f = Store.field(table, Math.abs(col));
            if (f != null) {
                dbname = f.optString("dbname");
                ascending = col > 0;
            }
        }
        final String key = dbname;
        JSONObject field = Store.field(table, key);
        boolean numeric = key.equals("ISSUEID") || (field != null && Store.isDateType(field.optString("type")));
        Comparator<JSONObject> c = numeric
                ? Comparator.comparingLong(it -> key.equals("ISSUEID") ? it.optInt("id") : Http.toLong(Store.value(it, key), 0))
                : Comparator.comparing(it -> store.text(it, key).toLowerCase());
        rows.sort(ascending ? c : c.reversed());
        JSONObject f = field != null ? field : Store.field(table, "ISSUEID");
        return obj("id", f.optInt("id"), "dbname", f.optString("dbname"), "text", f.optString("name"), "ascending", ascending);
    }

    private JSONArray columns(JSONObject table, JSONArray dbnames) {
        JSONArray cols = new JSONArray();
        for (int i = 0; i < dbnames.length(); i++) {
            JSONObject f = Store.field(table, dbnames.optString(i));
            if (f == null) continue;
            cols.put(obj("id", f.optInt("id"), "dbname", f.optString("dbname"), "text", f.optString("name"),
                    "type", f.optString("type"), "sortable", true));
        }
        return cols;
    }

    /** One listing row: id, display id, every column's value (selections as {"text","id"}). */
    private JSONObject row(JSONObject it, JSONObject table, JSONArray cols) {
        JSONObject row = obj("id", it.optInt("id"), "displayid", store.displayId(it),
                "projectid", it.optInt("projectId"), "tableid", it.optInt("tableId"), "isActive", store.isActive(it),
                "TITLE", store.text(it, "TITLE"));
        for (JSONObject c : list(cols)) {
            String db = c.optString("dbname");
            JSONObject f = Store.field(table, db);
            String type = f == null ? "text" : f.optString("type");
            if (Store.isSelectionType(type)) {
                put(row, db, obj("text", store.text(it, db), "id", Http.toInt(Store.value(it, db), 0)));
            } else {
                put(row, db, store.text(it, db));
            }
        }
        if (Http.toInt(Store.value(it, "PRIORITY"), 0) == 31) put(row, "highlights", arr("#ffc7ce"));
        return row;
    }

    /** The listing answer, one page from recno on; footerURL asks for the next page. */
    private Http.Answer listingAnswer(String title, JSONObject table, JSONArray dbnames, List<JSONObject> items,
                                      JSONArray sortinfo, Http.Req r) {
        JSONArray cols = columns(table, dbnames);
        int start = Math.max(0, r.i("recno", 0));
        int size = r.i("PageSize", PAGE_SIZE);
        JSONArray rows = new JSONArray();
        for (int i = start; i < Math.min(items.size(), start + size); i++) rows.put(row(items.get(i), table, cols));
        int last = start + rows.length();
        JSONObject request = obj("title", title, "sortinfo", sortinfo,
                "pageinfo", obj("lastrec", last, "totalrec", items.size(), "footerURL", "tmtrack.dll?" + withoutRecno(r.rawQuery)),
                "tables", arr(obj("columns", cols)));
        JSONObject result = obj("tableid", table.optInt("id"), "singularname", table.optString("singular"),
                "columns", cols, "rows", rows);
        return json(obj("request", request, "results", arr(result)));
    }

    private static String withoutRecno(String query) {
        StringBuilder sb = new StringBuilder();
        for (String part : query.split("&")) {
            if (part.isEmpty() || part.toLowerCase().startsWith("recno=")) continue;
            sb.append(sb.length() > 0 ? "&" : "").append(part);
        }
        return sb.toString();
    }

    Http.Answer listing(JSONObject report, Http.Req r) {
        JSONObject table = store.table(report.optInt("tableId"));
        JSONArray cols = report.optJSONArray("columns");
        if (cols == null) cols = arr("ISSUEID", "TITLE", "STATE", "OWNER");
        JSONArray sortinfo = new JSONArray();
        List<JSONObject> items = rows(report, r, table, sortinfo);
        return listingAnswer(report.optString("title"), table, cols, items, sortinfo, r);
    }

    /** Drill-downs (Target=DrillDown&TableId=&F<fieldId>=<value>) and query links (TableId|AppGroupId, Target, QueryName). */
    private Http.Answer tableListing(Http.Req r) {
        int tableId = r.i("TableId", 0);
        if (tableId == 0) {
            int group = r.i("AppGroupId", 0);
            for (JSONObject p : store.projects.values()) if (p.optInt("appGroupId") == group) tableId = p.optInt("tableId");
        }
        JSONObject table = store.table(tableId == 0 ? store.tables.keySet().iterator().next() : tableId);
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject it : store.items(table.optInt("id"))) {
            boolean keep = true;
            for (Map.Entry<String, String> e : r.q.entrySet()) {
                String name = e.getKey();
                if (name.length() > 1 && (name.charAt(0) == 'F' || name.charAt(0) == 'f') && name.substring(1).matches("\\d+")) {
                    JSONObject f = Store.field(table, Integer.parseInt(name.substring(1)));
                    if (f != null && Http.toInt(Store.value(it, f.optString("dbname")), -1) != Http.toInt(e.getValue(), -2)) keep = false;
                }
            }
            if (r.has("ProjectId") && it.optInt("projectId") != r.i("ProjectId", 0)) keep = false;
            if (keep) items.add(it);
        }
        JSONArray sortinfo = arr(sort(items, table, r, "ISSUEID"));
        String title = r.has("QueryName") ? r.p("QueryName") : table.optString("name");
        return listingAnswer(title, table, arr("ISSUEID", "TITLE", "STATE", "OWNER"), items, sortinfo, r);
    }

    /** reportid=-56&feedaggregation=<feed>: the latest changes of the items of the feed's tables. */
    private Http.Answer activity(Http.Req r, JSONObject feed) {
        List<Integer> tableIds = new ArrayList<>();
        if (feed != null) {
            for (int i = 0; i < feed.optJSONArray("reports").length(); i++) {
                JSONObject rep = store.reports.get(feed.optJSONArray("reports").optInt(i));
                if (rep != null && !tableIds.contains(rep.optInt("tableId"))) tableIds.add(rep.optInt("tableId"));
            }
        } else {
            tableIds.addAll(store.tables.keySet());
        }
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject it : store.items.values()) if (tableIds.contains(it.optInt("tableId"))) items.add(it);
        items.sort(Comparator.comparingLong((JSONObject it) -> it.optLong("lastModified")).reversed());
        JSONObject table = store.table(tableIds.isEmpty() ? 1000 : tableIds.get(0));
        // rows of several tables: each row carries its own table id
        JSONArray cols = columns(table, arr("ISSUEID", "TITLE", "STATE", "OWNER"));
        JSONArray rows = new JSONArray();
        int start = Math.max(0, r.i("recno", 0));
        int size = r.i("PageSize", PAGE_SIZE);
        for (int i = start; i < Math.min(items.size(), start + size); i++) {
            JSONObject it = items.get(i);
            JSONObject row = row(it, store.table(it.optInt("tableId")), cols);
            put(row, "DESCRIPTION", "<b>" + store.text(it, "STATE") + "</b> &middot; changed "
                    + Store.formatDate(it.optLong("lastModified"), DATE_TIME_FORMAT));
            rows.put(row);
        }
        JSONObject request = obj("title", feed == null ? "Activity" : feed.optString("name") + " activity",
                "sortinfo", new JSONArray(),
                "pageinfo", obj("lastrec", start + rows.length(), "totalrec", items.size(), "footerURL", "tmtrack.dll?" + withoutRecno(r.rawQuery)),
                "tables", arr(obj("columns", cols)));
        return json(obj("request", request, "results", arr(obj("columns", cols, "rows", rows))));
    }

    // ------------------------------------------------------------------------------ summary / graph

    private Map<Integer, List<JSONObject>> groups(JSONObject table, JSONObject field, List<JSONObject> items) {
        Map<Integer, List<JSONObject>> groups = new LinkedHashMap<>();
        for (JSONObject s : list(store.selections(table, field))) groups.put(s.optInt("id"), new ArrayList<>());
        for (JSONObject it : items) {
            int v = Http.toInt(Store.value(it, field.optString("dbname")), 0);
            groups.computeIfAbsent(v, k -> new ArrayList<>()).add(it);
        }
        return groups;
    }

    private static String drillDown(JSONObject report, JSONObject table, JSONObject field, Integer value) {
        return "tmtrack.dll?shell=swc&ReportPage&Template=reports%2Flistframe&Target=DrillDown&TableId=" + table.optInt("id")
                + "&DrillDownRptId=" + report.optInt("id") + (value == null ? "" : "&F" + field.optInt("id") + "=" + value);
    }

    /** Summary answer: headers are the group fields (groupBy, then thenBy where the report has one), the count and a
     *  last column the app never shows; the total row first, each group's row before the rows of its subgroups. */
    Http.Answer summary(JSONObject report, Http.Req r) {
        JSONObject table = store.table(report.optInt("tableId"));
        List<JSONObject> fields = new ArrayList<>();
        fields.add(Store.field(table, report.optString("groupBy", "STATE")));
        if (report.has("thenBy")) fields.add(Store.field(table, report.optString("thenBy")));
        JSONArray headers = new JSONArray();
        for (JSONObject f : fields) headers.put(obj("id", f.optString("dbname"), "name", f.optString("name")));
        headers.put(obj("id", "count", "name", "Count")).put(obj("id", "htmlink", "name", ""));
        JSONArray rows = new JSONArray();
        summaryRows(report, table, fields, new ArrayList<>(), rows(report, r, table), rows);
        return json(obj("request", obj("title", report.optString("title")), "result", obj("headers", headers, "rows", rows)));
    }

    /** The row of the items having values (of the first fields), then its subgroups' rows by the next field (those
     *  with items); rollupLevel is the number of group fields the row leaves empty. */
    private void summaryRows(JSONObject report, JSONObject table, List<JSONObject> fields, List<Integer> values,
                             List<JSONObject> items, JSONArray rows) {
        StringBuilder link = new StringBuilder(drillDown(report, table, null, null));
        JSONObject row = obj("rollupLevel", String.valueOf(fields.size() - values.size()),
                "count", String.valueOf(items.size()), "htmlink", "");
        for (int i = 0; i < fields.size(); i++) {
            String name = i < values.size() ? store.selectionName(table, fields.get(i), values.get(i)) : "";
            put(row, fields.get(i).optString("dbname"), name == null ? "(None)" : name);
            if (i < values.size()) link.append("&F").append(fields.get(i).optInt("id")).append("=").append(values.get(i));
        }
        put(row, "htm", link.toString());
        rows.put(row);
        if (values.size() == fields.size()) return;
        for (Map.Entry<Integer, List<JSONObject>> g : groups(table, fields.get(values.size()), items).entrySet()) {
            if (!values.isEmpty() && g.getValue().isEmpty()) continue;
            List<Integer> sub = new ArrayList<>(values);
            sub.add(g.getKey());
            summaryRows(report, table, fields, sub, g.getValue(), rows);
        }
    }

    /** The graph report's page: the script values the app reads (id, name, chart type), or a tabular report's table. */
    private Http.Answer graphPage(JSONObject report, Http.Req r) {
        if ("tabular".equals(report.optString("chart"))) return tabularPage(report, r);
        return Http.html("<html><head><script type=\"text/javascript\">\nvar nReportId = " + report.optInt("id") + ";\n"
                + "var reportName = \"" + report.optString("title").replace("\"", "'") + "\";\n"
                + "function init() { renderChart( 3, 0 ); }\n</script></head><body onload=\"init()\"></body></html>");
    }

    /** A tabular report's page: one row per value of the groupBy field, its count linking to the drill-down. */
    private Http.Answer tabularPage(JSONObject report, Http.Req r) {
        JSONObject table = store.table(report.optInt("tableId"));
        JSONObject field = Store.field(table, report.optString("groupBy", "STATE"));
        StringBuilder html = new StringBuilder("<html><head><style type=\"text/css\">\n.rptHighThreshold {color: #c00000;}\n"
                + ".rptLowThreshold {color: #0070c0;}\n</style><script type=\"text/javascript\">\nvar nReportId = ")
                .append(report.optInt("id")).append(";\nvar reportName = \"").append(report.optString("title").replace("\"", "'"))
                .append("\";\n</script></head><body>\n<TABLE  class=\"rptTabulary\"><tr><th>").append(field.optString("name"))
                .append("</th><th>Count</th></tr>");
        for (Map.Entry<Integer, List<JSONObject>> g : groups(table, field, rows(report, r, table)).entrySet()) {
            String name = store.selectionName(table, field, g.getKey());
            html.append("<tr><td>").append(name == null ? "(None)" : name).append("</td><td><a href=\"")
                    .append(drillDown(report, table, field, g.getKey()).replace("&", "&amp;")).append("\">")
                    .append(g.getValue().size()).append("</a></td></tr>");
        }
        return Http.html(html.append("</TABLE>\n</body></html>").toString());
    }

    /** Template=xml/report&reportid=: chart XML, one set per value of the groupBy field. */
    private Http.Answer chartXml(Http.Req r) {
        JSONObject report = store.reports.get(r.i("reportid", 0));
        if (report == null) report = report(r);
        if (report == null) return Http.text(200, "text/xml", "<chart><title>Report not found</title></chart>");
        JSONObject table = store.table(report.optInt("tableId"));
        JSONObject field = Store.field(table, report.optString("groupBy", "STATE"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><chart bgAlpha=\"0\" showValues=\"1\" xAxisName=\"")
                .append(field.optString("name")).append("\" yAxisName=\"Number of Items\">");
        for (Map.Entry<Integer, List<JSONObject>> g : groups(table, field, rows(report, r, table)).entrySet()) {
            String name = store.selectionName(table, field, g.getKey());
            xml.append("<set label=\"").append(name == null ? "(None)" : name).append("\" value=\"").append(g.getValue().size())
                    .append("\" link=\"j-dataLinkClicked-").append(drillDown(report, table, field, g.getKey()).replace("&", "&amp;"))
                    .append("\"/>");
        }
        xml.append("<title>").append(report.optString("title")).append("</title></chart>");
        return Http.text(200, "text/xml; charset=utf-8", xml.toString());
    }

    // ------------------------------------------------------------------------------ calendars

    /** template=reports/calendar: the page with "var calendarData = {...}" the app cuts out. */
    private Http.Answer calendarPage(JSONObject report, JSONObject feed, Http.Req r) {
        if (report == null && feed == null) return Http.html("<html><body><td class=\"rptText\">Calendar not found</td></body></html>");
        String title = report != null ? report.optString("title") : feed.optString("name");
        int id = report != null ? report.optInt("id") : feed.optInt("feedId");
        JSONObject request = obj("initialDate", Store.formatDate(Store.now(), DATE_FORMAT), "id", id, "title", title,
                "footer", "", "initialTimePeriod", (report != null ? report : feed).optString("period", "month"));
        JSONObject data = obj("dateOnlyFormatParse", DATE_FORMAT, "dateTimeFormatParse", DATE_TIME_FORMAT,
                "dateFormat", DATE_FORMAT, "theReportJSON", obj("request", request));
        String body = data.toString();
        body = body.substring(1, body.length() - 1);
        return Http.html("<html><head><script type=\"text/javascript\">\nvar calendarData = {" + body
                + ",\"timeFormatCalendar\":\"HH:mm\"};\n</script></head><body><div id=\"calendar\"></div></body></html>");
    }

    /** template=jqueryjsonreport: the events between the two date filters (in either order). */
    private Http.Answer calendarEvents(JSONObject report, JSONObject feed, Http.Req r) {
        long a = parseDate(r.p("startDateFilter"));
        long b = parseDate(r.p("endDateFilter"));
        long from = Math.min(a, b);
        long to = Math.max(a, b);
        if (from == Long.MIN_VALUE || a == Long.MIN_VALUE || b == Long.MIN_VALUE) {
            from = Long.MIN_VALUE;
            to = Long.MAX_VALUE;
        }
        if (report != null) return json(calendarModel(report, from, to, r));
        JSONArray models = new JSONArray();
        if (feed != null) {
            for (int i = 0; i < feed.optJSONArray("reports").length(); i++) {
                JSONObject rep = store.reports.get(feed.optJSONArray("reports").optInt(i));
                if (rep != null) models.put(calendarModel(rep, from, to, r));
            }
        }
        return json(obj("request", obj("id", feed == null ? 0 : feed.optInt("feedId")), "results", models));
    }

    private JSONObject calendarModel(JSONObject report, long from, long to, Http.Req r) {
        JSONObject table = store.table(report.optInt("tableId"));
        JSONObject dateField = Store.field(table, report.optString("dateField", "DUEDATE"));
        JSONObject titleField = Store.field(table, "TITLE");
        JSONObject stateField = Store.field(table, "STATE");
        JSONArray cols = new JSONArray();
        for (JSONObject c : list(columns(table, report.optJSONArray("columns")))) cols.put(c);
        JSONArray rows = new JSONArray();
        boolean dateOnly = "date".equals(dateField.optString("type"));
        for (JSONObject it : rows(report, r, table)) {
            Object v = Store.value(it, dateField.optString("dbname"));
            if (v == null) continue;
            long t = Http.toLong(v, 0);
            if (t < from || t >= to + 86400) continue;
            JSONObject row = obj("id", it.optInt("id"), "projectid", it.optInt("projectId"),
                    "VDF", store.displayId(it) + " " + store.text(it, "TITLE"));
            for (JSONObject c : list(cols)) {
                String db = c.optString("dbname");
                put(row, db, db.equals(dateField.optString("dbname"))
                        ? Store.formatDate(t, dateOnly ? DATE_FORMAT : DATE_TIME_FORMAT) : store.text(it, db));
            }
            rows.put(row);
        }
        JSONArray colors = new JSONArray();
        String[] palette = {"#2e75b6", "#ed7d31", "#70ad47", "#7f7f7f"};
        int i = 0;
        for (JSONObject s : list(store.selections(table, stateField))) {
            colors.put(obj("text", s.optString("name"), "textColor", "#FFFFFF", "bgColor", palette[i++ % palette.length]));
        }
        JSONObject request = obj("startEventField", dateField.optInt("id"), "endEventField", dateField.optInt("id"),
                "colorCodingField", stateField.optInt("id"), "iconField", 0,
                "primaryDisplayField", titleField.optInt("id"), "secondaryDisplayField", stateField.optInt("id"),
                "defaultTextColor", "#FFFFFF", "defaultBgColor", "#3531ff", "defaultIcon", "",
                "eventColors", colors, "eventIcons", new JSONArray(), "title", report.optString("title"));
        return obj("request", request, "results", arr(obj("projectid", 0, "tableid", table.optInt("id"),
                "columns", cols, "rows", rows)));
    }

    /** A date filter as epoch seconds (UTC midnight), Long.MIN_VALUE when absent or unreadable. */
    private static long parseDate(String text) {
        if (text == null || text.isEmpty()) return Long.MIN_VALUE;
        for (String pattern : new String[]{DATE_FORMAT, "MM/dd/yyyy", DATE_TIME_FORMAT}) {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return f.parse(text).getTime() / 1000;
            } catch (ParseException ignored) {
                // next pattern
            }
        }
        return Long.MIN_VALUE;
    }

    // ------------------------------------------------------------------------------ report centre

    /** reportid=-55&tableid=11&template=reports/jsonlist&viewcontext=all|myreports|myscheduled[&keywords=] */
    private Http.Answer reportCenter(Http.Req r) {
        String context = r.p("viewcontext", "all");
        String keywords = r.p("keywords", "").toLowerCase();
        List<JSONObject> reports = new ArrayList<>();
        for (JSONObject rep : store.reports.values()) {
            if ("myreports".equalsIgnoreCase(context) && rep.optInt("author") != r.user.optInt("id")) continue;
            if ("myscheduled".equalsIgnoreCase(context) && !rep.optBoolean("scheduled")) continue;
            if (!keywords.isEmpty() && !rep.optString("title").toLowerCase().contains(keywords)) continue;
            if (inContext(rep, r)) reports.add(rep);
        }
        if (r.p("sortby", "").startsWith("2147483582")) {
            // recent: last run first
            reports.sort(Comparator.comparingLong((JSONObject rep) -> rep.optLong("lastRun")).reversed());
        } else {
            reports.sort(Comparator.comparing((JSONObject rep) -> rep.optString("title").toLowerCase()));
        }
        int start = Math.max(0, r.i("recno", 0));
        int size = r.i("pagesize", PAGE_SIZE);
        JSONArray rows = new JSONArray();
        for (int i = start; i < Math.min(reports.size(), start + size); i++) {
            JSONObject rep = reports.get(i);
            rows.put(obj("id", rep.optInt("id"), "title", rep.optString("title"), "url", link(rep),
                    "isQAR", rep.optBoolean("isQAR", false), "type", rep.optInt("type"),
                    "projectid", 0, "tableid", rep.optInt("tableId")));
        }
        return json(obj("request", obj("title", "Reports", "pageinfo", obj("lastrec", start + rows.length(),
                "totalrec", reports.size(), "footerURL", "tmtrack.dll?" + withoutRecno(r.rawQuery))),
                "results", arr(obj("tableid", 11, "singularname", "Report", "rows", rows))));
    }

    /** appGroupId / solutionId of the request: only reports of tables of that application. */
    private boolean inContext(JSONObject report, Http.Req r) {
        int group = r.i("appGroupId", r.i("solutionId", 0));
        if (group == 0) return true;
        for (JSONObject p : store.projects.values()) {
            if (p.optInt("tableId") == report.optInt("tableId") && p.optInt("appGroupId") == group) return true;
        }
        return false;
    }

    /** JSONPage&command=getmybuiltinreports */
    Http.Answer builtInReports(Http.Req r) {
        JSONArray reports = new JSONArray();
        for (JSONObject rep : store.reports.values()) {
            if (!rep.optBoolean("builtin") || !inContext(rep, r)) continue;
            reports.put(obj("title", rep.optString("title"), "id", rep.optInt("id"), "type", rep.optInt("type"), "url", link(rep)));
        }
        return json(obj("results", obj("reports", reports)));
    }

    /** reportid=-49&SearchId=<report id>: the report's run link. */
    private Http.Answer runUrl(Http.Req r) {
        JSONObject rep = store.reports.get(r.i("SearchId", 0));
        JSONArray rows = rep == null ? new JSONArray() : arr(obj("id", rep.optInt("id"), "title", rep.optString("title"), "url", link(rep)));
        return json(obj("results", arr(obj("rows", rows))));
    }

    /** Builds the runtime parameters form; set by the server. */
    FormsApi forms;

    /** JSONPage&Command=getreportruntimeparameters: the form of a report with a "runtime" field list, else an error. */
    Http.Answer runtimeParameters(Http.Req r) {
        JSONObject report = store.reports.get(r.i("reportid", 0));
        if (report != null && report.has("runtime") && forms != null) return json(forms.runtimeForm(report));
        return json(obj("request", obj("reportId", r.i("reportid", 0)),
                "errors", obj("code", "noruntimeparameters", "msg", "The report has no runtime parameters", "cause", "")));
    }
}
