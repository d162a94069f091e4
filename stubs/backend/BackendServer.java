/*
 * A stand-in for the app's REST backend, written for local runs and tests. It is not the real
 * service: one in-memory JDK HttpServer on 127.0.0.1 that serves the "application" API under
 * /api/DrasaLix/ and the "core" (Apprender OAuth) API under /system/security/external/. Under
 * /parse/ it also stands in for Parse's server, for the push installation only (see its section).
 *
 * Wire format, as the app's repositories parse it:
 *  - application API: no envelope. A success is HTTP 200 with the bare entity (EntityUserAccount,
 *    EntityProfile, an array of EntityCenter, ...). A failure is an HTTP error status, which the
 *    app turns into Failure.ServerErrorCode(status); the body is {"status":N,"error":"text"}.
 *    401 = no/invalid session or wrong password, 403 = not yours, 404 = unknown, 409 = conflict
 *    (e-mail already registered, hour already taken, ...), 400 = malformed request.
 *  - core API: {"success":true,"data":{...}} or {"success":false,"info":"text"}.
 * The account is identified by the SESSION-GI header (or a SESSION-GI cookie) "userCode.secret",
 * as DrasaLixHeaderInterceptor sends it. Accounts use the same number for code and userCode.
 * Only the centers (with staff, services, hours and terms), the terms, and the utils lists are
 * seeded. Everything else starts empty. Passwords and "mails" are printed to stderr and returned in
 * the signup/recovery answers, since no mail is sent.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class BackendServer {
    /** Path prefixes of the two Retrofit base URLs, relative to baseUrl(). */
    public static final String APP = "api/DrasaLix/", CORE = "system/security/external/";
    static final long DAY = 86_400_000L, SLOT = 30 * 60_000L;
    static final Field PARENT = new Field(21226477L, "parent"), CHILD = new Field(21226478L, "child");
    static final List<Field> GENDERS = List.of(new Field(21226474L, "Male"), new Field(21226475L, "Female"), new Field(21226476L, "Other"));
    static final List<Field> ETHNICITIES = List.of(new Field(21230001L, "Caucasian"), new Field(21230002L, "Asian"),
            new Field(21230003L, "African"), new Field(21230004L, "Hispanic"), new Field(21230005L, "Other"));
    static final List<Field> PROTECTIONS = List.of(new Field(21226471L, "none"), new Field(21226472L, "time"),
            new Field(21226473L, "full"), new Field(21283779L, "silent"));
    static final List<Field> SURVEY = List.of(new Field(21273150L, "none"), new Field(21273151L, "one"), new Field(21273152L, "both"),
            new Field(21273153L, "at least one"), new Field(21273154L, "dont know"));

    // ---- model (Gson writes the non-transient fields under the names the app's entities read)
    record Field(long id, String name) {}
    static final class Account {
        int code, userCode; String firstname = "", lastname = "", email = "", avatar = "", secret;
        transient String password, country, promotions = "0";
        transient TreeSet<Integer> terms = new TreeSet<>(); transient Map<Integer, String> finalities = new TreeMap<>();
    }
    static final class Profile {
        int code, accountId; String name = "", alias = "", phone, email, avatar;
        List<JsonObject> configurations = new ArrayList<>(); String assignments, timeLimit; boolean ownDevice = true;
        Field protection = PROTECTIONS.get(0); List<License> licenses = new ArrayList<>(); List<Device> devices = new ArrayList<>();
        String birthday; Field gender, survey, ethnicity; String hash; Field type; boolean myopiaControlEnabled;
        Map<String, String> petitions = new TreeMap<>(); TreeSet<Integer> supervisors = new TreeSet<>();
    }
    record License(int code, int profileId, int centerId) {}
    static final class Calibration { float head = 1f, ipd = 1f; }
    static final class Device {
        int code; String makeAndModel = ""; boolean deviceIsTablet, active; Calibration calibrationFactor = new Calibration();
        boolean stepSensor, lightSensor, proximitySensor; JsonObject characteristics;
    }
    record Employee(int code, int userCode, String firstname, String lastname, String avatar, String email) {}
    record Term(String name, String terms, String type, String mandatory, int id) {}
    record Text(int id, String type, String mandatory, Map<String, String[]> byLang) {}
    static final class Center {
        int code; String name, address, phone, openingHours, country, city, postalCode; double latitude, longitude;
        String urlCalendar = "", centerType, image = "", email; List<Employee> staff; List<Term> terms;
        transient List<String> services; transient int[][] hours; transient ZoneId zone;
    }
    record Review(String comment, Integer rating) {}
    static final class Appointment {
        int id, profileId; Center center; String email = "", name = "", phone = "", comment = "", purpose, status = "pending";
        long start, finish, timestamp; Review review;
    }
    record Upload(int device, long timestamp, JsonObject stream) {}
    record Raw(String type, byte[] body) {}
    static final class Fail extends RuntimeException { private static final long serialVersionUID = 1L; final int status; Fail(int s, String m) { super(m); status = s; } }
    interface Handler { Object handle(Req r) throws Exception; }
    record Route(String method, Pattern pattern, Handler handler) {}
    static final class Req {
        List<String> args = new ArrayList<>(); Map<String, String> q = new LinkedHashMap<>(), f = new LinkedHashMap<>();
        JsonElement json; Map<String, byte[]> files = new HashMap<>(); Map<String, String> fileTypes = new HashMap<>(); Account session;
        int n(int i) { return Integer.parseInt(args.get(i)); }
        String s(int i) { return args.get(i); }
        String get(String k) { return f.containsKey(k) ? f.get(k) : q.get(k); }
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer http;
    private final List<Route> routes = new ArrayList<>();
    private final Random random = new SecureRandom();
    private int nextId = 1000;
    private volatile boolean log;
    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final Map<Integer, Profile> profiles = new LinkedHashMap<>();
    private final Map<Integer, Center> centers = new LinkedHashMap<>();
    private final Map<Integer, Text> termTexts = new LinkedHashMap<>(), finalityTexts = new LinkedHashMap<>();
    private final Map<Integer, Appointment> appointments = new LinkedHashMap<>();
    private final Map<Integer, List<JsonObject>> refractions = new HashMap<>();
    private final Map<Integer, List<Upload>> uploads = new HashMap<>();
    private final Map<Integer, Raw> avatars = new HashMap<>();
    private final List<JsonObject> campaigns = new ArrayList<>();
    private final Map<String, Integer> oauthStates = new HashMap<>(), oauthTokens = new HashMap<>();

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::serve);
        seed();
        // accounts and sessions, terms
        app("GET", "accounts/session", r -> accountJson(need(r)));
        app("POST", "accounts/signup", this::signup);
        app("POST", "accounts/login", this::login);
        app("GET", "accounts/recoveryPassword/{s}", this::recoverPassword);
        app("GET", "accounts/terms", this::getTerms);
        app("POST", "accounts/terms", this::postTerms);
        app("POST", "accounts/{n}/Center/{n}", r -> connectAccount(r, true));
        app("DELETE", "accounts/{n}/Center/{n}", r -> connectAccount(r, false));
        // profiles
        app("POST", "profiles", this::createProfile);
        app("POST", "profiles/v2", this::createProfile);
        app("POST", "profiles/supervisors", this::addSupervisor);
        app("GET", "profiles/{n}", r -> prof(r, 0));
        app("PUT", "profiles/{n}", r -> applyFields(prof(r, 0), r));
        app("DELETE", "profiles/{n}", this::deleteProfile);
        app("GET", "profiles/{n}/configuration", r -> prof(r, 0).configurations);
        app("GET", "profiles/{n}/data", this::getData);
        app("POST", "profiles/{n}/devices/{n}/data", this::postData);
        app("POST", "profiles/{n}/logout/request", r -> petition(r, "logout", "requested"));
        app("POST", "profiles/{n}/recalibration/request", r -> petition(r, "recalibration", "requested"));
        app("POST", "profiles/{n}/protection/request/{s}", r -> petition(r, "protection", "requested " + onOff(r.s(1))));
        app("POST", "profiles/{n}/logout/accept", r -> accept(r, "logout"));
        app("POST", "profiles/{n}/recalibration/accept", r -> accept(r, "recalibration"));
        app("POST", "profiles/{n}/centers/{n}", r -> license(prof(r, 0), center(r.n(1)), true));
        app("DELETE", "profiles/{n}/centers/{n}", r -> license(prof(r, 0), center(r.n(1)), false));
        // devices, calibration, eye checks, appointments of a profile
        app("POST", "profile/{n}/device", this::postDevice);
        app("PUT", "profile/{n}/device/{n}", this::putDevice);
        app("GET", "profile/{n}/device/{n}/calibration", r -> calibration(device(prof(r, 0), r.n(1))));
        app("POST", "profile/{n}/refractiontable", this::postRefraction);
        app("GET", "profile/{n}/refractiontable", r -> refractions(prof(r, 0), r.q.get("category"), r.q.get("type"), r.q.get("offset"), r.q.get("size")));
        app("GET", "profile/{n}/refractions", r -> refractions(prof(r, 0), null, null, null, null));
        app("GET", "profile/{n}/presbicias", r -> refractions(prof(r, 0), "presbyopia", null, null, null));
        app("GET", "profile/{n}/appointment", this::getAppointments);
        // centers and appointments
        app("GET", "centers", this::searchCenters);
        app("GET", "centers/{n}", r -> center(r.n(0)));
        app("GET", "centers/{n}/availability/services", r -> center(r.n(0)).services);
        app("GET", "centers/{n}/availability/{s}/{s}/{s}", this::availability);
        app("POST", "centers/{n}/appointment", this::createAppointment);
        app("PUT", "appointment/{n}", this::editAppointment);
        app("PUT", "appointment/{n}/review", this::reviewAppointment);
        app("DELETE", "appointment/{n}", r -> { Appointment a = appointment(r); a.status = "canceled"; return a; });
        // misc
        app("GET", "utils/configuration", r -> utils());
        app("POST", "campaigns", this::campaign);
        app("GET", "files/avatar/{n}", r -> { Raw a = avatars.get(r.n(0)); if (a == null) throw fail(404, "no avatar"); return a; });
        // core (Apprender OAuth)
        route("GET", CORE + "oauth.php", this::oauth);
        route("GET", CORE + "get_login_response.php", this::loginResponse);
        // Parse's server (a stand-in: this device's _Installation and its push channels only)
        route("POST", "parse/classes/_Installation", r -> installation(r, null));
        route("PUT", "parse/classes/_Installation/{s}", r -> installation(r, r.s(0)));
    }

    public static BackendServer start(int port) {
        try {
            BackendServer s = new BackendServer(port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
        }
    }

    public int port() { return http.getAddress().getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }
    public void stop() { http.stop(0); }

    /** The push channels of the _Installation saved with this installationId, or null if none was. */
    public synchronized List<String> channels(String installationId) {
        for (JsonObject o : installations.values()) if (o.has("installationId") && o.get("installationId").getAsString().equals(installationId))
            return o.has("channels") ? o.getAsJsonArray("channels").asList().stream().map(JsonElement::getAsString).toList() : List.of();
        return null;
    }

    /** The password last "mailed" to this e-mail: no mail is sent, so runs and tests read it here. */
    public synchronized String password(String email) { Account a = byEmail(email); return a == null ? null : a.password; }

    public static void main(String[] args) throws InterruptedException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        s.log = true;
        System.out.println("Backend stand-in on " + s.baseUrl() + APP + " and " + s.baseUrl() + CORE);
        new CountDownLatch(1).await();
    }

    // ---- HTTP plumbing
    private void app(String method, String path, Handler h) { route(method, APP + path, h); }

    private void route(String method, String path, Handler h) {
        String re = Pattern.quote(path).replace("{n}", "\\E(\\d+)\\Q").replace("{s}", "\\E([^/]+)\\Q");
        routes.add(new Route(method, Pattern.compile(re), h));
    }

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        Raw out;
        try {
            out = toRaw(dispatch(ex));
        } catch (Fail e) {
            status = e.status;
            out = error(status, e.getMessage());
        } catch (NumberFormatException | IllegalStateException | UnsupportedOperationException | ClassCastException | IndexOutOfBoundsException
                 | com.google.gson.JsonParseException | java.time.DateTimeException e) {
            status = 400;
            out = error(status, "malformed request: " + e.getMessage());
        } catch (Exception e) {
            status = 500;
            out = error(status, String.valueOf(e));
        }
        if (log) System.err.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        ex.getResponseHeaders().set("Content-Type", out.type());
        ex.sendResponseHeaders(status, out.body().length == 0 ? -1 : out.body().length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out.body()); }
    }

    private synchronized Object dispatch(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getRawPath().replaceAll("^/+|/+$", "");
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.pattern().matcher(path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!route.method().equals(ex.getRequestMethod())) continue;
            Req r = request(ex);
            for (int i = 1; i <= m.groupCount(); i++) r.args.add(decode(m.group(i)));
            return route.handler().handle(r);
        }
        throw fail(pathKnown ? 405 : 404, "no route for " + ex.getRequestMethod() + " /" + path);
    }

    private Req request(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.q = form(ex.getRequestURI().getRawQuery());
        r.session = session(ex.getRequestHeaders());
        byte[] body = ex.getRequestBody().readAllBytes();
        String latin = new String(body, ISO_8859_1);
        if (latin.startsWith("--") && latin.contains("Content-Disposition")) {
            multipart(r, latin);
        } else {
            String text = new String(body, UTF_8).trim();
            if (text.startsWith("{") || text.startsWith("[")) {
                r.json = JsonParser.parseString(text);
                if (r.json.isJsonObject()) r.json.getAsJsonObject().entrySet().forEach(e -> {
                    if (!e.getValue().isJsonNull())
                        r.f.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
                });
            } else if (!text.isEmpty()) {
                r.f = form(text);
            }
        }
        return r;
    }

    /** Parts of a multipart/form-data body; the boundary is read from the body's first line. */
    private static void multipart(Req r, String latin) {
        String boundary = latin.substring(0, latin.indexOf("\r\n"));
        Pattern name = Pattern.compile("[; ]name=\"([^\"]*)\""), type = Pattern.compile("(?i)content-type:\\s*(\\S+)");
        for (String part : latin.split(Pattern.quote(boundary))) {
            int sep = part.indexOf("\r\n\r\n");
            Matcher n = name.matcher(part);
            if (sep < 0 || !n.find() || n.start() > sep) continue;
            String head = part.substring(0, sep), content = part.substring(sep + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            byte[] bytes = content.getBytes(ISO_8859_1);
            if (head.contains("filename=")) {
                Matcher t = type.matcher(head);
                r.files.put(n.group(1), bytes);
                r.fileTypes.put(n.group(1), t.find() ? t.group(1) : "application/octet-stream");
            } else {
                r.f.put(n.group(1), new String(bytes, UTF_8));
            }
        }
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return m;
    }

    private static String decode(String segment) { return URLDecoder.decode(segment.replace("+", "%2B"), UTF_8); }

    private Raw toRaw(Object o) {
        if (o instanceof Raw raw) return raw;
        return new Raw("application/json; charset=utf-8", gson.toJson(o).getBytes(UTF_8));
    }

    private Raw error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("error", message);
        return toRaw(o);
    }

    static Fail fail(int status, String message) { return new Fail(status, message); }

    static String req(Req r, String key) {
        String v = r.get(key);
        if (v == null || v.isBlank()) throw fail(400, "missing " + key);
        return v;
    }

    private JsonObject body(Req r) {
        if (r.json == null || !r.json.isJsonObject()) throw fail(400, "a JSON object body is expected");
        return r.json.getAsJsonObject();
    }

    // ---- sessions and accounts
    /** SESSION-GI header, else a SESSION-GI cookie: "userCode.secret". */
    private Account session(Headers h) {
        String v = h.getFirst("SESSION-GI");
        for (String cookies : h.getOrDefault("Cookie", List.of()))
            for (String c : cookies.split(";"))
                if (v == null && c.trim().startsWith("SESSION-GI=")) v = c.trim().substring("SESSION-GI=".length());
        if (v == null || v.indexOf('.') < 0) return null;
        try {
            Account a = accounts.get(Integer.parseInt(v.substring(0, v.indexOf('.'))));
            return a != null && a.secret.equals(v.substring(v.indexOf('.') + 1)) ? a : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Account need(Req r) {
        if (r.session == null) throw fail(401, "no valid SESSION-GI (userCode.secret)");
        return r.session;
    }

    private Account byEmail(String email) {
        return accounts.values().stream().filter(a -> a.email.equalsIgnoreCase(email.trim())).findFirst().orElse(null);
    }

    private Account newAccount(String email, String firstname, String lastname) {
        Account a = new Account();
        a.code = a.userCode = nextId++;
        a.email = email.trim().toLowerCase(Locale.ROOT);
        a.firstname = firstname;
        a.lastname = lastname;
        a.secret = hex(16);
        accounts.put(a.code, a);
        return a;
    }

    private JsonObject accountJson(Account a) {
        JsonObject o = gson.toJsonTree(a).getAsJsonObject();
        JsonArray list = new JsonArray();
        profiles.values().stream().filter(p -> p.accountId == a.code || p.supervisors.contains(a.code))
                .forEach(p -> list.add(gson.toJsonTree(p)));
        o.add("profiles", list);
        return o;
    }

    private JsonObject mail(Account a, String subject, String password) {
        a.password = password != null ? password : hex(4);
        System.err.println("[backend mail] to " + a.email + ": " + subject + ", password " + a.password);
        JsonObject m = new JsonObject();
        m.addProperty("to", a.email);
        m.addProperty("subject", subject);
        m.addProperty("password", a.password);
        JsonObject o = new JsonObject();
        o.addProperty("code", a.code);
        o.add("mail", m);
        return o;
    }

    private Object signup(Req r) {
        String email = req(r, "email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw fail(400, "invalid e-mail");
        if (byEmail(email) != null) throw fail(409, "e-mail already registered");
        Account a = newAccount(email, r.f.getOrDefault("firstname", ""), r.f.getOrDefault("lastname", ""));
        a.country = r.f.get("country");
        return mail(a, "Welcome", r.f.get("password"));
    }

    private Object login(Req r) throws Exception {
        String social = r.get("social");
        if (social == null) {
            Account a = byEmail(req(r, "email"));
            if (a == null || a.password == null || !a.password.equals(req(r, "password")))
                throw fail(401, "wrong e-mail or password");
            return accountJson(a);
        }
        return switch (social) {
            case "google", "facebook" -> accountJson(socialAccount(social, req(r, "token")));
            case "apprender" -> {
                String token = r.get("token");
                Integer known = token == null ? null : oauthTokens.get(token);
                if (known != null) yield accountJson(accounts.get(known));
                if (token == null) req(r, "password");
                yield accountJson(socialAccount(social, token != null ? token : req(r, "username")));
            }
            default -> throw fail(400, "unknown social sign-in " + social);
        };
    }

    /** The sign-in service is not consulted: the token itself names the user (a JWT's e-mail if it has one). */
    private Account socialAccount(String social, String token) throws Exception {
        String email = null, first = social + " user", last = "";
        String[] jwt = token.split("\\.");
        if (jwt.length == 3) {
            try {
                JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(jwt[1]), UTF_8)).getAsJsonObject();
                if (claims.has("email")) email = claims.get("email").getAsString();
                if (claims.has("given_name")) first = claims.get("given_name").getAsString();
                if (claims.has("family_name")) last = claims.get("family_name").getAsString();
            } catch (RuntimeException notJwt) { /* an opaque token */ }
        }
        if (email == null && token.matches("[^@\\s]+@[^@\\s]+")) email = token;
        if (email == null) {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((social + ":" + token).getBytes(UTF_8));
            email = social + "-" + String.format("%032x", new java.math.BigInteger(1, digest)).substring(0, 12) + "@" + social + ".invalid";
        }
        Account a = byEmail(email);
        return a != null ? a : newAccount(email, first, last);
    }

    private Object recoverPassword(Req r) {
        Account a = byEmail(r.s(0));
        if (a == null) throw fail(404, "unknown e-mail");
        return mail(a, "Password recovery", null);
    }

    // ---- terms
    private Term term(Text t, String lang) {
        String[] x = t.byLang().getOrDefault(lang, t.byLang().get("en"));
        return new Term(x[0], x[1], t.type(), t.mandatory(), t.id());
    }

    /** Terms the session's account has not accepted yet (all of them without a session), and the finalities. */
    private Object getTerms(Req r) {
        String lang = r.q.getOrDefault("lang", "en"), type = r.q.getOrDefault("type", "drasalix");
        Account a = r.session;
        JsonObject o = new JsonObject();
        o.add("terms", gson.toJsonTree(termTexts.values().stream()
                .filter(t -> t.type().equals(type) && (a == null || !a.terms.contains(t.id()))).map(t -> term(t, lang)).toList()));
        JsonArray fin = new JsonArray();
        for (Text t : finalityTexts.values()) {
            JsonObject f = gson.toJsonTree(term(t, lang)).getAsJsonObject();
            f.add("text", f.remove("terms"));
            f.remove("type");
            f.addProperty("mandatory", Integer.parseInt(t.mandatory()));
            f.addProperty("checked", a == null ? "0" : a.finalities.getOrDefault(t.id(), "0"));
            fin.add(f);
        }
        o.add("finalities", fin);
        return o;
    }

    /** Form fields terms/finalities = JSON arrays of {id, status "1"|"0"}, promotions, accountCode. */
    private Object postTerms(Req r) {
        Account a = need(r);
        if (r.f.get("accountCode") != null && Integer.parseInt(r.f.get("accountCode")) != a.code)
            throw fail(403, "accountCode is not the session's account");
        Map<Integer, String> terms = statuses(r.f.get("terms"), termTexts), fins = statuses(r.f.get("finalities"), finalityTexts);
        terms.forEach((id, status) -> { if ("1".equals(status)) a.terms.add(id); else a.terms.remove(id); });
        a.finalities.putAll(fins);
        if (r.f.get("promotions") != null) a.promotions = r.f.get("promotions");
        JsonObject o = new JsonObject();
        o.addProperty("accountCode", a.code);
        o.add("accepted", gson.toJsonTree(a.terms));
        o.add("finalities", gson.toJsonTree(a.finalities));
        o.addProperty("promotions", a.promotions);
        return o;
    }

    private static Map<Integer, String> statuses(String json, Map<Integer, Text> known) {
        Map<Integer, String> m = new LinkedHashMap<>();
        if (json == null || json.isBlank()) return m;
        for (JsonElement e : JsonParser.parseString(json).getAsJsonArray()) {
            int id = e.getAsJsonObject().get("id").getAsInt();
            if (!known.containsKey(id)) throw fail(400, "unknown term or finality " + id);
            m.put(id, e.getAsJsonObject().get("status").getAsString());
        }
        return m;
    }

    // ---- profiles
    private Profile prof(Req r, int arg) { return prof(need(r), r.n(arg)); }

    private Profile prof(Account a, int code) {
        Profile p = profiles.get(code);
        if (p == null) throw fail(404, "unknown profile " + code);
        if (p.accountId != a.code && !p.supervisors.contains(a.code)) throw fail(403, "profile " + code + " is not this account's");
        return p;
    }

    private static boolean isParent(Profile p) { return p.type.id() == PARENT.id(); }

    private Profile parentOf(Account a) {
        return profiles.values().stream().filter(p -> p.accountId == a.code && isParent(p)).findFirst().orElse(null);
    }

    /**
     * v1: form name+birthday. v2: multipart parentProfileCode, name, birthday, gender, survey, protection, ownDevice, eth,
     * alias, document_file. The account's first profile is its parent profile, later ones are children. parentProfileCode
     * is not checked: the app sends its stored current profile code, which is 0 or stale on a fresh login.
     */
    private Object createProfile(Req r) {
        Account a = need(r);
        Profile p = new Profile();
        p.code = nextId++;
        p.accountId = a.code;
        p.name = req(r, "name").trim();
        p.hash = hex(8);
        p.type = parentOf(a) == null ? PARENT : CHILD;
        if (isParent(p)) p.email = a.email;
        profiles.put(p.code, p);
        try {
            applyFields(p, r);
        } catch (RuntimeException e) {
            profiles.remove(p.code);
            throw e;
        }
        return accountJson(a);
    }

    /** PUT profiles/{p} (multipart): birthday, gender, survey, protection, timeLimit, ownDevice, eth, alias, isChild, document_file. */
    private Profile applyFields(Profile p, Req r) {
        Map<String, String> f = r.f;
        if (f.get("timeLimit") != null && !f.get("timeLimit").isEmpty()) Integer.parseInt(f.get("timeLimit"));
        Field gender = pick(GENDERS, f.get("gender")), survey = pick(SURVEY, f.get("survey")),
                eth = pick(ETHNICITIES, f.get("eth")), protection = pick(PROTECTIONS, f.get("protection"));
        if (gender != null) p.gender = gender;
        if (survey != null) p.survey = survey;
        if (eth != null) p.ethnicity = eth;
        if (protection != null) { p.protection = protection; p.petitions.remove("protection"); }
        if (f.get("timeLimit") != null) p.timeLimit = f.get("timeLimit");
        if (f.get("birthday") != null) p.birthday = f.get("birthday");
        if (f.get("alias") != null) p.alias = f.get("alias");
        if (f.get("ownDevice") != null) p.ownDevice = f.get("ownDevice").equals("1") || f.get("ownDevice").equals("true");
        byte[] avatar = r.files.get("document_file");
        if (avatar != null) {
            avatars.put(p.code, new Raw(r.fileTypes.get("document_file"), avatar));
            p.avatar = baseUrl() + APP + "files/avatar/" + p.code + "?v=" + System.currentTimeMillis();
        }
        return p;
    }

    private static Field pick(List<Field> fields, String id) {
        if (id == null || id.isEmpty() || id.equals("0")) return null;
        return fields.stream().filter(x -> x.id() == Long.parseLong(id)).findFirst().orElseThrow(() -> fail(400, "unknown option " + id));
    }

    private Object deleteProfile(Req r) {
        Profile p = prof(r, 0);
        if (p.accountId != r.session.code) throw fail(403, "only the owning account can delete a profile");
        if (isParent(p)) throw fail(403, "the parent profile cannot be deleted");
        profiles.remove(p.code);
        uploads.remove(p.code);
        refractions.remove(p.code);
        avatars.remove(p.code);
        return accountJson(r.session);
    }

    /** Form field hash = the profile's "hash" (from its QR code): the session's account becomes a supervisor. */
    private Object addSupervisor(Req r) {
        Account a = need(r);
        String hash = req(r, "hash");
        Profile p = profiles.values().stream().filter(x -> hash.contains(x.hash)).findFirst()
                .orElseThrow(() -> fail(404, "no profile with that hash"));
        if (p.accountId == a.code) throw fail(409, "the account already owns this profile");
        p.supervisors.add(a.code);
        return p;
    }

    private static String onOff(String s) {
        if (!s.equals("on") && !s.equals("off")) throw fail(404, "protection request must be on or off");
        return s;
    }

    private Object petition(Req r, String kind, String state) {
        Profile p = prof(r, 0);
        p.petitions.put(kind, state);
        return p;
    }

    private Object accept(Req r, String kind) {
        Profile p = prof(r, 0);
        if (!"requested".equals(p.petitions.get(kind))) throw fail(409, "no pending " + kind + " request");
        p.petitions.put(kind, "accepted");
        if (kind.equals("logout")) p.devices.forEach(d -> d.active = false);
        return p;
    }

    // ---- devices and calibration
    private static Device device(Profile p, int code) {
        return p.devices.stream().filter(d -> d.code == code).findFirst().orElseThrow(() -> fail(404, "unknown device " + code));
    }

    /** Body: the app's DeviceCharacteristics JSON. The same make and model is the same device. Answer: the device, with its "code". */
    private Object postDevice(Req r) {
        Profile p = prof(r, 0);
        JsonObject c = body(r);
        String model = c.has("makeAndModel") ? c.get("makeAndModel").getAsString() : "unknown";
        Device d = p.devices.stream().filter(x -> x.makeAndModel.equals(model)).findFirst().orElse(null);
        if (d == null) {
            d = new Device();
            d.code = nextId++;
            p.devices.add(d);
        }
        d.makeAndModel = model;
        d.deviceIsTablet = flag(c, "deviceIsTablet");
        d.stepSensor = flag(c, "stepCounterAvailable");
        d.lightSensor = flag(c, "lightSensorAvailable");
        d.proximitySensor = flag(c, "proximitySensorAvailable");
        d.characteristics = c;
        return d;
    }

    private static boolean flag(JsonObject o, String key) {
        if (!o.has(key) || o.get(key).isJsonNull()) return false;
        return o.get(key).getAsJsonPrimitive().isBoolean() ? o.get(key).getAsBoolean() : o.get(key).getAsDouble() != 0;
    }

    /** Body: {"active":1|0} and/or {"calibrationFactor":{"head":h,"ipd":i}}. */
    private Object putDevice(Req r) {
        Device d = device(prof(r, 0), r.n(1));
        JsonObject b = body(r);
        if (b.has("active")) d.active = flag(b, "active");
        if (b.has("calibrationFactor")) {
            JsonObject cf = b.getAsJsonObject("calibrationFactor");
            d.calibrationFactor.head = cf.get("head").getAsFloat();
            d.calibrationFactor.ipd = cf.get("ipd").getAsFloat();
        }
        return d;
    }

    private Object calibration(Device d) {
        JsonObject o = new JsonObject();
        o.addProperty("active", d.active ? 1 : 0);
        o.add("calibrationFactor", gson.toJsonTree(d.calibrationFactor));
        return o;
    }

    // ---- habits data
    /** Body: one MeasurementStream JSON (timestamp ms, stream [{d mm, l lux*100, t s}], dataSampleInterval s). A re-sent stream replaces itself. */
    private Object postData(Req r) {
        Profile p = prof(r, 0);
        int device = r.n(1);
        JsonObject s = body(r);
        if (!s.has("stream") || !s.get("stream").isJsonArray() || !s.has("timestamp")) throw fail(400, "a measurement stream is expected");
        long ts = s.get("timestamp").getAsLong();
        List<Upload> list = uploads.computeIfAbsent(p.code, k -> new ArrayList<>());
        list.removeIf(u -> u.device() == device && u.timestamp() == ts);
        list.add(new Upload(device, ts, s));
        JsonObject o = new JsonObject();
        o.addProperty("profileCode", p.code);
        o.addProperty("deviceCode", device);
        o.addProperty("timestamp", ts);
        o.addProperty("samples", s.getAsJsonArray("stream").size());
        return o;
    }

    /**
     * Query start/end "yyyy-MM-dd HH:mm:ss" (UTC, as the app sends them), epoch ms or yyyy-MM-dd. Answer: distance,
     * light, time = {dayStartMs: stats} per day counted from start ([] if empty), totalDistance/totalLight = minutes
     * per range (samples x dataSampleInterval / 60, ranges as the service's own: (0, a], (a, b], (b, c], the rest). Distance stats are over samples with d > 0 (mm), light over all samples (lux), time over
     * the streams of the day (seconds of use). "intervention" counts samples in the first range (too close/too dark).
     */
    private Object getData(Req r) {
        Profile p = prof(r, 0);
        long tomorrow = LocalDate.now(ZoneOffset.UTC).plusDays(1).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
        long start = instant(r.q.get("start"), tomorrow - 7 * DAY), end = instant(r.q.get("end"), tomorrow);
        if (end <= start) throw fail(400, "end must be after start");
        Map<Long, List<Double>> dist = new TreeMap<>(), light = new TreeMap<>(), time = new TreeMap<>();
        double[] dBins = new double[4], lBins = new double[4];
        for (Upload u : uploads.getOrDefault(p.code, List.of())) {
            double interval = u.stream().has("dataSampleInterval") ? u.stream().get("dataSampleInterval").getAsDouble() : 1;
            Map<Long, Integer> samplesPerDay = new TreeMap<>();
            for (JsonElement e : u.stream().getAsJsonArray("stream")) {
                JsonObject m = e.getAsJsonObject();
                long t = u.timestamp() + m.get("t").getAsLong() * 1000;
                if (t < start || t >= end) continue;
                long day = start + (t - start) / DAY * DAY;
                double d = m.get("d").getAsDouble(), l = m.get("l").getAsDouble() / 100;
                if (d > 0) dist.computeIfAbsent(day, k -> new ArrayList<>()).add(d);
                dBins[bin(d, 250, 333, 500)] += interval / 60;
                light.computeIfAbsent(day, k -> new ArrayList<>()).add(l);
                lBins[bin(l, 5, 100, 500)] += interval / 60;
                samplesPerDay.merge(day, 1, Integer::sum);
            }
            samplesPerDay.forEach((day, n) -> time.computeIfAbsent(day, k -> new ArrayList<>()).add(n * interval));
        }
        JsonObject o = new JsonObject();
        o.add("distance", series(dist, 250));
        o.add("light", series(light, 5));
        o.add("time", series(time, -1));
        o.add("totalDistance", totals(dBins, "0-250", "250-333", "333-500", "500+"));
        o.add("totalLight", totals(lBins, "0-5", "5-100", "100-500", "500+"));
        return o;
    }

    private static long instant(String s, long fallback) {
        if (s == null || s.isBlank()) return fallback;
        if (s.matches("\\d{9,}")) return Long.parseLong(s);
        if (s.length() == 10) return LocalDate.parse(s).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
        return LocalDateTime.parse(s, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    private static int bin(double v, double a, double b, double c) { return v <= 0 ? 3 : v <= a ? 0 : v <= b ? 1 : v <= c ? 2 : 3; }

    private static JsonElement series(Map<Long, List<Double>> byDay, double interventionMax) {
        if (byDay.isEmpty()) return new JsonArray();
        JsonObject o = new JsonObject();
        byDay.forEach((day, v) -> {
            double sum = 0, squares = 0, min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
            int intervention = 0;
            for (double x : v) {
                sum += x; squares += x * x; min = Math.min(min, x); max = Math.max(max, x);
                if (x <= interventionMax) intervention++;
            }
            double avg = sum / v.size(), variance = Math.max(0, squares / v.size() - avg * avg), sd = Math.sqrt(variance);
            JsonObject e = new JsonObject(), bounds = new JsonObject();
            e.addProperty("count", v.size());
            e.addProperty("min", round(min));
            e.addProperty("max", round(max));
            e.addProperty("avg", round(avg));
            e.addProperty("sum", round(sum));
            e.addProperty("sum_of_squares", round(squares));
            e.addProperty("variance", round(variance));
            e.addProperty("std_deviation", round(sd));
            bounds.addProperty("upper", round(avg + 2 * sd));
            bounds.addProperty("lower", round(avg - 2 * sd));
            e.add("std_deviation_bounds", bounds);
            e.addProperty("intervention", intervention);
            o.add(String.valueOf(day), e);
        });
        return o;
    }

    private static JsonObject totals(double[] minutes, String... labels) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < 4; i++) o.addProperty(labels[i], round(minutes[i]));
        return o;
    }

    private static double round(double v) { return Math.round(v * 100) / 100.0; }

    // ---- eye checks (refraction table)
    /** Body: timestamp (s), type, category, eye, sphere, cylinder, axis, duration, correction, visualAcuity, distance, stimulus_*, observation. */
    private Object postRefraction(Req r) {
        Profile p = prof(r, 0);
        body(r);
        JsonObject x = new JsonObject();
        long ts = (long) number(r.f.get("timestamp"));
        x.addProperty("date", ts > 0 ? ts : System.currentTimeMillis() / 1000);
        x.addProperty("category", r.f.getOrDefault("category", "myopia"));
        x.addProperty("type", r.f.getOrDefault("type", "home_alone"));
        x.addProperty("eye", r.f.getOrDefault("eye", "OX"));
        for (String k : List.of("sphere", "cylinder", "visualAcuity", "distance")) x.addProperty(k, number(r.f.get(k)));
        for (String k : List.of("axis", "duration", "correction")) x.addProperty(k, (int) number(r.f.get(k)));
        x.addProperty("stimulus_type", r.f.get("stimulus_type"));
        x.addProperty("stimulus_color", r.f.get("stimulus_color"));
        x.addProperty("observation", r.f.getOrDefault("observation", ""));
        refractions.computeIfAbsent(p.code, k -> new ArrayList<>()).add(x);
        return x;
    }

    private static double number(String s) { return s == null || s.equals("null") || s.isBlank() ? 0 : Double.parseDouble(s); }

    /** Newest first; offset is a page number of size entries (the app names it page and sends 0). */
    private Object refractions(Profile p, String category, String type, String offset, String size) {
        int n = size == null ? Integer.MAX_VALUE : Integer.parseInt(size), page = offset == null ? 0 : Integer.parseInt(offset);
        return refractions.getOrDefault(p.code, List.of()).stream()
                .filter(x -> category == null || category.equals(x.get("category").getAsString()))
                .filter(x -> type == null || type.equals(x.get("type").getAsString()))
                .sorted(Comparator.comparingLong((JsonObject x) -> x.get("date").getAsLong()).reversed())
                .skip((long) page * (n == Integer.MAX_VALUE ? 0 : n)).limit(n).toList();
    }

    // ---- centers
    private Center center(int code) {
        Center c = centers.get(code);
        if (c == null) throw fail(404, "unknown center " + code);
        return c;
    }

    /** Query search (words matched in name, address, city, postal code, country) and location {"radius" km,"latitude","longitude"}. */
    private Object searchCenters(Req r) {
        String search = norm(r.q.getOrDefault("search", ""));
        Double lat = null, lng = null, radius = null;
        String location = r.q.get("location");
        if (location != null && !location.isBlank()) {
            JsonObject l = JsonParser.parseString(location).getAsJsonObject();
            lat = l.has("latitude") ? l.get("latitude").getAsDouble() : null;
            lng = l.has("longitude") ? l.get("longitude").getAsDouble() : null;
            radius = l.has("radius") ? l.get("radius").getAsDouble() : null;
            if (lat == null || lng == null || (lat == 0 && lng == 0)) lat = lng = null;
        }
        List<JsonObject> found = new ArrayList<>();
        for (Center c : centers.values()) {
            String hay = norm(String.join(" ", c.name, c.address, c.city, c.postalCode, c.country));
            boolean matches = true;
            for (String word : search.split("\\s+")) matches &= hay.contains(word);
            if (!matches) continue;
            JsonObject j = gson.toJsonTree(c).getAsJsonObject();
            if (lat != null) {
                double km = km(lat, lng, c.latitude, c.longitude);
                if (radius != null && km > radius) continue;
                j.addProperty("distance", round(km));
            }
            found.add(j);
        }
        found.sort(lat != null ? Comparator.comparingDouble(j -> j.get("distance").getAsDouble())
                : Comparator.comparing(j -> j.get("name").getAsString()));
        return found;
    }

    private static String norm(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private Object connectAccount(Req r, boolean connect) {
        Account a = need(r);
        if (r.n(0) != a.code) throw fail(403, "account " + r.n(0) + " is not the session's account");
        Center c = center(r.n(1));
        Profile parent = parentOf(a);
        if (parent == null) throw fail(409, "the account has no parent profile yet");
        return license(parent, c, connect);
    }

    private Object license(Profile p, Center c, boolean connect) {
        License l = p.licenses.stream().filter(x -> x.centerId() == c.code).findFirst().orElse(null);
        if (connect) {
            if (l == null) p.licenses.add(l = new License(nextId++, p.code, c.code));
            return l;
        }
        if (l == null) throw fail(404, "profile " + p.code + " is not connected to center " + c.code);
        p.licenses.remove(l);
        return p.licenses;
    }

    /**
     * 30-minute slots of the center's opening hours on that day, as [startMs, endMs]: the center's wall-clock
     * times written as UTC, as the app reads and sends them back (it formats them in GMT+0).
     */
    private static List<long[]> slots(Center c, LocalDate day) {
        List<long[]> out = new ArrayList<>();
        int[] hours = c.hours[day.getDayOfWeek().getValue() - 1];
        long midnight = day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        for (int i = 0; i + 1 < hours.length; i += 2)
            for (long s = midnight + hours[i] * 60_000L; s + SLOT <= midnight + hours[i + 1] * 60_000L; s += SLOT)
                out.add(new long[]{s, s + SLOT});
        return out;
    }

    /** The center's wall-clock time now, written as UTC like its slots. */
    private static long localNow(Center c) {
        return LocalDateTime.now(c.zone).toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    private boolean taken(Center c, long start, long finish, int except) {
        return appointments.values().stream().anyMatch(a -> a.center == c && a.id != except && !a.status.equals("canceled")
                && a.start < finish && start < a.finish);
    }

    private Object availability(Req r) {
        Center c = center(r.n(0));
        if (!c.services.contains(r.s(1))) throw fail(400, "center " + c.code + " does not offer " + r.s(1));
        LocalDate from = day(r.s(2), c), to = day(r.s(3), c);
        if (to.isBefore(from)) throw fail(400, "the end date is before the start date");
        if (to.isAfter(from.plusDays(186))) to = from.plusDays(186);
        long now = localNow(c);
        JsonArray out = new JsonArray();
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            JsonArray free = new JsonArray();
            for (long[] s : slots(c, d)) if (s[0] > now && !taken(c, s[0], s[1], -1)) free.add(gson.toJsonTree(s));
            if (free.isEmpty()) continue;
            JsonObject o = new JsonObject();
            o.addProperty("date", d.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
            o.add("slots", free);
            out.add(o);
        }
        return out;
    }

    private static LocalDate day(String s, Center c) {
        if (s.matches("\\d{9,}")) return Instant.ofEpochMilli(Long.parseLong(s)).atZone(ZoneOffset.UTC).toLocalDate();
        String d = s.length() > 10 ? s.substring(0, 10) : s;
        String pattern = d.matches("\\d{4}\\D\\d{2}\\D\\d{2}") ? "yyyy" + d.charAt(4) + "MM" + d.charAt(4) + "dd"
                : "dd" + d.charAt(2) + "MM" + d.charAt(2) + "yyyy";
        return LocalDate.parse(d, DateTimeFormatter.ofPattern(pattern));
    }

    /** Refuses (400) a time that is not one of the center's slots or is past, and (409) one already taken. */
    private void checkSlot(Center c, long start, long finish, int except) {
        LocalDate day = Instant.ofEpochMilli(start).atZone(ZoneOffset.UTC).toLocalDate();
        if (slots(c, day).stream().noneMatch(s -> s[0] == start && s[1] == finish))
            throw fail(400, "not an opening slot of center " + c.code);
        if (start < localNow(c)) throw fail(400, "the slot is in the past");
        if (taken(c, start, finish, except)) throw fail(409, "that hour is already taken");
    }

    /** Body: profile_code, center_code, email, name, phone, comment, purpose, start, finish (ms), status, creation_timestamp. Answer: the new id. */
    private Object createAppointment(Req r) {
        Center c = center(r.n(0));
        body(r);
        Profile p = prof(need(r), Integer.parseInt(req(r, "profile_code")));
        if (r.f.get("center_code") != null && Integer.parseInt(r.f.get("center_code")) != c.code)
            throw fail(400, "center_code differs from the path");
        String purpose = req(r, "purpose");
        if (!c.services.contains(purpose)) throw fail(400, "center " + c.code + " does not offer " + purpose);
        long start = Long.parseLong(req(r, "start")), finish = Long.parseLong(req(r, "finish"));
        checkSlot(c, start, finish, -1);
        Appointment a = new Appointment();
        a.id = nextId++;
        a.profileId = p.code;
        a.center = c;
        a.purpose = purpose;
        a.start = start;
        a.finish = finish;
        a.timestamp = r.f.get("creation_timestamp") != null ? Long.parseLong(r.f.get("creation_timestamp")) : System.currentTimeMillis();
        contact(a, r);
        appointments.put(a.id, a);
        return a.id;
    }

    private static void contact(Appointment a, Req r) {
        if (r.f.get("email") != null) a.email = r.f.get("email");
        if (r.f.get("name") != null) a.name = r.f.get("name");
        if (r.f.get("phone") != null) a.phone = r.f.get("phone");
        if (r.f.get("comment") != null) a.comment = r.f.get("comment");
    }

    private Appointment appointment(Req r) {
        Appointment a = appointments.get(r.n(0));
        if (a == null) throw fail(404, "unknown appointment " + r.n(0));
        prof(need(r), a.profileId);
        return a;
    }

    /** Body: email, name, phone, comment, start, finish. */
    private Object editAppointment(Req r) {
        Appointment a = appointment(r);
        body(r);
        if (!a.status.equals("pending") && !a.status.equals("approved")) throw fail(409, "a " + a.status + " appointment cannot be edited");
        long start = r.f.get("start") != null ? Long.parseLong(r.f.get("start")) : a.start;
        long finish = r.f.get("finish") != null ? Long.parseLong(r.f.get("finish")) : a.finish;
        if (start != a.start || finish != a.finish) checkSlot(a.center, start, finish, a.id);
        a.start = start;
        a.finish = finish;
        contact(a, r);
        return a;
    }

    /** Body: comment, rating ("1".."5"). */
    private Object reviewAppointment(Req r) {
        Appointment a = appointment(r);
        body(r);
        int rating = Integer.parseInt(req(r, "rating"));
        if (rating < 1 || rating > 5) throw fail(400, "rating must be 1 to 5");
        a.review = new Review(r.f.getOrDefault("comment", ""), rating);
        return a;
    }

    private Object getAppointments(Req r) {
        Profile p = prof(r, 0);
        JsonObject o = new JsonObject();
        o.add("items", gson.toJsonTree(appointments.values().stream().filter(a -> a.profileId == p.code)
                .sorted(Comparator.comparingLong((Appointment a) -> a.start).reversed()).toList()));
        return o;
    }

    // ---- misc
    private Object utils() {
        JsonObject p = new JsonObject(), o = new JsonObject();
        p.add("genders", gson.toJsonTree(GENDERS));
        p.add("ethnicities", gson.toJsonTree(ETHNICITIES));
        p.add("protections", gson.toJsonTree(PROTECTIONS));
        p.add("survey", gson.toJsonTree(SURVEY));
        o.add("profile", p);
        return o;
    }

    /** Body: {"type", "url"}; the url is empty for an install that came with no referrer. */
    private Object campaign(Req r) {
        body(r);
        JsonObject c = new JsonObject();
        c.addProperty("id", nextId++);
        c.addProperty("type", r.f.getOrDefault("type", ""));
        c.addProperty("url", r.f.getOrDefault("url", ""));
        c.addProperty("accountCode", r.session == null ? null : r.session.code);
        c.addProperty("timestamp", System.currentTimeMillis());
        campaigns.add(c);
        return c;
    }

    private static JsonObject envelope(String info, Object data, Gson gson) {
        JsonObject o = new JsonObject();
        o.addProperty("success", info == null);
        if (info == null) o.add("data", gson.toJsonTree(data)); else o.addProperty("info", info);
        return o;
    }

    /** oauth.php?code&state[&manual&return]: the code names the Apprender user; the tokens and the state then point to that account. */
    private Object oauth(Req r) throws Exception {
        Account a = socialAccount("apprender", req(r, "code"));
        String access = hex(16);
        oauthTokens.put(access, a.code);
        oauthStates.put(req(r, "state"), a.code);
        return envelope(null, Map.of("accessToken", access, "refreshToken", hex(16)), gson);
    }

    /** get_login_response.php?t&state: the account that logged in with that state, as user_id/user_code (= userCode/secret). */
    private Object loginResponse(Req r) {
        Integer code = oauthStates.get(req(r, "state"));
        if (code == null) return envelope("no login for this state yet", null, gson);
        Account a = accounts.get(code);
        return envelope(null, Map.of("user_id", String.valueOf(a.userCode), "user_code", a.secret), gson);
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    // ---- A stand-in for Parse's server (R.string.back4app_server_url, here under /parse/), which
    // registers a device for pushes: only what the Parse SDK sends for the app's installation save and
    // its (un)subscriptions. POST creates the _Installation, PUT updates it; the fields are kept as
    // sent, except that {"__op":"AddUnique"|"Remove","objects":[...]} adds or removes items of a list
    // (the "channels"). The SDK reads objectId and createdAt back from a creation, updatedAt from an
    // update. No other class, no push sending.
    private final Map<String, JsonObject> installations = new LinkedHashMap<>();

    private JsonObject installation(Req r, String id) {
        JsonObject o = id == null ? new JsonObject() : installations.get(id), answer = new JsonObject();
        if (o == null) throw fail(404, "object not found for update");
        for (Map.Entry<String, JsonElement> e : r.json.getAsJsonObject().entrySet()) {
            JsonObject op = e.getValue().isJsonObject() ? e.getValue().getAsJsonObject() : null;
            if (op == null || !op.has("__op")) { o.add(e.getKey(), e.getValue()); continue; }
            JsonArray list = o.has(e.getKey()) ? o.getAsJsonArray(e.getKey()) : new JsonArray();
            for (JsonElement item : op.getAsJsonArray("objects")) switch (op.get("__op").getAsString()) {
                case "AddUnique" -> { if (!list.contains(item)) list.add(item); }
                case "Remove" -> { while (list.remove(item)) { } }
                default -> throw fail(400, "unsupported operation " + op.get("__op"));
            }
            o.add(e.getKey(), list);
        }
        String now = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(Instant.now());
        if (id != null) answer.addProperty("updatedAt", now);
        else { installations.put(id = hex(5), o); answer.addProperty("objectId", id); answer.addProperty("createdAt", now); }
        return answer;
    }

    // ---- seed data
    private void seed() {
        text(termTexts, 1, "drasalix", "1", "Terms of use", "You may use DrasaLix to follow your family's screen habits.",
                "Condiciones de uso", "Puedes usar DrasaLix para seguir los hábitos de pantalla de tu familia.");
        text(termTexts, 2, "drasalix", "1", "Privacy policy", "Distance and light readings stay on your account.",
                "Política de privacidad", "Las medidas de distancia y luz se guardan en tu cuenta.");
        text(finalityTexts, 1, "finality", "0", "Product improvement", "Use my anonymised habits data to improve the app.",
                "Mejora del producto", "Usar mis datos de hábitos anonimizados para mejorar la app.");
        text(finalityTexts, 2, "finality", "0", "Commercial communications", "Send me news and offers from eye care centers.",
                "Comunicaciones comerciales", "Enviarme noticias y ofertas de centros de salud visual.");
        int[] weekday = {540, 840, 960, 1200}, saturday = {600, 840};
        center(1, "Óptica Sol", "optician", "Calle Mayor 10", "Madrid", "28013", "ES", 40.4155, -3.7074, "Europe/Madrid",
                "+34 910 000 001", "sol@optica.example", "Lucía", "García", weekday, saturday,
                List.of("periodic_revision", "glasses", "contact_lenses", "myopia_control"));
        center(2, "Clínica Visión Chamartín", "clinic", "Calle de Alberto Alcocer 5", "Madrid", "28036", "ES", 40.4600, -3.6800, "Europe/Madrid",
                "+34 910 000 002", "chamartin@vision.example", "Javier", "López", weekday, new int[0],
                List.of("periodic_revision", "myopia_control", "orthokeratology", "amblyopia", "dry_eye"));
        center(3, "Alain Afflelou Diagonal", "alain_afflelou", "Avinguda Diagonal 500", "Barcelona", "08006", "ES", 41.3947, 2.1486, "Europe/Madrid",
                "+34 930 000 003", "diagonal@afflelou.example", "Marta", "Puig", weekday, saturday,
                List.of("glasses", "sunglasses", "contact_lenses", "presbyopia", "audiology"));
        center(4, "Optics Research Lab Valencia", "research", "Avinguda de Blasco Ibáñez 13", "Valencia", "46010", "ES", 39.4781, -0.3631, "Europe/Madrid",
                "+34 960 000 004", "lab@research.example", "Pablo", "Ferrer", new int[]{540, 900}, new int[0],
                List.of("myopia_control", "digital_habits", "low_vision"));
        center(5, "Vision Care Soho", "optician", "12 Frith Street", "London", "W1D 4RQ", "GB", 51.5136, -0.1318, "Europe/London",
                "+44 20 0000 0005", "soho@visioncare.example", "Emma", "Clarke", weekday, saturday,
                List.of("periodic_revision", "glasses", "contact_lenses", "myopia_control"));
    }

    private static void text(Map<Integer, Text> into, int id, String type, String mandatory, String enName, String en, String esName, String es) {
        into.put(id, new Text(id, type, mandatory, Map.of("en", new String[]{enName, en}, "es", new String[]{esName, es})));
    }

    private void center(int code, String name, String type, String address, String city, String postal, String country, double lat, double lng,
                        String zone, String phone, String email, String staffFirst, String staffLast, int[] weekday, int[] saturday, List<String> services) {
        Center c = new Center();
        c.code = code; c.name = name; c.centerType = type; c.address = address; c.city = city; c.postalCode = postal; c.country = country;
        c.latitude = lat; c.longitude = lng; c.zone = ZoneId.of(zone); c.phone = phone; c.email = email; c.services = services;
        c.hours = new int[][]{weekday, weekday, weekday, weekday, weekday, saturday, new int[0]};
        String[] days = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};
        Map<String, String> opening = new LinkedHashMap<>();
        for (int d = 0; d < 7; d++) {
            List<String> spans = new ArrayList<>();
            for (int i = 0; i + 1 < c.hours[d].length; i += 2)
                spans.add(String.format(Locale.ROOT, "%02d:%02d-%02d:%02d", c.hours[d][i] / 60, c.hours[d][i] % 60, c.hours[d][i + 1] / 60, c.hours[d][i + 1] % 60));
            opening.put(days[d], spans.isEmpty() ? "closed" : String.join(" ", spans));
        }
        c.openingHours = gson.toJson(opening);
        c.staff = List.of(new Employee(100 + code, 200 + code, staffFirst, staffLast, "", email));
        text(termTexts, 100 + code, "center", "1", "Data sharing with " + name, name + " may see the habits and eye checks of your profiles.",
                "Compartir datos con " + name, name + " podrá ver los hábitos y pruebas visuales de tus perfiles.");
        c.terms = List.of(term(termTexts.get(100 + code), "en"));
        centers.put(code, c);
    }
}
