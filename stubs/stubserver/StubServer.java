// Stand-in for the servers the app calls over HTTP, which are not served here: the tracking API
// (the JSON HttpTrackingClient parses), the carrier sites (rastreadordepacotes, trackitonline,
// tracktry and texlog, in the shapes PackageUtils and ManageModelActivity parse) and the
// join-group function (enterInGroup: checks the invite token in the group's document of the
// Firestore stand-in and adds the member). One JDK HttpServer on 127.0.0.1, run in the app's JVM,
// answering from a data file of parcels.
//
// Use: StubServer.start(pathOrJson) before the app calls out, StubServer.stop() after. The app's
// fixed https URLs are routed to this server inside the JVM: an "https" URLStreamHandlerFactory
// (installed once per JVM) rewrites https://host/path?query to http://127.0.0.1:PORT/host/path?query,
// reading PORT from the system property "stubserver.port" at each call (with no server running,
// https goes out as usual). The tracking client's baseUrl is set by the caller to
// trackingApiBaseUrl().
//
// Data (JSON text or a file holding it):
// {"parcels": {"<code>": {"delivered": false, "correiosCode": "LB123456789BR",
//     "events": [{"date": "2024-03-01 10:00:00", "location": "CURITIBA / PR",
//                 "description": "Objeto postado", "status": ""}, ...]}}}
// Events oldest first; date is local time "yyyy-MM-dd HH:mm:ss"; location is the place,
// description the full text (the one the app classifies), status the short status / detail text.
// delivered drives the tracking API, rastreadordepacotes ("Entregue") and tracktry ("Delivered");
// trackitonline and texlog tell delivery by the text itself, as their parsers do.
// correiosCode is the Correios code rastreadordepacotes converts the parcel's code to (optional).
// A code the data doesn't hold gets each source's answer for an unknown code.
package stubserver;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * start loads the data, installs the routing once and serves each request on a daemon thread
 * through handle. handle dispatches on the first path segment to one builder per source. Every
 * builder reads the volatile parcels that setData replaces.
 */
public final class StubServer {

    public static final String PORT_PROPERTY = "stubserver.port";

    private static HttpServer server;
    private static ExecutorService executor;
    private static volatile JSONObject parcels = new JSONObject();

    private StubServer() {}

    /** Starts the server (restarting it if it runs) on a free port and returns the port. */
    public static synchronized int start(String dataFileOrJson) throws IOException {
        // Stopping first frees the old server, so calling start twice leaves one server, on a new
        // port.
        stop();
        setData(dataFileOrJson);
        installRouting();
        // Port 0 lets the system pick a free port, which is read back after start and published in
        // the port property for the router.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", StubServer::handle);
        server.start();
        int port = server.getAddress().getPort();
        System.setProperty(PORT_PROPERTY, String.valueOf(port));
        return port;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
        System.clearProperty(PORT_PROPERTY);
    }

    /** Replaces the parcels served, keeping the server and its port. */
    public static void setData(String dataFileOrJson) throws IOException {
        // Text that starts with { after trimming is taken as JSON, anything else as a file path
        // read as UTF-8.
        String text = dataFileOrJson.trim().startsWith("{") ? dataFileOrJson
                : new String(Files.readAllBytes(Paths.get(dataFileOrJson)), StandardCharsets.UTF_8);
        try {
            parcels = new JSONObject(text).optJSONObject("parcels");
        } catch (JSONException e) {
            throw new IOException("Unreadable stub data", e);
        }
        // A document without a parcels object serves no parcels, so every code is unknown.
        if (parcels == null) parcels = new JSONObject();
    }

    /** The tracking client's baseUrl for this server (DataManager's URL, routed here). */
    public static String trackingApiBaseUrl() {
        return "http://127.0.0.1:" + System.getProperty(PORT_PROPERTY)
                + "/tracker-api.example/api/tracker2/bygetparam?";
    }

    // ---- routing of https URLs into the JVM's server ----

    private static boolean routingInstalled;

    private static synchronized void installRouting() {
        if (routingInstalled) return;
        routingInstalled = true;
        try {
            // Made before the factory is set, so it carries the JDK's own https handler.
            final URL plainHttps = new URL("https://localhost/");
            final URLStreamHandler router = new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    String port = System.getProperty(PORT_PROPERTY);
                    // The URL is rebuilt against plainHttps so that it uses the JDK's https
                    // handler, not this router, which would call itself again.
                    if (port == null) return new URL(plainHttps, u.toExternalForm()).openConnection();
                    return new URL("http", "127.0.0.1", Integer.parseInt(port), "/" + u.getHost() + u.getFile())
                            .openConnection(Proxy.NO_PROXY);
                }
            };
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? router : null);
        } catch (Error | IOException alreadySet) {
            // Set earlier in this JVM (by another test sandbox): that router reads the same port
            // property.
        }
    }

    // ---- requests: /host/path?query ----

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
            // /h/a/b gives host h and rest /a/b; /h alone gives rest /.
            int slash = path.indexOf('/', 1);
            String host = slash < 0 ? path.substring(1) : path.substring(1, slash);
            String rest = slash < 0 ? "/" : path.substring(slash);
            switch (host) {
                case "tracker-api.example":
                    send(exchange, 200, "application/json", trackingApi(query.get("codigo")));
                    break;
                case "www.rastreadordepacotes.com.br":
                    send(exchange, 200, "text/html", rastreadorPage(
                            URLDecoder.decode(rest.substring(rest.lastIndexOf('/') + 1), "UTF-8")));
                    break;
                case "pt.trackitonline.ru":
                    send(exchange, 200, "text/html", trackitonlinePage(query.get("tn")));
                    break;
                case "www.tracktry.com":
                    send(exchange, 200, "application/json", tracktryJson(query.get("tracknumber")));
                    break;
                case "portal.texlog.com.br":
                    Map<String, String> form = params(new String(exchange.getRequestBody().readAllBytes(),
                            StandardCharsets.UTF_8));
                    // A request to a path ending in /r.php carries the code as tracking_number,
                    // any other as remessa.
                    String code = rest.endsWith("/r.php") ? form.get("tracking_number") : form.get("remessa");
                    send(exchange, 200, "text/html", texlogPage(code));
                    break;
                case "functions.example":
                    enterInGroup(exchange, query);
                    break;
                default:
                    send(exchange, 404, "text/plain", "No stand-in for " + host);
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> params(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return map;
    }

    // ---- the data ----

    private static JSONObject parcel(String code) {
        return code == null ? null : parcels.optJSONObject(code);
    }

    /** The parcel's events, oldest first; none for an unknown code. */
    private static List<JSONObject> events(JSONObject parcel) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray array = parcel == null ? null : parcel.optJSONArray("events");
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optJSONObject(i));
        }
        return list;
    }

    private static Date date(JSONObject event) throws ParseException {
        // Parsed in the JVM's default time zone; the pages format it again in that zone, except
        // rastreadorPage, which writes UTC.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(event.optString("date"));
    }

    private static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern).format(date);
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- the sources ----

    // TrackingEvent fields as the app reads them (PackageEvent(date, code, description, location)):
    // code is the place, description the full text, location the short status.
    private static String trackingApi(String code) throws Exception {
        JSONObject parcel = parcel(code);
        JSONArray events = new JSONArray();
        for (JSONObject event : events(parcel)) {
            events.put(new JSONObject()
                    .put("date", date(event).getTime())
                    .put("location", event.optString("status"))
                    .put("description", event.optString("description"))
                    .put("code", event.optString("location")));
        }
        JSONObject result = new JSONObject()
                .put("found", events.length() > 0)
                .put("delivered", parcel != null && parcel.optBoolean("delivered"))
                .put("events", events);
        if (events.length() > 0) {
            result.put("firstEventDate", events.getJSONObject(0).getLong("date"));
            result.put("lastEventDate", events.getJSONObject(events.length() - 1).getLong("date"));
        }
        return result.toString();
    }

    // A page whose "#appRastrearPacote script" holds var pacote = {...}; Posicoes newest first,
    // Local the place, Detalhes the full text, Acao the status; no script for an unknown code.
    private static String rastreadorPage(String code) throws Exception {
        JSONObject parcel = parcel(code);
        if (parcel == null) {
            return "<html><body><div id=\"appRastrearPacote\"><p>Objeto não encontrado</p></div></body></html>";
        }
        StringBuilder positions = new StringBuilder();
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        List<JSONObject> events = events(parcel);
        for (int i = events.size() - 1; i >= 0; i--) {
            JSONObject event = events.get(i);
            if (positions.length() > 0) positions.append(',');
            positions.append("{\"Data\":").append(JSONObject.quote(utc.format(date(event))))
                    .append(",\"Local\":").append(JSONObject.quote(event.optString("location")))
                    .append(",\"Detalhes\":").append(JSONObject.quote(event.optString("description")))
                    .append(",\"Acao\":").append(JSONObject.quote(event.optString("status")))
                    .append('}');
        }
        // ManageModelActivity reads the value between CodigoRastreio":" and ","CodigoRastreioOriginal".
        String correiosCode = parcel.optString("correiosCode", null);
        return "<html><body><div id=\"appRastrearPacote\"><script>var pacote = {"
                + "\"CodigoRastreio\":" + (correiosCode == null ? "null" : JSONObject.quote(correiosCode))
                + ",\"CodigoRastreioOriginal\":" + JSONObject.quote(code)
                + ",\"Status\":" + JSONObject.quote(parcel.optBoolean("delivered") ? "Entregue" : "Em trânsito")
                + ",\"Posicoes\":[" + positions + "]};</script></div></body></html>";
    }

    // "div.mobile-hide table" rows newest first between a header and a footer row; cell 0 the
    // date, cell 2 the full text (div a u b) and the place (second div); no table for an unknown code.
    private static String trackitonlinePage(String code) throws Exception {
        JSONObject parcel = parcel(code);
        if (parcel == null) return "<html><body><div class=\"mobile-hide\"></div></body></html>";
        StringBuilder page = new StringBuilder("<html><body><div class=\"mobile-hide\"><table>"
                + "<tr><th>Data</th><th></th><th>Status</th><th></th><th></th></tr>");
        List<JSONObject> events = events(parcel);
        for (int i = events.size() - 1; i >= 0; i--) {
            JSONObject event = events.get(i);
            page.append("<tr><td><div>").append(format("dd.MM.yyyy HH:mm", date(event)))
                    .append("</div></td><td></td><td><div><a href=\"#\"><u><b>")
                    .append(html(event.optString("description")))
                    .append("</b></u></a></div><div>").append(html(event.optString("location")))
                    .append("</div></td><td></td><td></td></tr>");
        }
        return page.append("<tr><td colspan=\"5\"></td></tr></table></div></body></html>").toString();
    }

    // JSON with trackinfo newest first (Location the place, checkpoint_status the full text,
    // StatusDescription the status) and lastEvent; an empty trackinfo for an unknown code.
    private static String tracktryJson(String code) throws Exception {
        JSONObject parcel = parcel(code);
        JSONArray trackinfo = new JSONArray();
        List<JSONObject> events = events(parcel);
        for (int i = events.size() - 1; i >= 0; i--) {
            JSONObject event = events.get(i);
            trackinfo.put(new JSONObject()
                    .put("Date", format("yyyy-MM-dd HH:mm:ss", date(event)))
                    .put("StatusDescription", event.optString("status"))
                    .put("checkpoint_status", event.optString("description"))
                    .put("Location", event.optString("location")));
        }
        JSONObject result = new JSONObject().put("trackinfo", trackinfo);
        if (parcel == null) return result.put("status", "notfound").toString();
        return result.put("lastEvent", parcel.optBoolean("delivered") ? "Delivered" : "In transit").toString();
    }

    // "div.rastreamento .linha" rows oldest first after a header row; .col_dt the date, .col_st
    // the status, .col_loc "Unidade <place>"; only the header for an unknown code.
    private static String texlogPage(String code) throws Exception {
        StringBuilder page = new StringBuilder("<html><body><div class=\"rastreamento\">"
                + "<div class=\"linha\"><div class=\"col_dt\">Data</div><div class=\"col_st\">Status</div>"
                + "<div class=\"col_loc\">Local</div></div>");
        for (JSONObject event : events(parcel(code))) {
            page.append("<div class=\"linha\"><div class=\"col_dt\">").append(format("dd/MM/yyyy HH:mm", date(event)))
                    .append("</div><div class=\"col_st\">").append(html(event.optString("status")))
                    .append("</div><div class=\"col_loc\">Unidade ").append(html(event.optString("location")))
                    .append("</div></div>");
        }
        return page.append("</div></body></html>").toString();
    }

    // enterInGroup?id=&token=&email=&username=: 200 once the user is in the group's "users" and
    // "usersData"; 404 for no such group, 403 for a token the group doesn't hold, 400 for a
    // missing parameter.
    private static void enterInGroup(HttpExchange exchange, Map<String, String> query) throws Exception {
        String id = query.get("id"), token = query.get("token"), email = query.get("email");
        if (!exchange.getRequestURI().getRawPath().endsWith("/enterInGroup")
                || id == null || token == null || email == null) {
            send(exchange, 400, "text/plain", "Bad request");
            return;
        }
        // Uses the static store that every FirebaseFirestore instance of this JVM shares.
        DocumentReference group = FirebaseFirestore.getInstance().collection("groups").document(id);
        DocumentSnapshot snapshot = Tasks.await(group.get(), 10, TimeUnit.SECONDS);
        if (!snapshot.exists()) {
            send(exchange, 404, "text/plain", "No such group");
            return;
        }
        Map<String, Object> data = snapshot.getData();
        Object tokens = data.get("tokens");
        if (!(tokens instanceof List) || !((List<?>) tokens).contains(token)) {
            send(exchange, 403, "text/plain", "Invalid token");
            return;
        }
        // Copies keep the snapshot's list and map unchanged; an e-mail already listed is not added
        // twice, but its usersData entry is replaced.
        List<Object> users = data.get("users") instanceof List
                ? new ArrayList<>((List<?>) data.get("users")) : new ArrayList<>();
        if (!users.contains(email)) users.add(email);
        Map<String, Object> usersData = data.get("usersData") instanceof Map
                ? new HashMap<>((Map<String, Object>) data.get("usersData")) : new HashMap<>();
        Map<String, Object> user = new HashMap<>();
        user.put("name", query.get("username"));
        usersData.put(email, user);
        Map<String, Object> update = new HashMap<>();
        update.put("users", users);
        update.put("usersData", usersData);
        // users and usersData are replaced whole; a group deleted between get and update makes
        // this fail and answer 500.
        Tasks.await(group.update(update), 10, TimeUnit.SECONDS);
        send(exchange, 200, "text/plain", "OK");
    }
}
