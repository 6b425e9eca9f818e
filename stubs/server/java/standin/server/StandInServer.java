/*
 * STAND-IN: the plain stand-in for the work-item server (not the real server program).
 * It answers the requests the app makes, in the formats its parsers read, from data held in memory
 * and seeded from the JSON files in stubs/server/data. JDK HTTP server only; org.json for JSON
 * (on the test class path through Robolectric's android-all).
 *
 * Binds 127.0.0.1 on the port given (0 = a free port). Credentials come through a 401 "Basic"
 * challenge (realm not "TeamTrack", so the app answers with Basic, not NTLM); every other JSON
 * request needs the token handed out by getssotoken in the "Alfssoauthntoken" header. Answers are
 * never compressed; errors go in the JSON body.
 *
 * In a test:   StandInServer server = StandInServer.start(0); ... server.url() ... server.stop();
 * Alone:       java -cp target/test-classes:<android-all jar> standin.server.StandInServer 8080 [data dir]
 */
package standin.server;

import static standin.server.Http.errors;
import static standin.server.Http.json;
import static standin.server.Http.obj;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class StandInServer {

    /** One handler per request shape. */
    interface Handler {
        Http.Answer handle(Http.Req r) throws Exception;
    }

    /** The body the app takes for an expired or missing token (NetInteract.isAuthError). */
    static final String TOKEN_REQUIRED = "{\"status\":\"ERROR\",\"results\":\"Valid Security token required for this operation\"}";

    private final HttpServer http;
    private final ExecutorService executor;
    private final Store store;
    private final Map<String, Integer> tokens = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final SecureRandom random = new SecureRandom();
    private final boolean verbose = Boolean.getBoolean("standin.verbose");

    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private final Map<Pattern, Handler> patternRoutes = new LinkedHashMap<>();
    private final Map<String, Handler> commands = new LinkedHashMap<>();

    private final HomeApi home;
    private final ReportsApi reportsApi;
    private final FormsApi forms;
    private final MiscApi misc;

    private StandInServer(int port, Store store, SSLContext tls) throws IOException {
        this.store = store;
        this.home = new HomeApi(store);
        this.reportsApi = new ReportsApi(store);
        this.forms = new FormsApi(store);
        this.reportsApi.forms = forms;
        this.misc = new MiscApi(store);
        register();
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (tls == null) {
            http = HttpServer.create(address, 0);
        } else {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            http = https;
        }
        http.createContext("/", this::exchange);
        executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            t.setUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
            return t;
        });
        http.setExecutor(executor);
        http.start();
    }

    /** Starts the stand-in on 127.0.0.1:port (0 = a free port) with the seed data from the class path. */
    public static StandInServer start(int port) {
        return start(port, null);
    }

    /** Starts the stand-in with the seed data of a directory (null = class path server-data/). */
    public static StandInServer start(int port, File dataDir) {
        try {
            return new StandInServer(port, Store.load(dataDir), null);
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server: cannot bind 127.0.0.1:" + port, e);
        }
    }

    /**
     * Starts the stand-in speaking HTTPS with a self-signed certificate for 127.0.0.1, made now by the
     * JDK's keytool: a certificate no trust store knows, as an in-house server presents.
     */
    public static StandInServer startHttps(int port) {
        try {
            File dir = java.nio.file.Files.createTempDirectory("standin-tls").toFile();
            File store = new File(dir, "server.p12");
            char[] password = "standin".toCharArray();
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                    "-dname", "CN=127.0.0.1, O=Work items stand-in", "-ext", "san=ip:127.0.0.1", "-validity", "2",
                    "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "standin", "-keypass", "standin")
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IllegalStateException("keytool: " + out);
            java.security.KeyStore keys = java.security.KeyStore.getInstance("PKCS12", "SUN");
            try (java.io.FileInputStream in = new java.io.FileInputStream(store)) {
                keys.load(in, password);
            }
            // the first TLS provider: in a test under Robolectric the same one as the app's side (Conscrypt)
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            return new StandInServer(port, Store.load(null), tls);
        } catch (IOException | InterruptedException | java.security.GeneralSecurityException e) {
            throw new IllegalStateException("stand-in server: cannot start HTTPS on 127.0.0.1:" + port, e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The host to type into the app's login screen. */
    private static final File ENG_TRAINEDDATA = new File("/usr/share/tesseract-ocr/5/tessdata/eng.traineddata");

    public String url() {
        return (http instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public Store store() {
        return store;
    }

    /** Every request seen, as "METHOD /path?query", oldest first. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Forgets every token handed out: the next request with a token gets the auth-error answer. */
    public void expireSessions() {
        tokens.clear();
    }

    /** Changes a user's password (the app then fails its silent re-login). */
    public void setPassword(String login, String password) {
        JSONObject u = store.userByLogin(login);
        if (u != null) Http.put(u, "password", password);
    }

    // ------------------------------------------------------------------------------ routing

    private void register() {
        routes.put("/commonsvc/workcenter/property/bytype/brandingheader", home::branding);
        routes.put("/commonsvc/workcenter/userpreferences/locale", this::locale);
        // OCR languages (the app's "ocr_languages_url" setting points here): a file list in the form the app reads,
        // and Debian's English trained data where tesseract-ocr-eng is installed
        routes.put("/ocr/languages", r -> json(new org.json.JSONArray().put(obj("type", "file", "name", "eng.traineddata",
                "size", ENG_TRAINEDDATA.length(), "download_url", url() + "/ocr/eng.traineddata"))));
        routes.put("/ocr/eng.traineddata", r -> ENG_TRAINEDDATA.isFile()
                ? new Http.Answer(200, "application/octet-stream", java.nio.file.Files.readAllBytes(ENG_TRAINEDDATA.toPath()))
                : json(404, errors("notfound", "No trained data here", "")));
        routes.put("/jsonapi/getversion", r -> json(obj("version", "Version " + store.server.optString("version"))));
        routes.put("/commonsvc/workcenter/menuitem/top", home::topApps);
        routes.put("/commonsvc/workcenter/appinfo", home::appInfo);
        routes.put("/commonsvc/workcenter/menuitem/all", home::menuAll);
        routes.put("/commonsvc/workcenter/menuitem/update", home::menuUpdate);
        routes.put("/commonsvc/workcenter/menuitem/create", home::menuCreate);
        routes.put("/commonsvc/workcenter/view/create", home::viewCreate);
        routes.put("/commonsvc/workcenter/view/addtomenu", home::addToMenu);
        routes.put("/commonsvc/workcenter/view/all", home::views);
        routes.put("/commonsvc/workcenter/applicationgroup/all", home::allApps);
        routes.put("/commonsvc/workcenter/userdata/submitdestination/recent", home::submitDestinations);
        routes.put("/commonsvc/workcenter/userdata/submitdestination/favorite", home::submitDestinations);
        routes.put("/commonsvc/workcenter/projecttree/submitdestination/search", home::projectTreeSearch);
        routes.put("/commonsvc/workcenter/notification/countallunread", misc::unreadCount);
        routes.put("/commonsvc/workcenter/notification/search", misc::notifications);
        routes.put("/commonsvc/workcenter/notification/markasreadselected", misc::markRead);
        routes.put("/commonsvc/workcenter/notification/removeselected", misc::removeNotifications);
        routes.put("/commonsvc/workcenter/folder", misc::folder);
        routes.put("/commonsvc/ssf/sbmsearch/search", misc::search);
        routes.put("/commonsvc/chatops/channel", forms::chatChannel);
        patternRoutes.put(Pattern.compile("/commonsvc/workcenter/menuitem/(-?\\d+)"), home::menuItem);
        patternRoutes.put(Pattern.compile("/commonsvc/workcenter/contactcard/(\\d+)"), misc::contactCard);
        patternRoutes.put(Pattern.compile("/commonsvc/workcenter/projecttree/submitdestination/children/(-?\\d+)"), home::projectTree);
        patternRoutes.put(Pattern.compile("/system-analytics/(resources|properties|history)/(header|getvalue|data|chart)"), misc::systemAnalytics);
        patternRoutes.put(Pattern.compile("/commonsvc/statistics/(app|orch|report)/(alldata|header)"), misc::statistics);

        commands.put("getcurrentuserinfo", this::currentUserInfo);
        commands.put("getusertheme", r -> json(obj("results", obj("palette", store.server.optJSONObject("palette")))));
        commands.put("getmybuiltinreports", reportsApi::builtInReports);
        commands.put("getsystemreports", reportsApi::builtInReports);
        commands.put("getreportruntimeparameters", reportsApi::runtimeParameters);
        commands.put("metadatasubmit", forms::metadataSubmit);
        commands.put("checkoutsubmit", forms::checkoutSubmit);
        commands.put("checkoutitem", forms::checkoutItem);
        commands.put("viewitem", forms::viewItem);
        commands.put("getactions", forms::actions);
        commands.put("checkinitem", forms::checkinItem);
        commands.put("unlockitem", forms::unlockItem);
        commands.put("getselections", forms::selections);
        commands.put("getdependencies", forms::dependencies);
        commands.put("getallpossibledependencies", forms::allPossibleDependencies);
        commands.put("getautoassignmetadata", forms::autoAssignMetadata);
        commands.put("aapredict", forms::autoAssignPredict);
        commands.put("checkmodifications", misc::checkModifications);
        commands.put("createfolderitem", misc::createFolderItem);
        commands.put("createfolderitemurl", misc::createFolderItem);
        commands.put("deletefolderitem", misc::deleteFolderItem);
    }

    private void exchange(HttpExchange ex) throws IOException {
        Http.Answer answer;
        String line = ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath()
                + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery());
        requests.add(line);
        try {
            byte[] body = Http.readAll(ex.getRequestBody());
            Http.Req r = new Http.Req(ex.getRequestMethod(), ex.getRequestURI().getRawPath(),
                    ex.getRequestURI().getRawQuery(), body, ex.getRequestHeaders().getFirst("Content-Type"));
            answer = dispatch(r, ex);
        } catch (Exception e) {
            e.printStackTrace();
            answer = json(500, errors("servererror", "Stand-in server error", String.valueOf(e)));
        }
        if (verbose) System.out.println("[stand-in] " + line + " -> " + answer.status);
        ex.getResponseHeaders().set("Content-Type", answer.contentType);
        for (Map.Entry<String, String> h : answer.headers.entrySet()) ex.getResponseHeaders().add(h.getKey(), h.getValue());
        ex.sendResponseHeaders(answer.status, answer.bytes.length == 0 ? -1 : answer.bytes.length);
        if (answer.bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(answer.bytes);
            }
        }
        ex.close();
    }

    private Http.Answer dispatch(Http.Req r, HttpExchange ex) throws Exception {
        String path = r.path.toLowerCase();
        while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);

        if (path.endsWith("/tmtrack.dll")) {
            if ("getssotoken".equalsIgnoreCase(r.p("command"))) return token(r, ex);
            if (r.has("LogoutPage")) return Http.html("<html><body>Logged out</body></html>");
            boolean page = r.has("JSONPage") || r.has("ReportPage") || r.has("IssuePage") || r.has("StoreForm")
                    || r.has("AttachmentPage");
            if (!page) {
                // main page (pre-login request) and other plain pages: no form, no auth
                return Http.html("<html><head><title>Work items</title></head><body>Work items stand-in</body></html>");
            }
        } else if (isImage(path)) {
            return image(path);
        } else if (path.startsWith("/ocr/")) {
            // OCR languages are public files (the app asks for them without credentials)
            return routes.get(path).handle(r);
        }

        Http.Answer denied = authenticate(r, ex);
        if (denied != null) return denied;

        synchronized (store) {
            if (path.endsWith("/tmtrack.dll")) {
                if (r.has("command")) {
                    Handler h = commands.get(r.p("command").toLowerCase());
                    if (h != null) return h.handle(r);
                    return json(errors("unknowncommand", "Unknown command " + r.p("command"), ""));
                }
                if (r.has("ReportPage")) return reportsApi.reportPage(r);
                if (r.has("StoreForm")) return forms.storeForm(r);
                if (r.has("AttachmentPage")) return forms.attachmentFile(r);
                if (r.has("IssuePage")) return forms.issuePage(r);
            }
            Handler h = routes.get(path);
            if (h != null) return h.handle(r);
            for (Map.Entry<Pattern, Handler> e : patternRoutes.entrySet()) {
                Matcher m = e.getKey().matcher(path);
                if (m.matches()) return e.getValue().handle(r);
            }
        }
        return json(404, errors("notfound", "No such request: " + r.path, ""));
    }

    // ------------------------------------------------------------------------------ session

    /** Null when the request carries a known token (or valid Basic credentials); else the answer. */
    private Http.Answer authenticate(Http.Req r, HttpExchange ex) {
        String token = ex.getRequestHeaders().getFirst("Alfssoauthntoken");
        Integer userId = token == null ? null : tokens.get(token);
        if (userId == null) {
            JSONObject basic = basicUser(ex);
            if (basic != null) userId = basic.optInt("id");
        }
        if (userId == null) return Http.text(403, "application/json", TOKEN_REQUIRED);
        r.user = store.users.get(userId);
        return null;
    }

    private JSONObject basicUser(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) return null;
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = decoded.indexOf(':');
        if (colon < 0) return null;
        String login = decoded.substring(0, colon);
        if (login.contains("\\")) login = login.substring(login.indexOf('\\') + 1);
        JSONObject u = store.userByLogin(login);
        return u != null && u.optString("password").equals(decoded.substring(colon + 1)) ? u : null;
    }

    /** getssotoken: a 401 Basic challenge first, then the token and the user's profile. */
    private Http.Answer token(Http.Req r, HttpExchange ex) {
        String realm = "Basic realm=\"" + store.server.optString("realm", "Work items stand-in") + "\"";
        if (ex.getRequestHeaders().getFirst("Authorization") == null) {
            return json(401, errors("authenticationrequired", "Authentication required", "Credentials needed"))
                    .header("WWW-Authenticate", realm);
        }
        JSONObject u = basicUser(ex);
        if (u == null) {
            return json(401, errors("accessdenied", "Access Denied", "Wrong user name or password"))
                    .header("WWW-Authenticate", realm);
        }
        byte[] raw = new byte[24];
        random.nextBytes(raw);
        String token = Base64.getEncoder().encodeToString(raw);
        tokens.put(token, u.optInt("id"));
        JSONObject user = obj("name", u.optString("name"), "login", u.optString("login"),
                "avatar", u.optString("avatar"), "locale", u.optString("locale", "en_US"),
                "timezone", u.optString("timezone", "UTC"), "startofweek", u.optInt("startofweek", 0),
                "version", store.server.optString("version"));
        if (u.has("showRTMonitoring")) Http.put(user, "showRTMonitoring", u.optBoolean("showRTMonitoring"));
        if (u.has("showRTStatistics")) Http.put(user, "showRTStatistics", u.optBoolean("showRTStatistics"));
        return json(obj("result", obj("token", token, "user", user)));
    }

    private Http.Answer locale(Http.Req r) {
        return json(obj("results", obj("userLocale", r.user.optString("locale", "en_US"),
                "userTimeZone", r.user.optString("timezone", "UTC"))));
    }

    private Http.Answer currentUserInfo(Http.Req r) {
        return json(obj("currentUserInfo", obj("remoteAdmin", r.user.optBoolean("remoteAdmin"),
                "isOnDemand", r.user.optBoolean("isOnDemand"), "namespaceId", r.user.optInt("namespaceId"))));
    }

    // ------------------------------------------------------------------------------ images

    private static boolean isImage(String path) {
        return path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith(".gif") || path.endsWith(".svg");
    }

    /** Placeholder images: a solid square whose colour follows the path. */
    private static Http.Answer image(String path) {
        int rgb = 0x404040 | (path.hashCode() & 0x7f7f7f);
        return new Http.Answer(200, "image/png", Http.png(48, rgb));
    }

    // ------------------------------------------------------------------------------ alone

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = args.length > 1 ? new File(args[1]) : null;
        StandInServer server = start(port, dir);
        System.out.println("Stand-in work-item server at " + server.url() + " (users: user1/1, bob/bob, carol/carol)");
        Thread.currentThread().join();
    }
}
