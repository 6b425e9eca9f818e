/*
 * STAND-IN: part of the plain stand-in for the work-item server (not the real server program).
 * Home screen requests: branding, app switcher, left menu, dashboards and widgets, calendars
 * list, all applications, submit destinations.
 */
package standin.server;

import static standin.server.Http.arr;
import static standin.server.Http.errors;
import static standin.server.Http.json;
import static standin.server.Http.list;
import static standin.server.Http.obj;
import static standin.server.Http.put;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class HomeApi {

    private final Store store;

    HomeApi(Store store) {
        this.store = store;
    }

    /** GET /commonsvc/workcenter/property/byType/brandingHeader */
    Http.Answer branding(Http.Req r) {
        return json(obj("results", store.server.optJSONObject("branding")));
    }

    /** GET /commonsvc/workcenter/menuItem/top[?mobile=true] */
    Http.Answer topApps(Http.Req r) {
        return json(obj("results", Store.copy(store.apps.optJSONArray("top"))));
    }

    /** GET /commonsvc/workcenter/applicationGroup/all?fetchSize= */
    Http.Answer allApps(Http.Req r) {
        return json(obj("results", obj("list", Store.copy(store.apps.optJSONArray("groups")))));
    }

    /** GET /commonsvc/workcenter/appInfo?applicationGroupId=&applicationGroupType= : the app's left menu */
    Http.Answer appInfo(Http.Req r) {
        return json(obj("results", leftMenu()));
    }

    /**
     * GET /commonsvc/workcenter/menuItem/all?parentId=[&adminMode=true]: a dashboard's widgets when
     * parentId is a dashboard, else the left menu of the app parentId.
     */
    Http.Answer menuAll(Http.Req r) {
        int parentId = r.i("parentId", 0);
        JSONObject dashboard = store.dashboards.get(parentId);
        if (dashboard == null) return json(obj("results", leftMenu()));
        JSONArray widgets = new JSONArray();
        for (JSONObject w : list(dashboard.optJSONArray("widgets"))) {
            if (w.optInt("display", 2) == 0) continue;
            JSONObject out = obj("name", w.optString("name"), "id", w.optInt("id"), "parentId", parentId,
                    "display", w.optInt("display", 2));
            if (w.has("reference")) put(out, "reference", Store.copy(w.optJSONObject("reference")));
            widgets.put(out);
        }
        return json(obj("results", widgets));
    }

    /** GET /commonsvc/workcenter/menuItem/<id>: the header of a dashboard */
    Http.Answer menuItem(Http.Req r) {
        Matcher m = Pattern.compile(".*/menuitem/(-?\\d+)").matcher(r.path.toLowerCase());
        int id = m.matches() ? Integer.parseInt(m.group(1)) : 0;
        JSONObject d = store.dashboards.get(id);
        if (d == null) return json(errors("notfound", "No menu item " + id, ""));
        JSONObject out = obj("name", d.optString("name"), "id", id);
        if (d.has("view")) put(out, "view", Store.copy(d.optJSONObject("view")));
        return json(obj("results", out));
    }

    /** POST /commonsvc/workcenter/menuItem/update[?adminMode=true]: hide a widget, or lay out a dashboard */
    Http.Answer menuUpdate(Http.Req r) {
        JSONObject body = r.json();
        int id = body.optInt("id");
        JSONObject d = store.dashboards.get(id);
        if (d != null) {
            if (body.has("childLayout")) put(d, "childLayout", body.optJSONObject("childLayout"));
            if (body.has("name")) put(d, "name", body.optString("name"));
            return json(obj("results", obj("id", id)));
        }
        for (JSONObject dash : store.dashboards.values()) {
            for (JSONObject w : list(dash.optJSONArray("widgets"))) {
                if (w.optInt("id") == id) {
                    if (body.has("display")) put(w, "display", body.optInt("display"));
                    if (body.has("name")) put(w, "name", body.optString("name"));
                    return json(obj("results", obj("id", id)));
                }
            }
        }
        return json(errors("notfound", "No menu item " + id, ""));
    }

    /** POST /commonsvc/workcenter/menuItem/create[?adminMode=true]: add a widget to a dashboard */
    Http.Answer menuCreate(Http.Req r) {
        JSONObject body = r.json();
        JSONObject d = store.dashboards.get(body.optInt("parentId"));
        if (d == null) return json(errors("notfound", "No dashboard " + body.optInt("parentId"), ""));
        JSONObject ref = body.optJSONObject("reference");
        JSONObject widget = obj("id", store.newId(), "name", body.optString("name"), "display", body.optInt("display", 2));
        if (ref != null) {
            JSONObject reference = new JSONObject();
            // the app sends reportType/reportId as text, "null" for plain widgets
            int type = Http.toInt(ref.opt("reportType"), 0);
            int reportId = Http.toInt(ref.opt("reportId"), 0);
            if (type != 0) {
                put(reference, "reportType", type);
                put(reference, "reportId", reportId);
            }
            if (ref.has("url")) put(reference, "url", ref.optString("url"));
            put(widget, "reference", reference);
        }
        store.array(d, "widgets").put(widget);
        return json(obj("results", obj("id", widget.optInt("id"), "name", widget.optString("name"))));
    }

    /** POST /commonsvc/workcenter/view/create: a new dashboard view; it shows in the menu after addToMenu */
    Http.Answer viewCreate(Http.Req r) {
        JSONObject body = r.json();
        if (!body.has("name")) return json(errors("badrequest", "No view data", ""));
        int targetId = store.newId();
        int viewId = store.newId();
        JSONObject view = obj("id", viewId, "isSystem", body.optBoolean("isSystem", false));
        if (body.has("shareOptions")) put(view, "shareOptions", body.optJSONObject("shareOptions"));
        JSONObject dashboard = obj("id", targetId, "name", body.optString("name"), "view", view,
                "widgets", new JSONArray(), "inMenu", false,
                "contextType", body.optInt("contextType"), "contextId", body.optInt("contextId"));
        store.dashboards.put(targetId, dashboard);
        return json(obj("results", obj("name", body.optString("name"), "targetId", targetId, "id", viewId)));
    }

    /** GET or POST /commonsvc/workcenter/view/addToMenu?parentId=&viewId=&sequenceNumber= */
    Http.Answer addToMenu(Http.Req r) {
        int viewId = r.i("viewId", 0);
        for (JSONObject d : store.dashboards.values()) {
            JSONObject view = d.optJSONObject("view");
            if (view != null && view.optInt("id") == viewId) {
                put(d, "inMenu", true);
                return json(obj("results", obj("id", d.optInt("id"))));
            }
        }
        return json(errors("notfound", "No view " + viewId, ""));
    }

    /** POST /commonsvc/workcenter/view/all (calendar views) */
    Http.Answer views(Http.Req r) {
        JSONArray views = new JSONArray();
        for (JSONObject c : store.calendars.values()) {
            views.put(obj("name", c.optString("name"), "id", c.optInt("id"), "reference", obj("id", c.optInt("feedId"))));
        }
        return json(obj("results", obj("views", views, "totalCount", views.length())));
    }

    /** GET /commonsvc/workcenter/userData/submitDestination/recent/ and .../favorite/ */
    Http.Answer submitDestinations(Http.Req r) {
        boolean favorite = r.path.toLowerCase().contains("favorite");
        JSONArray data = new JSONArray();
        List<JSONObject> projects = new ArrayList<>(store.projects.values());
        for (JSONObject p : projects) {
            // favourites: the projects of the first application; recent: the projects the user submitted to
            boolean take = favorite ? p.optInt("appGroupId") == projects.get(0).optInt("appGroupId") : submittedBy(r.user, p);
            if (!take) continue;
            JSONObject table = store.table(p.optInt("tableId"));
            data.put(obj("type", 0, "projectName", p.optString("name"), "applicationName", p.optString("application"),
                    "name", "", "supportsMobile", 1, "actionUrl", submitLink(p, table),
                    "imageUrl", p.optString("image"), "tableUUID", table.optString("uuid")));
        }
        return json(obj("results", obj("data", data)));
    }

    private boolean submittedBy(JSONObject user, JSONObject project) {
        for (JSONObject it : store.items.values()) {
            if (it.optInt("projectId") == project.optInt("id")
                    && Http.toInt(Store.value(it, "SUBMITTER"), 0) == user.optInt("id")) return true;
        }
        return false;
    }

    /** The link of a submit destination (opens the native submit form in the app). */
    static String submitLink(JSONObject project, JSONObject table) {
        return "tmtrack.dll?shell=swc&IssuePage&Template=submit&ProjectId=" + project.optInt("id")
                + "&TableId=" + table.optInt("id") + "&Target={Project:%22"
                + project.optString("name").replace(" ", "%20") + "%22}";
    }

    /** GET /commonsvc/workcenter/projecttree/submitDestination/children/<id>?type=&filter=[&appGroupId=&appGroupType=] */
    Http.Answer projectTree(Http.Req r) {
        Matcher m = Pattern.compile(".*/children/(-?\\d+)").matcher(r.path.toLowerCase());
        int id = m.matches() ? Integer.parseInt(m.group(1)) : 1;
        int appGroupId = "CURRENT_CONTEXT".equalsIgnoreCase(r.p("filter")) ? r.i("appGroupId", 0) : 0;
        JSONArray out = new JSONArray();
        if (id == 1 || id <= 0) {
            for (JSONObject g : list(store.apps.optJSONArray("groups"))) {
                if (appGroupId > 0 && g.optInt("id") != appGroupId) continue;
                JSONArray children = projectNodes(g.optInt("id"), null);
                if (children.length() == 0) continue;
                out.put(obj("name", g.optString("shortName"), "id", g.optInt("id"), "type", "APPLICATION",
                        "imageURL", g.optString("imageUrl", ""), "supportsMobile", 1, "canSubmit", false,
                        "hasChildren", true, "projects", children));
            }
        } else {
            out = projectNodes(id, null);
        }
        return json(obj("results", obj("projectList", out)));
    }

    /** GET /commonsvc/workcenter/projecttree/submitDestination/search?searchString=&filter=... */
    Http.Answer projectTreeSearch(Http.Req r) {
        int appGroupId = "CURRENT_CONTEXT".equalsIgnoreCase(r.p("filter")) ? r.i("appGroupId", 0) : 0;
        String q = r.p("searchString", "").toLowerCase();
        JSONArray out = new JSONArray();
        for (JSONObject g : list(store.apps.optJSONArray("groups"))) {
            if (appGroupId > 0 && g.optInt("id") != appGroupId) continue;
            for (JSONObject n : list(projectNodes(g.optInt("id"), q))) out.put(n);
        }
        return json(obj("results", obj("projectList", out)));
    }

    private JSONArray projectNodes(int appGroupId, String filter) {
        JSONArray out = new JSONArray();
        for (JSONObject p : store.projects.values()) {
            if (p.optInt("appGroupId") != appGroupId) continue;
            if (filter != null && !p.optString("name").toLowerCase().contains(filter)) continue;
            JSONObject table = store.table(p.optInt("tableId"));
            out.put(obj("name", p.optString("name"), "id", p.optInt("id"), "type", "PROJECT",
                    "actionUrl", submitLink(p, table), "imageURL", p.optString("image"),
                    "tableUUID", table.optString("uuid"), "supportsMobile", 1, "canSubmit", true, "hasChildren", false));
        }
        return out;
    }

    // ------------------------------------------------------------------------------ left menu

    /** The left menu: dashboards group (type 14), calendars (15), report centre favourites (22). */
    JSONArray leftMenu() {
        JSONArray subMenu = new JSONArray();
        for (JSONObject d : store.dashboards.values()) {
            if (!d.optBoolean("inMenu", true)) continue;
            JSONObject entry = obj("name", d.optString("name"), "id", d.optInt("id"));
            if (d.has("view")) put(entry, "view", Store.copy(d.optJSONObject("view")));
            subMenu.put(entry);
        }
        JSONObject dashboards = obj("type", 14, "id", store.dashboardsGroupId, "parentId", 0, "name", "Dashboards",
                "subMenu", subMenu);
        JSONObject cal = store.apps.optJSONObject("calendarsMenu");
        JSONObject calendars = obj("type", 15, "id", cal.optInt("id"), "parentId", cal.optInt("parentId"),
                "name", cal.optString("name"), "subMenu", new JSONArray());
        JSONArray favorites = new JSONArray();
        for (JSONObject rep : store.reports.values()) {
            if (!rep.optBoolean("favorite")) continue;
            favorites.put(obj("name", rep.optString("title"), "id", 7000 + rep.optInt("id"),
                    "reference", obj("reportType", rep.optInt("type"), "reportUrl", ReportsApi.link(rep),
                            "reportId", rep.optInt("id"))));
        }
        JSONObject rc = store.apps.optJSONObject("reportCenterMenu");
        JSONObject reportCenter = obj("type", 22, "id", rc.optInt("id"), "parentId", rc.optInt("parentId"),
                "name", rc.optString("name"), "subMenu", favorites);
        return arr(dashboards, calendars, reportCenter);
    }
}
