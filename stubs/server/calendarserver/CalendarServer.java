/*
 * Handlers run on a cached thread pool, so requests overlap. The secret maps are concurrent, and
 * data() and loadData() are synchronized on the server, so a request blocks while another thread
 * holds that monitor. soap() checks, in order, POST, the envelope, a payload named like the path,
 * the method and the sign-in. It then lists the views, or returns the calType's events that
 * overlap start to end. A rule.<calType> entry answers before the calType check, with a fault or a
 * returnStatus. The refresh_token grant hands back the same refresh token it received.
 */
package calendarserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stands in for the calendar web service and its sign-in services, which can't be had here. It
 * serves, on 127.0.0.1:
 * - POST /calendarViews and POST /retrieveCalendar: SOAP 1.1, payload in the campusm namespace,
 *   signed in by username and password, or by a session or token that this server handed out.
 * - GET and POST /signin: a sign-in form; a known user is sent on to the return address with
 *   ?session=S, or with ?code=C when response_type=code. GET /signin/done is a plain landing page.
 * - POST /oauth/token: grant_type authorization_code (code) or refresh_token (refresh_token),
 *   answering JSON {"access_token","refresh_token"} or 400 {"error"}.
 * Users, views, events and per-calType rules come from a Properties data file (see
 * calendar-data.properties), re-read whenever it changes. Sessions, codes and tokens are random
 * and kept in memory; codes are used once.
 *
 * Run: java stubs/server/calendarserver/CalendarServer.java [port] [data file]
 * (defaults 8085 and stubs/server/calendar-data.properties). Tests call start(port, dataPath).
 */
public class CalendarServer {

    static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String CAMPUSM_NS = "http://campusm.gw.com/campusm";
    static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");
    static final String[] CALITEM_FIELDS = {"id", "eventRef", "desc1", "desc2", "desc3", "start", "end",
            "teacherName", "teacherEmail", "locCode", "locAdd1", "locAdd2", "locAddPostCode", "locWorkTel"};

    private final HttpServer server;
    private final ExecutorService executor;
    private final File dataFile;
    private Properties data = new Properties();
    private byte[] dataBytes;
    private final SecureRandom random = new SecureRandom();
    /**
     * Handed-out secrets, each mapped to its username.
     */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    /**
     * Access token -> {username, expiry in epoch ms}.
     */
    private final Map<String, Object[]> accessTokens = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        String path = args.length > 1 ? args[1] : "stubs/server/calendar-data.properties";
        CalendarServer s = start(port, path);
        System.out.println("CalendarServer on http://127.0.0.1:" + s.port() + " with " + path);
    }

    /**
     * Starts a server on 127.0.0.1:port (0 picks a free port) reading dataPath.
     */
    public static CalendarServer start(int port, String dataPath) throws IOException {
        return new CalendarServer(port, dataPath);
    }

    private CalendarServer(int port, String dataPath) throws IOException {
        dataFile = new File(dataPath);
        loadData();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/calendarViews", this::soap);
        server.createContext("/retrieveCalendar", this::soap);
        server.createContext("/signin", this::signin);
        server.createContext("/oauth/token", this::token);
        server.createContext("/", this::soap);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * The data, re-read when the file's bytes changed since the last read (the file is small, so
     * it is read on every request; a time stamp could miss an edit within the same second).
     */
    private synchronized Properties data() {
        try {
            loadData();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    private synchronized void loadData() throws IOException {
        byte[] bytes = Files.readAllBytes(dataFile.toPath());
        if (Arrays.equals(bytes, dataBytes)) {
            return;
        }
        Properties p = new Properties();
        p.load(new InputStreamReader(new ByteArrayInputStream(bytes), StandardCharsets.UTF_8));
        data = p;
        dataBytes = bytes;
    }

    private String newSecret() {
        byte[] b = new byte[18];
        random.nextBytes(b);
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    // ---- SOAP ----

    private void soap(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestURI().getPath().substring(1);
            if (!ex.getRequestMethod().equals("POST")) {
                send(ex, 405, "text/plain", "POST a SOAP envelope to /calendarViews or /retrieveCalendar");
                return;
            }
            Element payload = payloadOf(ex.getRequestBody().readAllBytes());
            if (payload == null) {
                fault(ex, "soap:Client", "Malformed request: no SOAP Body payload");
                return;
            }
            if (!payload.getLocalName().equals(method)) {
                fault(ex, "soap:Client", "Malformed request: payload " + payload.getLocalName() + " posted to /" + method);
                return;
            }
            if (!method.equals("calendarViews") && !method.equals("retrieveCalendar")) {
                fault(ex, "soap:Client", "Unknown method " + method);
                return;
            }
            Properties d = data();
            Map<String, String> fields = fieldsOf(payload);
            String auth = authorise(fields, d);
            if (auth != null) {
                returnStatus(ex, "E", auth);
                return;
            }
            if (method.equals("calendarViews")) {
                StringBuilder sb = new StringBuilder("<calendarViewsResponse xmlns=\"" + CAMPUSM_NS + "\"><calViews>");
                for (String[] v : views(d)) {
                    sb.append("<vitem>").append(el("order", v[0])).append(el("desc", v[1])).append(el("calType", v[2])).append("</vitem>");
                }
                sb.append("</calViews></calendarViewsResponse>");
                envelope(ex, 200, sb.toString());
                return;
            }
            String calType = fields.get("calType");
            OffsetDateTime start, end;
            try {
                start = OffsetDateTime.parse(fields.get("start"), TIMESTAMP);
                end = OffsetDateTime.parse(fields.get("end"), TIMESTAMP);
            } catch (Exception e) {
                fault(ex, "soap:Client", "Malformed request: start and end must be yyyy-MM-dd'T'HH:mm:ssZ");
                return;
            }
            if (calType == null || calType.isEmpty()) {
                fault(ex, "soap:Client", "Malformed request: no calType");
                return;
            }
            String rule = d.getProperty("rule." + calType);
            if (rule != null) {
                String[] r = rule.split("\\|", 2);
                String text = r.length > 1 ? r[1] : "";
                if (r[0].equals("FAULT")) {
                    fault(ex, "soap:Server", text);
                } else {
                    returnStatus(ex, r[0], text);
                }
                return;
            }
            if (!knownCalType(d, calType)) {
                returnStatus(ex, "I", "Unknown calendar type " + calType);
                return;
            }
            StringBuilder sb = new StringBuilder("<retrieveCalendarResponse xmlns=\"" + CAMPUSM_NS + "\"><calendar>");
            for (Map<String, String> item : events(d, calType)) {
                OffsetDateTime s = OffsetDateTime.parse(item.get("start"), TIMESTAMP);
                OffsetDateTime e = OffsetDateTime.parse(item.get("end"), TIMESTAMP);
                if (s.isBefore(end) && e.isAfter(start)) {
                    sb.append("<calitem>");
                    for (String f : CALITEM_FIELDS) {
                        sb.append(el(f, item.get(f)));
                    }
                    sb.append("</calitem>");
                }
            }
            sb.append("</calendar></retrieveCalendarResponse>");
            envelope(ex, 200, sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
            fault(ex, "soap:Server", "Server error: " + e);
        }
    }

    /**
     * Returns null when the request is signed in, else the returnStatus E text.
     */
    private String authorise(Map<String, String> f, Properties d) {
        String username = f.get("username");
        if (username != null && !username.isEmpty()) {
            String password = f.get("password");
            if (password == null || password.isEmpty()) {
                return "password is empty";
            }
            return password.equals(d.getProperty("user." + username)) ? null : "Not authorised";
        }
        String session = f.get("session");
        if (session != null && sessions.containsKey(session)) {
            return null;
        }
        String token = f.get("token");
        if (token != null) {
            Object[] t = accessTokens.get(token);
            if (t != null && (Long) t[1] > System.currentTimeMillis()) {
                return null;
            }
        }
        return "Not authorised";
    }

    /**
     * view.N=order|desc|calType, in N order.
     */
    private List<String[]> views(Properties d) {
        TreeMap<Integer, String[]> sorted = new TreeMap<>();
        for (String k : d.stringPropertyNames()) {
            if (k.startsWith("view.")) {
                sorted.put(Integer.parseInt(k.substring(5)), d.getProperty(k).split("\\|", -1));
            }
        }
        return new ArrayList<>(sorted.values());
    }

    private boolean knownCalType(Properties d, String calType) {
        for (String[] v : views(d)) {
            if (v[2].equals(calType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * event.N=calType|dayOffset|HH:mm|HH:mm|eventRef|desc1|desc2|desc3|teacherName|teacherEmail|
     * locCode|locAdd1|locAdd2|locAddPostCode|locWorkTel, the day counted from today in the
     * server's time zone. The id is N.
     */
    private List<Map<String, String>> events(Properties d, String calType) {
        TreeMap<Integer, Map<String, String>> sorted = new TreeMap<>();
        ZoneId zone = ZoneId.systemDefault();
        LocalDate today = LocalDate.now(zone);
        for (String k : d.stringPropertyNames()) {
            if (!k.startsWith("event.")) {
                continue;
            }
            String[] v = d.getProperty(k).split("\\|", -1);
            if (!v[0].equals(calType)) {
                continue;
            }
            LocalDate day = today.plusDays(Integer.parseInt(v[1].trim()));
            Map<String, String> item = new HashMap<>();
            item.put("id", k.substring(6));
            item.put("start", ZonedDateTime.of(day, LocalTime.parse(v[2].trim()), zone).format(TIMESTAMP));
            item.put("end", ZonedDateTime.of(day, LocalTime.parse(v[3].trim()), zone).format(TIMESTAMP));
            String[] rest = {"eventRef", "desc1", "desc2", "desc3", "teacherName", "teacherEmail", "locCode",
                    "locAdd1", "locAdd2", "locAddPostCode", "locWorkTel"};
            for (int i = 0; i < rest.length; i++) {
                item.put(rest[i], 4 + i < v.length ? v[4 + i] : "");
            }
            sorted.put(Integer.parseInt(k.substring(6)), item);
        }
        return new ArrayList<>(sorted.values());
    }

    /**
     * The first element inside soap:Body, or null when the body is not such an envelope.
     */
    private Element payloadOf(byte[] body) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
            Element env = doc.getDocumentElement();
            if (!"Envelope".equals(env.getLocalName()) || !SOAP_NS.equals(env.getNamespaceURI())) {
                return null;
            }
            Element b = firstChild(env, "Body");
            return b == null ? null : firstChild(b, null);
        } catch (Exception e) {
            return null;
        }
    }

    private Element firstChild(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        return null;
    }

    private Map<String, String> fieldsOf(Element payload) {
        Map<String, String> m = new HashMap<>();
        for (Node n = payload.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                m.put(n.getLocalName(), n.getTextContent().trim());
            }
        }
        return m;
    }

    private void returnStatus(HttpExchange ex, String type, String desc) throws IOException {
        envelope(ex, 200, "<returnStatus xmlns=\"" + CAMPUSM_NS + "\">" + el("type", type) + el("desc", desc) + "</returnStatus>");
    }

    private void fault(HttpExchange ex, String code, String text) throws IOException {
        envelope(ex, 500, "<soap:Fault>" + el("faultcode", code) + el("faultstring", text) + "</soap:Fault>");
    }

    private void envelope(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\""
                + SOAP_NS + "\"><soap:Body>" + body + "</soap:Body></soap:Envelope>");
    }

    private static String el(String name, String text) {
        return "<" + name + ">" + esc(text == null ? "" : text) + "</" + name + ">";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- Sign-in page and token endpoint ----

    private void signin(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/signin/done")) {
            send(ex, 200, "text/html; charset=utf-8", "<html><body><p>Signed in.</p></body></html>");
            return;
        }
        if (ex.getRequestMethod().equals("GET")) {
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            send(ex, 200, "text/html; charset=utf-8", page(q.get("return"), q.get("response_type"), ""));
            return;
        }
        Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String ret = f.get("return");
        String user = f.get("username");
        String password = f.get("password");
        if (ret == null || ret.isEmpty()) {
            send(ex, 400, "text/plain", "return is missing");
            return;
        }
        if (user == null || password == null || password.isEmpty() || !password.equals(data().getProperty("user." + user))) {
            send(ex, 401, "text/html; charset=utf-8", page(ret, f.get("response_type"), "Unknown username or password."));
            return;
        }
        String secret = newSecret();
        String param;
        if ("code".equals(f.get("response_type"))) {
            codes.put(secret, user);
            param = "code=";
        } else {
            sessions.put(secret, user);
            param = "session=";
        }
        ex.getResponseHeaders().set("Location", ret + (ret.contains("?") ? "&" : "?") + param + secret);
        send(ex, 302, "text/plain", "");
    }

    private String page(String ret, String responseType, String message) {
        return "<html><head><meta name=\"viewport\" content=\"width=device-width\"><title>Sign in</title></head><body>"
                + "<h1>Sign in</h1><p>" + esc(message) + "</p>"
                + "<form method=\"post\" action=\"/signin\">"
                + "<input type=\"hidden\" name=\"return\" value=\"" + esc(ret == null ? "" : ret) + "\">"
                + "<input type=\"hidden\" name=\"response_type\" value=\"" + esc(responseType == null ? "" : responseType) + "\">"
                + "<p><label>Username <input name=\"username\" id=\"username\"></label></p>"
                + "<p><label>Password <input type=\"password\" name=\"password\" id=\"password\"></label></p>"
                + "<p><button type=\"submit\">Sign in</button></p></form></body></html>";
    }

    private void token(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) {
            send(ex, 405, "application/json", "{\"error\":\"invalid_request\"}");
            return;
        }
        Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String grant = f.get("grant_type");
        String user = null;
        String refresh = null;
        if ("authorization_code".equals(grant) && f.get("code") != null) {
            user = codes.remove(f.get("code"));
            refresh = newSecret();
            if (user != null) {
                refreshTokens.put(refresh, user);
            }
        } else if ("refresh_token".equals(grant) && f.get("refresh_token") != null) {
            refresh = f.get("refresh_token");
            user = refreshTokens.get(refresh);
        } else {
            send(ex, 400, "application/json", "{\"error\":\"unsupported_grant_type\"}");
            return;
        }
        if (user == null) {
            send(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}");
            return;
        }
        long seconds = Long.parseLong(data().getProperty("accessTokenSeconds", "3600").trim());
        String access = newSecret();
        accessTokens.put(access, new Object[]{user, System.currentTimeMillis() + seconds * 1000L});
        send(ex, 200, "application/json", "{\"access_token\":\"" + access + "\",\"refresh_token\":\"" + refresh
                + "\",\"token_type\":\"Bearer\",\"expires_in\":" + seconds + "}");
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null) {
            return m;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
