/*
 * STAND-IN: part of the plain stand-in for the work-item server (not the real server program).
 * The stand-in's data: loaded from the JSON seed files (stubs/server/data, on the test class path
 * as server-data/) into maps, kept in memory and changed by the app's posts.
 */
package standin.server;

import static standin.server.Http.arr;
import static standin.server.Http.list;
import static standin.server.Http.obj;
import static standin.server.Http.put;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Store {

    /** server.json (version, branding, palette); tests change it as an administrator would */
    public final JSONObject server;
    final Map<Integer, JSONObject> users = new LinkedHashMap<>();
    final Map<Integer, JSONObject> projects = new LinkedHashMap<>();
    final Map<Integer, JSONObject> tables = new LinkedHashMap<>();
    public final Map<Integer, JSONObject> items = new LinkedHashMap<>();
    public final Map<Integer, JSONObject> reports = new LinkedHashMap<>();
    final JSONObject apps;
    final int dashboardsGroupId;
    /** dashboards by menu item id; each has "widgets" (tests change them as another client would) */
    public final Map<Integer, JSONObject> dashboards = new LinkedHashMap<>();
    /** views created by view/create and not yet added to the menu, by menu item id (targetId) */
    final Map<Integer, JSONObject> pendingDashboards = new LinkedHashMap<>();
    final Map<Integer, JSONObject> calendars = new LinkedHashMap<>();
    final Map<Integer, JSONObject> folders = new LinkedHashMap<>();
    public final Map<Integer, JSONObject> links = new LinkedHashMap<>();
    public final Map<Integer, JSONObject> notifications = new LinkedHashMap<>();
    final JSONObject analytics;
    /** attachments added before their item exists (submit forms), per user id */
    final Map<Integer, List<JSONObject>> pendingAttachments = new LinkedHashMap<>();

    private int nextId = 10000;
    private int nextLockId = 1;

    private Store(File dir) throws IOException, JSONException {
        server = load(dir, "server.json");
        for (JSONObject u : list(load(dir, "users.json").getJSONArray("users"))) users.put(u.getInt("id"), u);
        JSONObject t = load(dir, "tables.json");
        for (JSONObject p : list(t.getJSONArray("projects"))) projects.put(p.getInt("id"), p);
        for (JSONObject tb : list(t.getJSONArray("tables"))) tables.put(tb.getInt("id"), tb);
        JSONObject seedItems = load(dir, "items.json");
        // seed dates move by whole days, so that seedTime is today
        long shift = Math.floorDiv(now() - seedItems.optLong("seedTime", now()), 86400L) * 86400L;
        for (JSONObject it : list(seedItems.getJSONArray("items"))) {
            shiftItem(it, shift);
            items.put(it.getInt("id"), it);
        }
        for (JSONObject r : list(load(dir, "reports.json").getJSONArray("reports"))) {
            shift(r, "created", shift);
            if (r.optLong("lastRun") > 0) shift(r, "lastRun", shift);
            reports.put(r.getInt("id"), r);
        }
        apps = load(dir, "apps.json");
        JSONObject d = load(dir, "dashboards.json");
        dashboardsGroupId = d.getInt("groupId");
        for (JSONObject db : list(d.getJSONArray("dashboards"))) dashboards.put(db.getInt("id"), db);
        for (JSONObject c : list(load(dir, "calendars.json").getJSONArray("views"))) calendars.put(c.getInt("id"), c);
        JSONObject f = load(dir, "folders.json");
        for (JSONObject fo : list(f.getJSONArray("folders"))) folders.put(fo.getInt("id"), fo);
        for (JSONObject l : list(f.getJSONArray("links"))) links.put(l.getInt("id"), l);
        for (JSONObject n : list(load(dir, "notifications.json").getJSONArray("notifications"))) {
            shift(n, "timestamp", shift);
            notifications.put(n.getInt("id"), n);
        }
        analytics = load(dir, "analytics.json");
        for (JSONObject h : list(analytics.optJSONArray("history"))) shift(h, "startDate", shift * 1000);
        for (JSONObject a : list(analytics.optJSONArray("access"))) shift(a, "date", shift * 1000);
    }

    private static void shift(JSONObject o, String key, long by) {
        if (o.has(key)) put(o, key, o.optLong(key) + by);
    }

    /** Moves an item's dates: its date fields, last change, notes, attachments and history. */
    private void shiftItem(JSONObject item, long by) {
        shift(item, "lastModified", by);
        JSONObject table = tables.get(item.optInt("tableId"));
        JSONObject values = item.optJSONObject("values");
        if (table != null && values != null) {
            for (JSONObject f : list(table.optJSONArray("fields"))) {
                if (isDateType(f.optString("type"))) shift(values, f.optString("dbname"), by);
            }
        }
        for (String listName : new String[]{"notes", "attachments", "history"}) {
            for (JSONObject e : list(item.optJSONArray(listName))) shift(e, "date", by);
        }
    }

    /**
     * Loads the seed files: from the directory given, else from the class path folder server-data/
     * (where the build copies stubs/server/data), else from stubs/server/data under the working
     * directory.
     */
    public static Store load(File dir) {
        try {
            return new Store(dir);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("stand-in server: cannot load seed data: " + e, e);
        }
    }

    private static JSONObject load(File dir, String name) throws IOException, JSONException {
        String text = null;
        if (dir != null) {
            text = new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
        } else {
            InputStream in = Store.class.getClassLoader().getResourceAsStream("server-data/" + name);
            if (in != null) {
                try {
                    text = new String(Http.readAll(in), StandardCharsets.UTF_8);
                } finally {
                    in.close();
                }
            } else {
                File f = new File("stubs/server/data", name);
                text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            }
        }
        return new JSONObject(text);
    }

    synchronized int newId() {
        return nextId++;
    }

    synchronized int newLockId() {
        return nextLockId++;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    // ---------------------------------------------------------------- users

    JSONObject userByLogin(String login) {
        for (JSONObject u : users.values()) {
            if (u.optString("login").equalsIgnoreCase(login)) return u;
        }
        return null;
    }

    String userName(int id) {
        JSONObject u = users.get(id);
        return u == null ? "" : u.optString("name");
    }

    JSONObject author(int userId) {
        JSONObject u = users.get(userId);
        return obj("name", u == null ? "" : u.optString("name"), "id", userId,
                "avatar", u == null ? "" : u.optString("avatar"));
    }

    // ---------------------------------------------------------------- tables and fields

    JSONObject table(int id) {
        return tables.get(id);
    }

    JSONObject tableByUuid(String uuid) {
        for (JSONObject t : tables.values()) if (t.optString("uuid").equals(uuid)) return t;
        return null;
    }

    JSONObject projectByName(String name) {
        for (JSONObject p : projects.values()) if (p.optString("name").equalsIgnoreCase(name)) return p;
        return null;
    }

    static JSONObject field(JSONObject table, String dbname) {
        for (JSONObject f : list(table.optJSONArray("fields"))) if (f.optString("dbname").equals(dbname)) return f;
        return null;
    }

    static JSONObject field(JSONObject table, int id) {
        for (JSONObject f : list(table.optJSONArray("fields"))) if (f.optInt("id") == id) return f;
        return null;
    }

    static JSONObject transition(JSONObject table, int id) {
        for (JSONObject t : list(table.optJSONArray("transitions"))) if (t.optInt("id") == id) return t;
        return null;
    }

    static JSONObject state(JSONObject table, int id) {
        for (JSONObject s : list(table.optJSONArray("states"))) if (s.optInt("id") == id) return s;
        return null;
    }

    static boolean isSelectionType(String type) {
        switch (type) {
            case "selection": case "relational": case "subrelational": case "state": case "folder":
            case "user": case "project": case "binary":
                return true;
            default:
                return false;
        }
    }

    static boolean isMultiType(String type) {
        return type.equals("multirelational") || type.equals("multiselection")
                || type.equals("multigroup") || type.equals("multiusergroup");
    }

    static boolean isDateType(String type) {
        return type.equals("date") || type.equals("datetime") || type.equals("time");
    }

    /** The selections a field offers: its own, or the table's states, the users, the table's projects. */
    JSONArray selections(JSONObject table, JSONObject field) {
        JSONArray out = new JSONArray();
        String type = field.optString("type");
        if (type.equals("state")) {
            for (JSONObject s : list(table.optJSONArray("states"))) out.put(obj("id", s.optInt("id"), "name", s.optString("name")));
        } else if (type.equals("user") || type.equals("multiusergroup")) {
            for (JSONObject u : users.values()) out.put(obj("id", u.optInt("id"), "name", u.optString("name")));
        } else if (type.equals("project")) {
            for (JSONObject p : projects.values()) {
                if (p.optInt("tableId") == table.optInt("id")) out.put(obj("id", p.optInt("id"), "name", p.optString("name")));
            }
        } else {
            for (JSONObject s : list(field.optJSONArray("selections"))) {
                JSONObject c = obj("id", s.optInt("id"), "name", s.optString("name"));
                if (s.has("isDefault")) put(c, "isDefault", s.optBoolean("isDefault"));
                out.put(c);
            }
        }
        return out;
    }

    /** Name of a selection id of a field, or null. */
    String selectionName(JSONObject table, JSONObject field, int id) {
        for (JSONObject s : list(selections(table, field))) if (s.optInt("id") == id) return s.optString("name");
        return null;
    }

    // ---------------------------------------------------------------- items

    JSONObject item(int tableId, int recordId) {
        JSONObject it = items.get(recordId);
        return it != null && (tableId <= 0 || it.optInt("tableId") == tableId) ? it : null;
    }

    /** Deletes an item, as a user deleting it on the server does (offline sync then finds it gone). */
    public synchronized boolean deleteItem(int recordId) {
        return items.remove(recordId) != null;
    }

    static Object value(JSONObject item, String dbname) {
        JSONObject values = item.optJSONObject("values");
        return values == null ? null : values.opt(dbname);
    }

    String displayId(JSONObject item) {
        JSONObject table = table(item.optInt("tableId"));
        return (table == null ? "" : table.optString("prefix") + "-") + item.optInt("id");
    }

    boolean isActive(JSONObject item) {
        JSONObject table = table(item.optInt("tableId"));
        JSONObject s = table == null ? null : state(table, Http.toInt(value(item, "STATE"), 0));
        return s == null || !s.optBoolean("inactive", false);
    }

    /** A stored value as text for lists and searches. */
    String text(JSONObject item, String dbname) {
        JSONObject table = table(item.optInt("tableId"));
        if (dbname.equals("ISSUEID")) return displayId(item);
        if (dbname.equals("PROJECTID")) {
            JSONObject p = projects.get(item.optInt("projectId"));
            return p == null ? "" : p.optString("name");
        }
        Object v = value(item, dbname);
        if (v == null || table == null) return "";
        JSONObject field = field(table, dbname);
        if (field == null) return String.valueOf(v);
        String type = field.optString("type");
        if (isSelectionType(type)) {
            String name = selectionName(table, field, Http.toInt(v, 0));
            return name == null ? "" : name;
        }
        if (isMultiType(type) && v instanceof JSONArray) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < ((JSONArray) v).length(); i++) {
                String name = selectionName(table, field, ((JSONArray) v).optInt(i));
                if (name != null) sb.append(sb.length() > 0 ? ", " : "").append(name);
            }
            return sb.toString();
        }
        if (isDateType(type)) {
            return formatDate(Http.toLong(v, 0), field.optString("format", "yyyy-MM-dd HH:mm"));
        }
        return String.valueOf(v);
    }

    static String formatDate(long epochSeconds, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(epochSeconds * 1000));
    }

    /** Items the user may see, optionally of one table. */
    List<JSONObject> items(int tableId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject it : items.values()) {
            if (tableId <= 0 || it.optInt("tableId") == tableId) out.add(it);
        }
        return out;
    }

    void touch(JSONObject item) {
        put(item, "lastModified", Math.max(now(), item.optLong("lastModified") + 1));
    }

    JSONArray array(JSONObject o, String key) {
        JSONArray a = o.optJSONArray(key);
        if (a == null) {
            a = new JSONArray();
            put(o, key, a);
        }
        return a;
    }

    JSONObject newNote(int userId, String title, String text, boolean unrestricted) {
        return obj("id", newId(), "title", title, "text", text, "author", userId, "date", now(),
                "unrestricted", unrestricted);
    }

    /** Adds a notification for the owner of an item when someone else changed it. */
    void notifyOwner(JSONObject item, int changer, String title) {
        int owner = Http.toInt(value(item, "OWNER"), 0);
        if (owner <= 0 || owner == changer) return;
        int id = newId();
        notifications.put(id, obj("id", id, "user", owner, "itemId", item.optInt("id"), "title", title,
                "active", true, "timestamp", now()));
    }

    static JSONArray copy(JSONArray a) {
        try {
            return new JSONArray(a == null ? "[]" : a.toString());
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o == null ? "{}" : o.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    static JSONArray ids(Iterable<Integer> ids) {
        JSONArray a = arr();
        for (Integer i : ids) a.put(i);
        return a;
    }
}
