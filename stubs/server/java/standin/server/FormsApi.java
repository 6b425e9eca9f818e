/*
 * STAND-IN: part of the plain stand-in for the work-item server (not the real server program).
 * Form requests: submit/transition/state forms built from the table's field metadata and the
 * stored item, check-in (submit and transitions), unlock, selections and dependencies, notes
 * and attachments (attnote session, StoreForm posts, downloads).
 */
package standin.server;

import static standin.server.Http.arr;
import static standin.server.Http.errors;
import static standin.server.Http.json;
import static standin.server.Http.list;
import static standin.server.Http.obj;
import static standin.server.Http.put;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class FormsApi {

    enum Mode { SUBMIT, TRANSITION, VIEW }

    /** The largest file an upload may carry (a web server's usual request limit); larger ones are refused. */
    static final int MAX_UPLOAD_BYTES = 4 * 1024 * 1024;

    private static final Set<String> CONTROL_KEYS = new LinkedHashSet<>(java.util.Arrays.asList(
            "projectId", "tableId", "recordId", "isSubmit", "recLockId", "transId", "isGridTrans",
            "authUser", "authPassword", "!newnote"));

    private final Store store;

    FormsApi(Store store) {
        this.store = store;
    }

    // ------------------------------------------------------------------------------ lookups

    private JSONObject table(Http.Req r) {
        JSONObject t = store.table(r.i("tableId", 0));
        if (t == null && r.has("tableUUID")) t = store.tableByUuid(r.p("tableUUID"));
        if (t == null && r.has("projectId")) {
            JSONObject p = store.projects.get(r.i("projectId", 0));
            if (p != null) t = store.table(p.optInt("tableId"));
        }
        return t;
    }

    private JSONObject project(Http.Req r, JSONObject table) {
        JSONObject p = store.projects.get(r.i("projectId", 0));
        if (p == null && r.has("projectName")) p = store.projectByName(r.p("projectName"));
        if (p == null && table != null) {
            for (JSONObject pr : store.projects.values()) {
                if (pr.optInt("tableId") == table.optInt("id")) return pr;
            }
        }
        return p;
    }

    private static JSONObject formError(JSONObject request, String code, String msg) {
        JSONObject e = errors(code, msg, "");
        put(e, "request", request);
        return e;
    }

    // ------------------------------------------------------------------------------ forms

    /** JSONPage&Command=metadatasubmit: the ids and the field metadata of a project's submit form. */
    Http.Answer metadataSubmit(Http.Req r) {
        JSONObject table = table(r);
        JSONObject project = project(r, table);
        if (table == null || project == null) return json(errors("notfound", "Unknown project or table", ""));
        JSONObject submit = Store.transition(table, table.optInt("submitTransition"));
        JSONObject request = request(project, table, -1, submit.optInt("id"));
        JSONObject result = obj("metadata", metadata(table, submit, Mode.SUBMIT), "item", new JSONObject(),
                "formdata", new JSONArray());
        return json(obj("request", request, "result", result));
    }

    /**
     * A report's runtime parameters form: the table's fields named in the report's "runtime" list, editable, required
     * when in its "runtimeRequired" list, each named F<field id> (the name its value has in the report's request).
     */
    JSONObject runtimeForm(JSONObject report) {
        JSONObject table = store.table(report.optInt("tableId"));
        JSONObject project = null;
        for (JSONObject pr : store.projects.values()) if (project == null && pr.optInt("tableId") == table.optInt("id")) project = pr;
        JSONArray metadata = new JSONArray();
        JSONArray names = new JSONArray();
        for (JSONObject m : list(metadata(table, null, Mode.SUBMIT))) {
            if (!contains(report.optJSONArray("runtime"), m.optString("dbname"))) continue;
            put(m, "readonly", false);
            put(m, "required", contains(report.optJSONArray("runtimeRequired"), m.optString("dbname")));
            put(m, "dbname", "F" + m.optInt("id"));
            metadata.put(m);
            names.put(m.optString("dbname"));
        }
        JSONObject request = request(project, table, -1, 0);
        put(request, "title", report.optString("title"));
        JSONArray formdata = arr(obj("type", "Panel", "name", "Standard_Section", "display", "General", "children", names));
        return obj("request", request, "result", obj("metadata", metadata, "item", new JSONObject(), "formdata", formdata));
    }

    /** JSONPage&Command=checkoutsubmit: the submit form of a project. */
    Http.Answer checkoutSubmit(Http.Req r) {
        JSONObject table = table(r);
        JSONObject project = project(r, table);
        if (table == null || project == null) return json(errors("notfound", "Unknown project or table", ""));
        JSONObject submit = Store.transition(table, table.optInt("submitTransition"));
        return json(form(table, project, null, submit, Mode.SUBMIT, r.user));
    }

    /** JSONPage&Command=checkoutitem: a transition form; locks the item unless mobileOffline=1. */
    Http.Answer checkoutItem(Http.Req r) {
        JSONObject item = store.item(r.i("tableId", 0), r.i("recordid", 0));
        JSONObject table = item == null ? null : store.table(item.optInt("tableId"));
        JSONObject requestEcho = obj("projectId", r.i("projectId", 0), "tableId", r.i("tableId", 0),
                "recordId", r.i("recordid", 0), "transId", r.i("transid", 0));
        if (item == null) return json(formError(requestEcho, "itemnotfound", "Item not found"));
        JSONObject transition = Store.transition(table, r.i("transid", 0));
        if (transition == null || !available(transition, item)) {
            return json(formError(requestEcho, "invalidtransition", "This transition is not available for the item"));
        }
        boolean offline = r.has("mobileOffline");
        JSONObject lock = item.optJSONObject("lock");
        if (!offline) {
            if (lock != null && lock.optInt("user") != r.user.optInt("id") && !"1".equals(r.p("breaklock"))) {
                return json(formError(requestEcho, "lockedbyuser", store.userName(lock.optInt("user"))));
            }
            put(item, "lock", obj("user", r.user.optInt("id"), "lockId", store.newLockId(), "since", Store.now()));
        }
        JSONObject project = store.projects.get(item.optInt("projectId"));
        return json(form(table, project, item, transition, Mode.TRANSITION, r.user));
    }

    /** JSONPage&Command=viewitem: the state form (or only timeline and actions when formdata is not asked). */
    Http.Answer viewItem(Http.Req r) {
        JSONObject item = store.item(r.i("tableid", 0), r.i("recordid", 0));
        if (item == null) {
            return json(formError(obj("tableId", r.i("tableid", 0), "recordId", r.i("recordid", 0)), "itemnotfound", "Item not found"));
        }
        JSONObject table = store.table(item.optInt("tableId"));
        JSONObject project = store.projects.get(item.optInt("projectId"));
        JSONObject form = form(table, project, item, null, Mode.VIEW, r.user);
        if (!r.has("formdata")) {
            // the timeline request: timeline and actions only
            JSONObject result = form.optJSONObject("result");
            put(form, "result", obj("item", result.optJSONObject("item"), "timeline", result.optJSONArray("timeline"),
                    "actions", result.optJSONObject("actions")));
        }
        return json(form);
    }

    /** JSONPage&Command=getactions */
    Http.Answer actions(Http.Req r) {
        return json(obj("result", actions(store.item(r.i("tableId", 0), r.i("recordid", 0)))));
    }

    /** What the user may do on a form; chat only for a stored item with a chat channel. */
    private static JSONObject actions(JSONObject item) {
        return obj("canAddNote", true, "canAttachFile", true, "canAttachUrl", true, "canEmail", true,
                "canOpenChat", item != null && item.has("chat"));
    }

    private static boolean available(JSONObject transition, JSONObject item) {
        JSONArray from = transition.optJSONArray("from");
        int state = Http.toInt(Store.value(item, "STATE"), 0);
        for (int i = 0; from != null && i < from.length(); i++) if (from.optInt(i) == state) return true;
        return false;
    }

    private static JSONObject request(JSONObject project, JSONObject table, int recordId, int transId) {
        return obj("projectId", project.optInt("id"), "tableId", table.optInt("id"), "recordId", recordId,
                "transId", transId, "supportsMobile", true, "values", "n");
    }

    /** The whole form answer: request + result (metadata, item, formdata, actions, transitions, history, timeline). */
    JSONObject form(JSONObject table, JSONObject project, JSONObject item, JSONObject transition, Mode mode, JSONObject user) {
        int recordId = item == null ? -1 : item.optInt("id");
        int transId = transition == null ? 0 : transition.optInt("id");
        JSONObject result = obj("metadata", metadata(table, transition, mode),
                "item", itemJson(table, project, item, transition, mode, user),
                "formdata", formdata(table, transition, mode),
                "actions", actions(item),
                "formlogic", transition != null && transition.has("formlogic") ? transition.optJSONArray("formlogic") : new JSONArray());
        if (item != null) {
            put(result, "timeline", timeline(item, user));
            if (mode == Mode.VIEW) {
                JSONArray transitions = new JSONArray();
                for (JSONObject t : list(table.optJSONArray("transitions"))) {
                    if (!available(t, item)) continue;
                    transitions.put(obj("id", t.optInt("id"), "name", t.optString("name"), "isQuick", t.optBoolean("isQuick"),
                            "mobileOption", "AlwaysShow", "type", t.optString("type", "regular")));
                }
                put(result, "transitions", transitions);
                put(result, "statehistory", stateHistory(table, item));
            }
        }
        return obj("request", request(project, table, recordId, transId), "result", result);
    }

    private JSONArray metadata(JSONObject table, JSONObject transition, Mode mode) {
        JSONArray editable = transition == null ? new JSONArray() : transition.optJSONArray("fields");
        JSONArray required = transition == null ? new JSONArray() : transition.optJSONArray("required");
        JSONArray out = new JSONArray();
        for (JSONObject f : list(table.optJSONArray("fields"))) {
            JSONObject m = Store.copy(f);
            m.remove("selections");
            String type = f.optString("type");
            if (Store.isSelectionType(type) || Store.isMultiType(type)) put(m, "selections", store.selections(table, f));
            boolean canEdit = mode != Mode.VIEW && contains(editable, f.optString("dbname"));
            put(m, "readonly", !canEdit);
            put(m, "required", mode != Mode.VIEW && contains(required, f.optString("dbname")));
            out.put(m);
        }
        return out;
    }

    private static boolean contains(JSONArray a, String s) {
        for (int i = 0; a != null && i < a.length(); i++) if (s.equals(a.optString(i))) return true;
        return false;
    }

    private JSONObject itemJson(JSONObject table, JSONObject project, JSONObject item, JSONObject transition, Mode mode, JSONObject user) {
        JSONObject out = new JSONObject();
        put(out, "PROJECTID", obj("id", project.optInt("id"), "name", project.optString("name")));
        if (item == null) {
            // a new item: default values of the submit transition's fields
            put(out, "recordId", 0);
            put(out, "recLockId", 0);
            for (JSONObject f : list(table.optJSONArray("fields"))) {
                String type = f.optString("type");
                if (type.equals("file") || type.equals("url")) put(out, f.optString("dbname"), fileValue(null, f));
                if (!Store.isSelectionType(type)) continue;
                for (JSONObject s : list(store.selections(table, f))) {
                    if (s.optBoolean("isDefault")) put(out, f.optString("dbname"), obj("id", s.optInt("id"), "name", s.optString("name")));
                }
            }
            return out;
        }
        JSONObject lock = item.optJSONObject("lock");
        put(out, "recordId", item.optInt("id"));
        put(out, "recLockId", mode == Mode.TRANSITION && lock != null ? lock.optInt("lockId") : 0);
        put(out, "transId", transition == null ? 0 : transition.optInt("id"));
        if (transition != null && transition.optBoolean("authRequired")) put(out, "authRequired", true);
        if (transition != null && transition.optBoolean("itemRequired")) put(out, "itemRequired", true);
        if (transition != null && transition.optBoolean("fileRequired")) put(out, "fileRequired", true);
        put(out, "ISSUEID", store.displayId(item));
        put(out, "LASTMODIFIEDDATE", item.optLong("lastModified"));
        put(out, "ACTIVEINACTIVE", obj("id", store.isActive(item) ? 0 : 1, "name", store.isActive(item) ? "Active" : "Inactive"));
        for (JSONObject f : list(table.optJSONArray("fields"))) {
            String db = f.optString("dbname");
            if (db.equals("ISSUEID") || db.equals("PROJECTID")) continue;
            Object v = Store.value(item, db);
            String type = f.optString("type");
            if (type.equals("file") || type.equals("url")) {
                put(out, db, fileValue(item, f));
            } else if (v == null) {
                continue;
            } else if (Store.isSelectionType(type)) {
                int id = Http.toInt(v, 0);
                String name = store.selectionName(table, f, id);
                put(out, db, obj("id", id, "name", name == null ? "" : name));
            } else if (Store.isMultiType(type)) {
                JSONArray values = new JSONArray();
                JSONArray ids = v instanceof JSONArray ? (JSONArray) v : arr(v);
                for (int i = 0; i < ids.length(); i++) {
                    String name = store.selectionName(table, f, ids.optInt(i));
                    values.put(obj("id", ids.optInt(i), "name", name == null ? "" : name));
                }
                put(out, db, values);
            } else if (Store.isDateType(type)) {
                put(out, db, Http.toLong(v, 0));
            } else {
                put(out, db, String.valueOf(v));
            }
        }
        return out;
    }

    /** A file field's value: {"none", "fileobjlist":[...]} from the item's "fieldFiles". */
    private JSONObject fileValue(JSONObject item, JSONObject field) {
        JSONArray files = new JSONArray();
        if (item != null) {
            for (JSONObject a : list(item.optJSONArray("fieldFiles"))) {
                if (a.optInt("fieldId") != field.optInt("id")) continue;
                files.put(fileObj(a));
            }
        }
        return obj("none", "(None)", "fileobjlist", files, "fileobjtemplist", new JSONArray());
    }

    private JSONObject fileObj(JSONObject a) {
        JSONObject o = obj("fileobjid", a.optInt("id"), "label", a.optString("title"),
                "url", url(a), "adder", obj("username", store.userName(a.optInt("author")), "userid", a.optInt("author")),
                "lastupdatedate", Store.formatDate(a.optLong("date"), ReportsApi.DATE_TIME_FORMAT),
                "lastupdatedateInternal", "/DATE(" + a.optLong("date") * 1000 + ")/",
                "filesizebytes", size(a), "filesize", Math.max(1, size(a) / 1024) + " KB");
        if ("file".equals(a.optString("type"))) put(o, "filename", a.optString("filename"));
        return o;
    }

    private JSONArray formdata(JSONObject table, JSONObject transition, Mode mode) {
        JSONArray main = new JSONArray();
        if (mode == Mode.VIEW) {
            // a layout entry is a field name or a section object (tabs) placed as it is
            for (int i = 0; i < table.optJSONArray("layout").length(); i++) main.put(table.optJSONArray("layout").opt(i));
        } else {
            Set<String> names = new LinkedHashSet<>();
            if (mode == Mode.TRANSITION) {
                names.add("ISSUEID");
                names.add("TITLE");
                names.add("STATE");
            }
            for (int i = 0; i < transition.optJSONArray("fields").length(); i++) names.add(transition.optJSONArray("fields").optString(i));
            for (String n : names) {
                // a field with an input mask is placed with its mask
                JSONObject f = Store.field(table, n);
                main.put(f != null && f.has("mask") ? obj("type", "field", "name", n, "mask", f.optString("mask")) : n);
            }
            // form controls (edit box, list box, label, link, image, button) of the transition
            for (JSONObject c : list(transition.optJSONArray("controls"))) main.put(c);
        }
        JSONArray out = arr(obj("type", "Panel", "name", "Standard_Section", "display", "General", "children", main));
        out.put(obj("type", "Panel", "name", "Notes_Section", "display", "Notes", "flavor", "Notes"));
        out.put(obj("type", "Panel", "name", "Attachments_Section", "display", "Attachments", "flavor", "Attachments"));
        if (mode == Mode.VIEW) {
            out.put(obj("type", "Panel", "name", "History_Section", "display", "State Change History", "flavor", "StateChangeHistory"));
        }
        return out;
    }

    private JSONArray stateHistory(JSONObject table, JSONObject item) {
        JSONArray out = new JSONArray();
        for (JSONObject h : list(item.optJSONArray("history"))) {
            JSONObject s = Store.state(table, h.optInt("state"));
            out.put(obj("state", s == null ? "" : s.optString("name"),
                    "date", Store.formatDate(h.optLong("date"), ReportsApi.DATE_TIME_FORMAT),
                    "transition", h.optString("transition"),
                    "owner", obj("name", store.userName(h.optInt("owner"))),
                    "changer", obj("name", store.userName(h.optInt("changer")))));
        }
        return out;
    }

    /** Notes (type note) and record attachments (file, link), oldest first. */
    private JSONArray timeline(JSONObject item, JSONObject user) {
        List<JSONObject> entries = new ArrayList<>();
        for (JSONObject n : list(item.optJSONArray("notes"))) {
            entries.add(obj("type", "note", "id", n.optInt("id"), "title", n.optString("title"),
                    "content", n.optString("text").replace("\n", "<br>"),
                    "date", Store.formatDate(n.optLong("date"), ReportsApi.DATE_TIME_FORMAT), "timestamp", n.optLong("date"),
                    "isUnrestricted", n.optBoolean("unrestricted", true), "url", "",
                    "author", store.author(n.optInt("author")),
                    "privileges", obj("canDelete", n.optInt("author") == user.optInt("id"), "canEdit", n.optInt("author") == user.optInt("id"))));
        }
        for (JSONObject a : list(item.optJSONArray("attachments"))) {
            JSONObject e = obj("type", a.optString("type", "file"), "id", a.optInt("id"), "title", a.optString("title"),
                    "date", Store.formatDate(a.optLong("date"), ReportsApi.DATE_TIME_FORMAT), "timestamp", a.optLong("date"),
                    "isUnrestricted", a.optBoolean("unrestricted", true), "url", url(a),
                    "author", store.author(a.optInt("author")), "filesize", size(a),
                    "privileges", obj("canDelete", true, "canEdit", true));
            if (isImage(a)) put(e, "showImage", true);
            entries.add(e);
        }
        entries.sort((x, y) -> Long.compare(x.optLong("timestamp"), y.optLong("timestamp")));
        JSONArray out = new JSONArray();
        for (JSONObject e : entries) out.put(e);
        return out;
    }

    private static String url(JSONObject attachment) {
        return "link".equals(attachment.optString("type")) ? attachment.optString("url")
                : "/tmtrack/tmtrack.dll?AttachmentPage&AttachmentID=" + attachment.optInt("id");
    }

    private static boolean isImage(JSONObject a) {
        String n = a.optString("filename").toLowerCase();
        return n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".gif");
    }

    private static int size(JSONObject a) {
        return bytes(a).length;
    }

    private static byte[] bytes(JSONObject a) {
        if (a.has("data")) return Base64.getDecoder().decode(a.optString("data"));
        return a.optString("text", "").getBytes(StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------------------------------ check-in

    /** POST JSONPage&command=checkinitem: a new item (isSubmit) or a transition of a stored one. */
    Http.Answer checkinItem(Http.Req r) {
        JSONArray items = r.json().optJSONArray("items");
        JSONArray results = new JSONArray();
        for (JSONObject in : list(items)) results.put(checkin(in, r.user));
        return json(obj("results", results));
    }

    private JSONObject checkin(JSONObject in, JSONObject user) {
        int userId = user.optInt("id");
        JSONObject table = store.table(in.optInt("tableId"));
        if (table == null) return errors("tablenotfound", "Unknown table " + in.optInt("tableId"), "");
        boolean isNew = in.optBoolean("isSubmit") || in.optInt("recordId", -1) <= 0;
        JSONObject transition = Store.transition(table, isNew ? table.optInt("submitTransition") : in.optInt("transId"));
        if (transition == null) return errors("invalidtransition", "Unknown transition " + in.optInt("transId"), "");
        JSONObject item;
        if (isNew) {
            JSONObject project = store.projects.get(in.optInt("projectId"));
            if (project == null || project.optInt("tableId") != table.optInt("id")) {
                return errors("projectnotfound", "Unknown project " + in.optInt("projectId"), "");
            }
            item = obj("id", 0, "tableId", table.optInt("id"), "projectId", project.optInt("id"), "values", new JSONObject());
        } else {
            item = store.item(table.optInt("id"), in.optInt("recordId"));
            if (item == null) return errors("itemnotfound", "Item " + in.optInt("recordId") + " not found", "");
            if (!available(transition, item)) return errors("invalidtransition", "This transition is not available for the item", "");
            JSONObject lock = item.optJSONObject("lock");
            if (lock != null && lock.optInt("lockId") != in.optInt("recLockId") && lock.optInt("user") != userId) {
                return errors("lockedbyuser", store.userName(lock.optInt("user")), "");
            }
        }
        if (transition.optBoolean("authRequired")) {
            // a signed transition: the user name and password typed on the form must be the user's own
            JSONObject signer = store.userByLogin(in.optString("authUser"));
            if (signer == null || signer.optInt("id") != userId || !signer.optString("password").equals(in.optString("authPassword"))) {
                return errors("badsignature", "Wrong user name or password", "");
            }
        }
        if (!isNew && "delete".equals(transition.optString("type"))) {
            store.items.remove(item.optInt("id"));
            return obj("projectid", item.optInt("projectId"), "tableid", item.optInt("tableId"), "recordid", item.optInt("id"));
        }
        // the new values, checked against the fields the transition may change
        JSONObject values = Store.copy(item.optJSONObject("values"));
        JSONArray editable = transition.optJSONArray("fields");
        Iterator<String> keys = in.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (CONTROL_KEYS.contains(key)) continue;
            JSONObject f = Store.field(table, key);
            if (f == null || !contains(editable, key)) continue;
            Object v = fromForm(f, in.opt(key));
            if (v == null) values.remove(key);
            else put(values, key, v);
        }
        JSONArray problems = new JSONArray();
        for (int i = 0; i < transition.optJSONArray("required").length(); i++) {
            String db = transition.optJSONArray("required").optString(i);
            Object v = values.opt(db);
            if (v == null || String.valueOf(v).trim().isEmpty()) {
                JSONObject f = Store.field(table, db);
                problems.put(obj("dbName", db, "msg", (f == null ? db : f.optString("name")) + " is required"));
            }
        }
        if (problems.length() > 0) {
            return obj("error", obj("type", "validation", "msg", "Please fill in the required fields", "errorfields", problems));
        }

        long now = Store.now();
        if (transition.optInt("to") != 0) put(values, "STATE", transition.optInt("to"));
        if (isNew) {
            int id = store.newId();
            put(item, "id", id);
            put(values, "SUBMITTER", userId);
            put(values, "SUBMITDATE", now);
            store.items.put(id, item);
            // attachments added on the submit form before the item existed
            List<JSONObject> pending = store.pendingAttachments.remove(userId);
            if (pending != null) {
                for (JSONObject a : pending) {
                    if (a.optInt("tableId") != table.optInt("id")) continue;
                    a.remove("tableId");
                    String listName = a.has("fieldId") ? "fieldFiles" : "note".equals(a.optString("type")) ? "notes" : "attachments";
                    store.array(item, listName).put(a);
                }
            }
        }
        put(item, "values", values);
        String note = in.optString("!newnote", "");
        if (!note.trim().isEmpty()) store.array(item, "notes").put(store.newNote(userId, transition.optString("name"), note.replace("\r", "\n"), true));
        if (transition.optInt("to") != 0 || isNew) {
            store.array(item, "history").put(obj("state", Http.toInt(values.opt("STATE"), 0), "transition", transition.optString("name"),
                    "owner", Http.toInt(values.opt("OWNER"), 0), "changer", userId, "date", now));
        }
        item.remove("lock");
        store.touch(item);
        store.notifyOwner(item, userId, isNew ? "Submitted" : transition.optString("name"));
        JSONObject result = obj("projectid", item.optInt("projectId"), "tableid", item.optInt("tableId"), "recordid", item.optInt("id"));
        // a chained transition ("next" in the data): its form comes with the answer, the item locked for it
        JSONObject next = Store.transition(table, transition.optInt("next"));
        if (next != null && available(next, item)) {
            put(item, "lock", obj("user", userId, "lockId", store.newLockId(), "since", now));
            // the next form's metadata, item, formdata... sit beside the next* keys
            JSONObject form = form(table, store.projects.get(item.optInt("projectId")), item, next, Mode.TRANSITION, user).optJSONObject("result");
            put(form, "nextTransName", next.optString("name"));
            put(form, "nextTransId", next.optInt("id"));
            put(form, "nextTransIsQuick", next.optBoolean("isQuick"));
            put(form, "nextTransType", next.optString("type", "regular"));
            put(result, "nextTransition", form);
        }
        return result;
    }

    /** A value as the app sends it (ids, [ids], epoch-second text, text with \r) to the stored form. */
    private static Object fromForm(JSONObject field, Object v) {
        if (v == null || v == JSONObject.NULL) return null;
        String type = field.optString("type");
        if (Store.isSelectionType(type)) {
            int id = v instanceof JSONObject ? ((JSONObject) v).optInt("id") : Http.toInt(v, 0);
            return id > 0 ? id : null;
        }
        if (Store.isMultiType(type)) {
            JSONArray ids = new JSONArray();
            JSONArray in = v instanceof JSONArray ? (JSONArray) v : arr(v);
            for (int i = 0; i < in.length(); i++) {
                Object o = in.opt(i);
                ids.put(o instanceof JSONObject ? ((JSONObject) o).optInt("id") : Http.toInt(o, 0));
            }
            return ids.length() == 0 ? null : ids;
        }
        if (Store.isDateType(type)) {
            long t = Http.toLong(v, Long.MIN_VALUE);
            return t == Long.MIN_VALUE ? null : t;
        }
        if (type.equals("file") || type.equals("url")) return null;
        String s = String.valueOf(v).replace("\r\n", "\n").replace('\r', '\n');
        return s.isEmpty() ? null : s;
    }

    /** POST JSONPage&command=unlockitem: frees the lock ("notlocked" when there is none). */
    Http.Answer unlockItem(Http.Req r) {
        JSONArray results = new JSONArray();
        for (JSONObject in : list(r.json().optJSONArray("items"))) {
            JSONObject item = store.item(in.optInt("tableId"), in.optInt("recordId"));
            if (item == null) {
                results.put(errors("itemnotfound", "Item " + in.optInt("recordId") + " not found", ""));
            } else if (item.optJSONObject("lock") == null) {
                results.put(errors("notlocked", "The item is not locked", ""));
            } else if (item.optJSONObject("lock").optInt("lockId") != in.optInt("recLockId")
                    && item.optJSONObject("lock").optInt("user") != r.user.optInt("id")) {
                results.put(errors("lockedbyuser", store.userName(item.optJSONObject("lock").optInt("user")), ""));
            } else {
                item.remove("lock");
                results.put(obj("projectid", item.optInt("projectId"), "tableid", item.optInt("tableId"), "recordid", item.optInt("id")));
            }
        }
        return json(obj("results", results));
    }

    // ------------------------------------------------------------------------------ selections

    private JSONObject fieldOf(Http.Req r, int fieldId) {
        JSONObject table = table(r);
        if (table == null) {
            for (JSONObject t : store.tables.values()) if (Store.field(t, fieldId) != null) table = t;
        }
        return table;
    }

    /** JSONPage&command=getselections&fieldid=[&masterval=]&keywords= */
    Http.Answer selections(Http.Req r) {
        int fieldId = r.i("fieldid", 0);
        JSONObject table = fieldOf(r, fieldId);
        JSONObject field = table == null ? null : Store.field(table, fieldId);
        if (field == null) return json(errors("fieldnotfound", "Unknown field " + fieldId, ""));
        String keywords = r.p("keywords", "").toLowerCase();
        int master = r.i("masterval", 0);
        JSONArray out = new JSONArray();
        for (JSONObject s : selectionsFor(table, field, master)) {
            if (!keywords.isEmpty() && !s.optString("name").toLowerCase().contains(keywords)) continue;
            out.put(s);
        }
        return json(obj("result", obj("metadata", arr(obj("id", fieldId, "subtype", "", "selections", out)))));
    }

    private List<JSONObject> selectionsFor(JSONObject table, JSONObject field, int master) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray own = field.optJSONArray("selections");
        if (master > 0 && own != null) {
            for (JSONObject s : list(own)) {
                if (!s.has("master") || s.optInt("master") == master) out.add(obj("id", s.optInt("id"), "name", s.optString("name")));
            }
            return out;
        }
        return list(store.selections(table, field));
    }

    /** JSONPage&command=getdependencies&fieldid=<master>&values=<selected id>: the slaves' selections */
    Http.Answer dependencies(Http.Req r) {
        int fieldId = r.i("fieldid", 0);
        JSONObject table = fieldOf(r, fieldId);
        JSONObject master = table == null ? null : Store.field(table, fieldId);
        if (master == null) return json(errors("fieldnotfound", "Unknown field " + fieldId, ""));
        int value = r.i("values", 0);
        JSONArray metadata = new JSONArray();
        JSONArray slaves = master.optJSONArray("slaveFieldIds");
        for (int i = 0; slaves != null && i < slaves.length(); i++) {
            JSONObject slave = Store.field(table, slaves.optInt(i));
            if (slave == null) continue;
            JSONArray sel = new JSONArray();
            for (JSONObject s : selectionsFor(table, slave, value)) sel.put(s);
            metadata.put(obj("id", slave.optInt("id"), "selections", sel));
        }
        return json(obj("result", obj("metadata", metadata)));
    }

    /** JSONPage&command=getallpossibledependencies&fieldid=<master>: every master value's slave values */
    Http.Answer allPossibleDependencies(Http.Req r) {
        int fieldId = r.i("fieldid", 0);
        JSONObject table = fieldOf(r, fieldId);
        JSONObject master = table == null ? null : Store.field(table, fieldId);
        if (master == null) return json(errors("fieldnotfound", "Unknown field " + fieldId, ""));
        JSONArray masterSelections = store.selections(table, master);
        JSONArray fields = new JSONArray();
        JSONArray slaves = master.optJSONArray("slaveFieldIds");
        for (int i = 0; slaves != null && i < slaves.length(); i++) {
            JSONObject slave = Store.field(table, slaves.optInt(i));
            if (slave == null) continue;
            JSONArray ms = new JSONArray();
            for (JSONObject m : list(masterSelections)) {
                JSONArray dp = new JSONArray();
                for (JSONObject s : selectionsFor(table, slave, m.optInt("id"))) dp.put(s.optInt("id"));
                ms.put(obj("msid", m.optInt("id"), "dpids", dp, "dfids", new JSONArray(), "dfspecialid", false));
            }
            fields.put(obj("id", slave.optInt("id"), "fldtypelabel", "Single Selection",
                    "selections", store.selections(table, slave), "msselections", ms));
        }
        return json(obj("masterfld", obj("selections", masterSelections), "dependencies", obj("fields", fields)));
    }

    /**
     * JSONPage&command=getautoassignmetadata&projectid=&transitionid=: each field of the transition
     * with an "autoAssign" entry in the table data, and the ids of its input fields.
     */
    Http.Answer autoAssignMetadata(Http.Req r) {
        JSONObject table = table(r);
        JSONObject transition = table == null ? null : Store.transition(table, r.i("transitionid", 0));
        JSONObject result = new JSONObject();
        for (JSONObject f : list(table == null ? null : table.optJSONArray("fields"))) {
            JSONObject aa = f.optJSONObject("autoAssign");
            if (aa == null || transition == null || !contains(transition.optJSONArray("fields"), f.optString("dbname"))) continue;
            put(result, String.valueOf(f.optInt("id")), aa.optJSONArray("inputs"));
        }
        return json(obj("result", result));
    }

    /**
     * POST JSONPage&command=aapredict, body {"inputFields":{"id":"text"},"outputFields":[ids]}: for each
     * output field the values of its "autoAssign" rules whose word is in one of the input texts.
     */
    Http.Answer autoAssignPredict(Http.Req r) {
        JSONObject table = table(r);
        JSONObject body = r.json();
        JSONObject inputs = body.optJSONObject("inputFields");
        JSONArray outputs = body.optJSONArray("outputFields");
        JSONObject result = obj("root", obj("children", outputs == null ? new JSONArray() : outputs));
        for (int i = 0; table != null && outputs != null && i < outputs.length(); i++) {
            JSONObject f = Store.field(table, outputs.optInt(i));
            JSONObject aa = f == null ? null : f.optJSONObject("autoAssign");
            if (aa == null) continue;
            JSONArray values = new JSONArray();
            for (JSONObject rule : list(aa.optJSONArray("rules"))) {
                boolean hit = false;
                for (Iterator<String> k = inputs == null ? java.util.Collections.emptyIterator() : inputs.keys(); k.hasNext(); ) {
                    hit |= inputs.optString(k.next()).toLowerCase().contains(rule.optString("word").toLowerCase());
                }
                if (!hit) continue;
                int id = rule.optInt("value");
                values.put(obj("id", id, "name", store.selectionName(table, f, id), "override", rule.optBoolean("override"),
                        "parentValues", new JSONArray()));
            }
            put(result, String.valueOf(f.optInt("id")), obj("values", values, "children", new JSONArray()));
        }
        return json(obj("result", result));
    }

    // ------------------------------------------------------------------------------ attachments

    /** IssuePage&Template=attnote|email|viewwrapper */
    Http.Answer issuePage(Http.Req r) {
        String template = r.p("Template", "").toLowerCase();
        if (template.equals("attnote")) {
            String sid = Long.toHexString(Double.doubleToLongBits(Math.random())) + r.user.optInt("id");
            return Http.html("<html><body><form method=\"post\" action=\"tmtrack.dll?sid=" + sid
                    + "&StoreForm\"><input type=\"hidden\" name=\"RecordId\" value=\"" + r.i("RecordId", 0)
                    + "\"></form></body></html>");
        }
        if (template.equals("email")) {
            JSONObject item = store.item(r.i("TableId", 0), r.i("RecordId", 0));
            String title = item == null ? "" : store.displayId(item) + " " + store.text(item, "TITLE");
            String to = "";
            String contact = r.p("ContactId", "");
            if (contact.startsWith("U")) {
                JSONObject u = store.users.get(Http.toInt(contact.substring(1), 0));
                if (u != null) to = u.optString("email");
            }
            return Http.html("<html><body><a href=\"mailto:" + to + "?Subject=" + title.replace(" ", "%20")
                    + "&amp;Body=See%20item%20" + (item == null ? "" : store.displayId(item)) + "\">Send</a></body></html>");
        }
        JSONObject item = store.item(r.i("TableId", 0), r.i("RecordId", 0));
        return Http.html("<html><body><h1>" + (item == null ? "Item not found" : store.displayId(item) + " "
                + store.text(item, "TITLE")) + "</h1></body></html>");
    }

    /** POST ?sid=&StoreForm&json: notes, record attachments (file, link) and file/url field entries. */
    Http.Answer storeForm(Http.Req r) {
        int userId = r.user.optInt("id");
        String storeType = r.f("StoreType");
        int recordId = r.fi("RecordId", 0);
        int tableId = r.fi("TableId", 0);
        int currId = r.fi("CurrId", 0);
        int fieldId = r.fi("FieldId", 0);
        JSONObject item = recordId > 0 ? store.item(tableId, recordId) : null;
        if (recordId > 0 && item == null) return json(errors("itemnotfound", "Item " + recordId + " not found", ""));
        List<JSONObject> pending = store.pendingAttachments.computeIfAbsent(userId, k -> new ArrayList<>());

        if (storeType.equalsIgnoreCase("Notes")) {
            JSONObject note = currId != 0 ? find(item, pending, "notes", currId) : null;
            if (note == null) {
                note = store.newNote(userId, r.f("Title"), r.f("Text"), !r.f("AccessType").isEmpty());
                add(item, pending, "notes", note, tableId);
            } else {
                put(note, "title", r.f("Title"));
                put(note, "text", r.f("Text"));
            }
            if (item != null) store.touch(item);
            return json(obj("Status", "OK", "title", note.optString("title"),
                    "path", "/tmtrack/tmtrack.dll?AttachmentPage&AttachmentID=" + note.optInt("id")));
        }

        boolean field = storeType.startsWith("FileObject") || storeType.equalsIgnoreCase("URLObject");
        String listName = field ? "fieldFiles" : "attachments";
        if (!r.f("DeleteAction").isEmpty() || storeType.endsWith(".Delete")) {
            int id = currId != 0 ? currId : r.fi("Id2", 0);
            boolean removed = remove(item, pending, listName, id) || remove(item, pending, "notes", id);
            if (item != null) store.touch(item);
            return removed ? json(obj("Status", "OK", "path", ""))
                    : json(errors("attachmentnotfound", "Attachment " + id + " not found", ""));
        }
        Http.Upload upload = r.files.get("File");
        if (upload != null && upload.bytes.length > MAX_UPLOAD_BYTES) {
            return json(errors("filetoolarge", "The file is larger than " + MAX_UPLOAD_BYTES / 1024 + " KB", ""));
        }
        JSONObject a = currId != 0 ? find(item, pending, listName, currId) : null;
        boolean isNew = a == null;
        if (isNew) {
            a = obj("id", store.newId(), "author", userId, "date", Store.now());
            if (field) put(a, "fieldId", fieldId);
        }
        put(a, "title", r.f("Title"));
        put(a, "unrestricted", !r.f("AccessType").isEmpty());
        Http.Upload file = r.files.get("File");
        if (!r.f("Url").isEmpty() || storeType.equalsIgnoreCase("URLObject")) {
            put(a, "type", "link");
            put(a, "url", r.f("Url"));
        } else if (file != null && (file.bytes.length > 0 || isNew)) {
            put(a, "type", "file");
            put(a, "filename", file.fileName);
            put(a, "contentType", file.contentType);
            put(a, "data", Base64.getEncoder().encodeToString(file.bytes));
        }
        if (a.optString("title").isEmpty()) put(a, "title", a.optString("filename"));   // untitled: named after its file
        put(a, "date", Store.now());
        if (isNew) add(item, pending, listName, a, tableId);
        if (item != null) store.touch(item);
        if (field) return json(obj("Status", "OK", "fileobjlist", arr(fileObj(a))));
        return json(obj("Status", "OK", "title", a.optString("title"), "path", url(a)));
    }

    private JSONObject find(JSONObject item, List<JSONObject> pending, String listName, int id) {
        List<JSONObject> candidates = item != null ? list(item.optJSONArray(listName)) : pending;
        for (JSONObject o : candidates) if (o.optInt("id") == id) return o;
        return null;
    }

    private void add(JSONObject item, List<JSONObject> pending, String listName, JSONObject o, int tableId) {
        if (item != null) {
            store.array(item, listName).put(o);
        } else {
            put(o, "tableId", tableId);
            if (listName.equals("notes")) put(o, "type", "note");
            pending.add(o);
        }
    }

    private boolean remove(JSONObject item, List<JSONObject> pending, String listName, int id) {
        if (item == null) return pending.removeIf(o -> o.optInt("id") == id);
        JSONArray a = item.optJSONArray(listName);
        for (int i = 0; a != null && i < a.length(); i++) {
            if (a.optJSONObject(i).optInt("id") == id) {
                a.remove(i);
                return true;
            }
        }
        return false;
    }

    /** tmtrack.dll?AttachmentPage&AttachmentID=: the stored file's bytes. */
    Http.Answer attachmentFile(Http.Req r) {
        int id = r.i("AttachmentID", 0);
        for (JSONObject item : store.items.values()) {
            for (String listName : new String[]{"attachments", "fieldFiles"}) {
                for (JSONObject a : list(item.optJSONArray(listName))) {
                    if (a.optInt("id") != id) continue;
                    String type = a.optString("contentType", a.optString("filename").endsWith(".txt") ? "text/plain" : "application/octet-stream");
                    return new Http.Answer(200, type, bytes(a))
                            .header("Content-Disposition", "attachment; filename=" + a.optString("filename", "file"));
                }
            }
            for (JSONObject n : list(item.optJSONArray("notes"))) {
                if (n.optInt("id") == id) return Http.html("<html><body>" + n.optString("text") + "</body></html>");
            }
        }
        return json(404, errors("attachmentnotfound", "Attachment " + id + " not found", ""));
    }

    /** /commonsvc/chatops/channel?tableId=&recordId=: the item's chat channel (state, server type, URIs). */
    Http.Answer chatChannel(Http.Req r) {
        JSONObject item = store.item(r.i("tableId", 0), r.i("recordId", 0));
        JSONObject chat = item == null ? null : item.optJSONObject("chat");
        if (chat == null) return json(obj("status", "ERROR", "results", "No chat channel for this item"));
        return json(obj("results", chat));
    }
}
