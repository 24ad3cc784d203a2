/*
 * Each request goes through handle, which parses the method, path, parameters and files into a
 * Req, then routes it while holding the lock on tables, so requests never change the tables at the
 * same time. Plain paths give pages, placeholder PNGs or uploaded files; anything under /api/v1/
 * is split into segments and dispatched on the first one, and a null answer becomes a 404.
 * Signed-in calls find their member through an auth_token in sessions, while houses and contracts
 * are matched by push_token. start keeps a single server per JVM, whose tables every class loader
 * shares, and reset reloads them from data.json.
 */
package stubserver;

// Stand-in for the app's REST backend (api/v1 on the host named by R.string.gonghim_domain),
// which can't be had. Written from the app's own calls (JSONParser reads, RestTemplate sign-in,
// app.net.*ServiceImp writes): it keeps its tables in memory, seeded from data.json beside this
// folder, and serves them over http://localhost/ (port 80) and https://localhost/ (port 443,
// certificate localhost.p12) on the loopback. Uploaded files are kept in memory and served back;
// the SMS gateway is its own log (System.out).

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class StubServer implements HttpHandler {

    /** Password of localhost.p12 (key) and truststore.p12 (the certificate alone). */
    public static final String PASSWORD = "changeit";
    /**
     * Hands the running server's state to every class loader of the JVM (each Robolectric sandbox
     * loads this class anew): its filter fills a LogRecord's parameters with the tables.
     */
    private static final Logger HOLDER = Logger.getLogger("stubserver.state");
    private static final int PAGE = 10;
    private static StubServer instance;

    /** Table name (as in data.json) to rows; ids are Long. Tests read and change it in place. */
    public final Map<String, List<Map<String, Object>>> tables;
    /** auth_token to member id. */
    public final Map<String, Object> sessions;
    /** Served path ("uploads/...") to the uploaded bytes. */
    public final Map<String, Object> files;
    public final File dir = findDir();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Random random = new Random();

    /**
     * Starts the server once per JVM and returns it. A second class loader (a second Robolectric
     * sandbox) gets an instance over the same tables.
     */
    public static synchronized StubServer start() {
        if (instance == null) {
            synchronized (Logger.class) {
                Filter running = HOLDER.getFilter();
                LogRecord state = new LogRecord(Level.OFF, "state");
                if (running != null) running.isLoggable(state);
                instance = new StubServer(state.getParameters());
            }
        }
        return instance;
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start();
        System.out.println("StubServer: http://localhost/ and https://localhost/ (data " + s.dir + "/data.json)");
        Thread.currentThread().join();
    }

    @SuppressWarnings("unchecked")
    private StubServer(Object[] state) {
        if (state != null) {
            tables = (Map<String, List<Map<String, Object>>>) state[0];
            sessions = (Map<String, Object>) state[1];
            files = (Map<String, Object>) state[2];
            return;
        }
        tables = new LinkedHashMap<>();
        sessions = new HashMap<>();
        files = new HashMap<>();
        load();
        try {
            InetAddress lo = InetAddress.getLoopbackAddress();
            HttpServer http = HttpServer.create(new InetSocketAddress(lo, 80), 50);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 50);
            // the JDK's own providers: Robolectric puts Conscrypt and BouncyCastle first
            char[] pw = PASSWORD.toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
            try (InputStream in = new FileInputStream(new File(dir, "localhost.p12"))) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, pw);
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(kmf.getKeyManagers(), new TrustManager[0], null);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            for (HttpServer s : new HttpServer[]{http, https}) {
                s.createContext("/", this);
                s.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stubserver");
                    t.setDaemon(true);
                    return t;
                }));
                s.start();
            }
        } catch (Exception e) {
            throw new IllegalStateException("StubServer could not listen on ports 80/443", e);
        }
        final Object[] shared = {tables, sessions, files};
        HOLDER.setFilter(record -> {
            record.setParameters(shared);
            return false;
        });
    }

    /** Puts the tables back as data.json has them and forgets sessions and uploads. */
    public void reset() {
        synchronized (tables) {
            tables.clear();
            sessions.clear();
            files.clear();
            load();
        }
    }

    /** The last code the SMS "gateway" sent to this phone, or null. */
    public String lastSmsCode(String phone) {
        synchronized (tables) {
            List<Map<String, Object>> l = rows("sms_auths");
            for (int i = l.size() - 1; i >= 0; i--)
                if (digits(phone).equals(digits(l.get(i).get("phone")))) return (String) l.get(i).get("number");
            return null;
        }
    }

    private static File findDir() {
        String d = System.getProperty("stubserver.dir");
        if (d != null) return new File(d);
        for (File f = new File(System.getProperty("user.dir")).getAbsoluteFile(); f != null; f = f.getParentFile()) {
            File c = new File(f, "stubs/server");
            if (new File(c, "data.json").exists()) return c;
        }
        return new File("stubs/server");
    }

    @SuppressWarnings("unchecked")
    private void load() {
        try {
            String text = new String(readAll(new FileInputStream(new File(dir, "data.json"))), StandardCharsets.UTF_8);
            Map<String, Object> data = (Map<String, Object>) plain(JsonParser.parseString(text));
            for (Map.Entry<String, Object> e : data.entrySet())
                tables.put(e.getKey(), (List<Map<String, Object>>) e.getValue());
        } catch (IOException e) {
            throw new IllegalStateException("StubServer: no data.json in " + dir, e);
        }
    }

    /** Gson tree to plain maps, lists, strings, booleans; whole numbers as Long. */
    private static Object plain(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonArray()) {
            List<Object> l = new ArrayList<>();
            for (JsonElement x : e.getAsJsonArray()) l.add(plain(x));
            return l;
        }
        if (e.isJsonObject()) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) m.put(x.getKey(), plain(x.getValue()));
            return m;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isNumber()) {
            double d = p.getAsDouble();
            return d == Math.rint(d) ? (Object) (long) d : (Object) d;
        }
        return p.getAsString();
    }

    // ---------------------------------------------------------------- request and response

    /** One request: method, normalised path, all parameters (query, form, multipart, JSON body) and files. */
    static class Req {
        String method, path, host;
        final Map<String, String> p = new HashMap<>();
        /** part name to {file name, bytes} */
        final Map<String, Object[]> files = new HashMap<>();

        String p(String k) {
            return p.get(k);
        }
    }

    static class Res {
        int status = 200;
        String type = "application/json; charset=UTF-8";
        byte[] body = new byte[0];
        String location;
    }

    @Override
    public void handle(HttpExchange ex) {
        Res res;
        try {
            Req r = parse(ex);
            synchronized (tables) {
                res = route(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            res = err(500, "서버 오류: " + e);
        }
        try {
            if (res.location != null) ex.getResponseHeaders().set("Location", res.location);
            ex.getResponseHeaders().set("Content-Type", res.type);
            ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
            if (res.body.length > 0) {
                OutputStream out = ex.getResponseBody();
                out.write(res.body);
            }
        } catch (IOException ignored) {
        } finally {
            ex.close();
        }
    }

    private Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        r.host = ex.getRequestHeaders().getFirst("Host");
        if (r.host == null) r.host = "localhost";
        String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
        if (path.endsWith("/") && path.length() > 1) path = path.substring(0, path.length() - 1);
        if (path.endsWith(".json")) path = path.substring(0, path.length() - 5);
        r.path = path;
        form(r, ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase(Locale.ROOT);
        if (ct.startsWith("multipart/")) multipart(r, body, ex.getRequestHeaders().getFirst("Content-Type"));
        else if (ct.contains("json")) {
            if (body.length > 0) flatten(r, "", JsonParser.parseString(new String(body, StandardCharsets.UTF_8)));
        } else if (body.length > 0) form(r, new String(body, StandardCharsets.ISO_8859_1));
        return r;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream i = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = i.read(b)) > 0; ) out.write(b, 0, n);
            return out.toByteArray();
        }
    }

    /** a=1&b[c]=2, percent-encoded UTF-8 (raw UTF-8 bytes are taken as well). */
    private static void form(Req r, String s) throws IOException {
        if (s == null || s.isEmpty()) return;
        if (s.chars().anyMatch(c -> c > 0x7f) && s.chars().allMatch(c -> c <= 0xff))
            s = new String(s.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
            r.p.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
    }

    /** {"member":{"email":"a"}} becomes member[email]=a, as the forms name it. */
    private static void flatten(Req r, String prefix, JsonElement e) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet())
                flatten(r, prefix.isEmpty() ? x.getKey() : prefix + "[" + x.getKey() + "]", x.getValue());
        } else if (e.isJsonPrimitive()) r.p.put(prefix, e.getAsString());
    }

    private static final Pattern NAME = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");

    private static void multipart(Req r, byte[] body, String contentType) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!bm.find()) return;
        byte[] delim = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
        while (pos >= 0) {
            int start = pos + delim.length - 2;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            start += 2;
            int end = indexOf(body, delim, start);
            int head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (end < 0 || head < 0 || head > end) break;
            String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, head + 4, end);
            Matcher n = NAME.matcher(headers), f = FILENAME.matcher(headers);
            if (n.find()) {
                if (f.find()) r.files.put(n.group(1), new Object[]{f.group(1), content});
                else r.p.put(n.group(1), new String(content, StandardCharsets.UTF_8));
            }
            pos = end + 2;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    private Res json(Object o) {
        Res r = new Res();
        r.body = gson.toJson(o).getBytes(StandardCharsets.UTF_8);
        return r;
    }

    /** The failure shape BaseAHttpResHandler reads. */
    private Res err(int status, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("error_code", status);
        m.put("message", message);
        Res r = json(m);
        r.status = status;
        return r;
    }

    /** The app's Result: success, data, info. */
    private Res result(boolean success, Map<String, Object> data, String info) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", success ? "true" : "false");
        m.put("data", data == null ? new LinkedHashMap<>() : data);
        m.put("info", info == null ? "" : info);
        return json(m);
    }

    private static Res bytes(String type, byte[] body) {
        Res r = new Res();
        r.type = type;
        r.body = body;
        return r;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    // ---------------------------------------------------------------- routes

    private Res route(Req r) throws IOException {
        String path = r.path;
        if (path.equals("/terms.html"))
            return bytes("text/html; charset=UTF-8", readAll(new FileInputStream(new File(dir, "terms.html"))));
        if (path.equals("/og.html")) return ogPage(r);
        if (path.startsWith("/img/")) return bytes("image/png", png(path));
        if (path.startsWith("/uploads/")) {
            byte[] b = (byte[]) files.get(path.substring(1));
            return b == null ? err(404, "파일이 없습니다.") : bytes(imageType(b), b);
        }
        if (!path.startsWith("/api/v1/")) return err(404, "없는 주소입니다: " + path);
        String[] s = path.substring("/api/v1/".length()).split("/");
        Res res = api(r, s, r.method, s.length, s.length > 1 ? s[1] : null);
        return res != null ? res : err(404, "없는 주소입니다: " + r.method + " " + path);
    }

    private Res api(Req r, String[] s, String m, int n, String b) {
        boolean get = m.equals("GET"), post = m.equals("POST"), put = m.equals("PUT"), del = m.equals("DELETE");
        switch (s[0]) {
            case "app_infos":
                return get ? json(rows("app_infos").isEmpty() ? map() : new LinkedHashMap<>(rows("app_infos").get(0))) : null;
            case "advertises": {
                // the latest full-size ad, or JSON null when there is none (Splash then goes on to the main screen)
                List<Map<String, Object>> ads = rows("advertises");
                return get ? json(ads.isEmpty() ? null : banner(ads.get(ads.size() - 1))) : null;
            }
            case "examples":
                if (get && n == 1) return list(page(r, filter(r, newest("examples"), "title", "description")), this::example);
                if (put && "partial_update".equals(b)) return counter(r, "examples");
                if (get && n == 2) return one("examples", b);
                return null;
            case "stores":
                if (get && n == 1) return list(rows("stores"), e -> store(e, false));
                return get && n == 2 ? one("stores", b) : null;
            case "banners":
                if (get && n == 1) return list(rows("banners"), this::banner);
                if (get && n == 2) {
                    // a tap on a banner: counted; one with a link is sent on to it
                    Map<String, Object> e = find("banners", b);
                    if (e == null) return err(404, "배너를 찾을 수 없습니다.");
                    e.put("cnt", num(e.get("cnt"), 0) + 1);
                    String link = (String) e.get("link");
                    if (link != null && !link.isEmpty()) {
                        Res res = new Res();
                        res.status = 302;
                        res.location = link;
                        return res;
                    }
                    return json(banner(e));
                }
                return null;
            case "emoticons":
                return get && n == 1 ? list(rows("emoticons"), this::emoticon) : null;
            case "notices":
                if (get && n == 1) return json(newest("notices"));
                if (get && n == 2) return one("notices", b);
                if (get && n == 3 && s[2].equals("comments")) return comments("Notice", b);
                return null;
            case "posts":
            case "stories":
                return board(r, s, get, post, put, del, n, b);
            case "pictures":
                if (post && n == 1) return createPicture(r);
                if (del && n == 2) return deletePicture(r, b);
                return null;
            case "links":
                return post && n == 1 ? createLink(r) : null;
            case "comments":
                if (post && n == 1) return createComment(r);
                if (del && n == 2) return deleteOwn(r, "comments", b, "comment_id");
                return null;
            case "emotions":
                if (post && n == 1) return emotion(r, null);
                if (put && n == 2) return emotion(r, b);
                return null;
            case "favorites":
                if (get && n == 1) return list(where(newest("favorites"), f -> same(f.get("member_id"), r.p("member_id"))), this::favorite);
                return post && n == 1 ? createFavorite(r) : null;
            case "members":
                if (post && n == 1) return createMember(r);
                if (put && n == 2) return updateMember(r, b);
                if (del && n == 4 && s[2].equals("favorites")) return deleteOwn(r, "favorites", s[3], "favorite_id");
                return null;
            case "registrations":
                return post ? createMember(r) : null;
            case "sessions":
                if (post) return signIn(r);
                if (del) {
                    sessions.remove(r.p("auth_token"));
                    return result(true, null, "로그아웃되었습니다.");
                }
                return null;
            case "sms":
                if (post && "req_auth_num".equals(b)) return smsSend(r);
                if (put && "req_auth".equals(b)) return smsCheck(r);
                return null;
            case "houses":
                return houses(r, get, post, put, del, n, b);
            case "house_photos":
                if (post && n == 1) {
                    Object[] f = r.files.get("house_photo[photo]");
                    if (f == null) return err(400, "사진이 없습니다.");
                    Map<String, Object> row = insert("house_photos", map("house_id", null));
                    row.put("url", upload("house_photos", row, f));
                    return json(map("id", row.get("id"), "photo_url", row.get("url")));
                }
                return null;
            case "contracts":
                if (get && n == 1) return list(byToken(r, "contracts"), LinkedHashMap::new);
                if (post && n == 1) return json(new LinkedHashMap<>(insert("contracts", fields(r, "contract"))));
                if (del && n == 2) return deleteByToken(r, "contracts", b);
                return null;
            case "calls":
                if (post && n == 1) {
                    Map<String, Object> row = fields(r, "call");
                    row.put("store_id", num(row.get("store_id")));
                    return json(new LinkedHashMap<>(insert("calls", row)));
                }
                return null;
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- posts and stories

    private Res board(Req r, String[] s, boolean get, boolean post, boolean put, boolean del, int n, String b) {
        String t = s[0], type = t.equals("posts") ? "Post" : "Story", key = t.equals("posts") ? "post" : "story";
        if (get && n == 1) {
            List<Map<String, Object>> l = filter(r, newest(t), "title", "content");
            if (r.p("member_id") != null) l = where(l, e -> same(e.get("member_id"), r.p("member_id")));
            return list(page(r, l), e -> item(e, type));
        }
        if (get && n == 2) return one(t, b);
        if (get && n == 3 && s[2].equals("comments")) return comments(type, b);
        if (get && n == 3 && s[2].equals("emotions")) {
            return find(t, b) == null ? err(404, "글을 찾을 수 없습니다.") : list(attached("emotions", "emotable", type, b), this::withMember);
        }
        if (put && "partial_update".equals(b)) return counter(r, t);
        if (!(post && n == 1) && !((put || del) && n == 2)) return null;
        Map<String, Object> me = me(r);
        if (me == null) return err(401, "로그인이 필요합니다.");
        Map<String, Object> row;
        if (post) {
            row = insert(t, map("title", "", "content", "", "member_id", me.get("id"), "cnt", 0L));
        } else {
            row = find(t, b);
            if (row == null) return err(404, "글을 찾을 수 없습니다.");
            if (!same(row.get("member_id"), me.get("id"))) return err(403, "권한이 없습니다.");
        }
        if (del) {
            rows(t).remove(row);
            for (String[] dep : new String[][]{{"pictures", "imageable"}, {"links", "linkable"}, {"comments", "commentable"},
                    {"emotions", "emotable"}, {"favorites", "favorable"}})
                rows(dep[0]).removeAll(attached(dep[0], dep[1], type, row.get("id")));
            return result(true, map(key + "_id", row.get("id")), "삭제되었습니다.");
        }
        // the story edit screen sends post[...] keys
        for (String f : new String[]{"title", "content"}) {
            String v = r.p(key + "[" + f + "]") != null ? r.p(key + "[" + f + "]") : r.p("post[" + f + "]");
            if (v != null) row.put(f, v);
        }
        return result(true, map(key + "_id", row.get("id"), key, item(row, type)), post ? "등록되었습니다." : "수정되었습니다.");
    }

    private Res createPicture(Req r) {
        Map<String, Object> me = me(r);
        if (me == null) return err(401, "로그인이 필요합니다.");
        String type = r.p("picture[imageable_type]");
        Map<String, Object> owner = find(table(type), r.p("picture[imageable_id]"));
        if (owner == null) return err(404, "글을 찾을 수 없습니다.");
        if (!same(owner.get("member_id"), me.get("id"))) return err(403, "권한이 없습니다.");
        Object[] f = r.files.get("picture[photo]");
        if (f == null) return err(400, "사진이 없습니다.");
        Map<String, Object> row = insert("pictures", map("imageable_type", type, "imageable_id", owner.get("id"),
                "title", r.p("picture[title]"), "memo", r.p("picture[memo]")));
        row.put("url", upload("pictures", row, f));
        return result(true, map("picture_id", row.get("id"), "picture", picture(row)), "등록되었습니다.");
    }

    private Res deletePicture(Req r, String id) {
        Map<String, Object> me = me(r);
        if (me == null) return err(401, "로그인이 필요합니다.");
        Map<String, Object> row = find("pictures", id);
        if (row == null) return err(404, "사진을 찾을 수 없습니다.");
        Map<String, Object> owner = find(table((String) row.get("imageable_type")), row.get("imageable_id"));
        if (owner != null && !same(owner.get("member_id"), me.get("id"))) return err(403, "권한이 없습니다.");
        rows("pictures").remove(row);
        files.remove(row.get("url"));
        return result(true, map("picture_id", row.get("id")), "삭제되었습니다.");
    }

    private Res createLink(Req r) {
        Map<String, Object> me = me(r);
        if (me == null) return err(401, "로그인이 필요합니다.");
        Map<String, Object> row = fields(r, "link");
        for (String k : new String[]{"addr", "image", "title", "description", "site"}) if (row.get(k) == null) row.put(k, "");
        Map<String, Object> owner = find(table((String) row.get("linkable_type")), row.get("linkable_id"));
        if (owner == null) return err(404, "글을 찾을 수 없습니다.");
        if (!same(owner.get("member_id"), me.get("id"))) return err(403, "권한이 없습니다.");
        row.put("linkable_id", owner.get("id"));
        insert("links", row);
        return result(true, map("link_id", row.get("id"), "link", new LinkedHashMap<>(row)), "등록되었습니다.");
    }

    private Res createComment(Req r) {
        Map<String, Object> me = me(r);
        if (me == null) return err(401, "로그인이 필요합니다.");
        Map<String, Object> row = fields(r, "comment");
        Map<String, Object> owner = find(table((String) row.get("commentable_type")), row.get("commentable_id"));
        if (owner == null) return err(404, "글을 찾을 수 없습니다.");
        if (row.get("content") == null || ((String) row.get("content")).trim().isEmpty()) return err(400, "댓글을 입력해 주세요.");
        row.put("commentable_id", owner.get("id"));
        row.put("member_id", me.get("id"));
        insert("comments", row);
        return result(true, map("comment_id", row.get("id"), "comment", withMember(row)), "등록되었습니다.");
    }

    /** One emotion per member and post or story: a second one changes the first. */
    private Res emotion(Req r, String id) {
        Map<String, Object> me = me(r);
        if (me == null) return err(401, "로그인이 필요합니다.");
        Map<String, Object> in = fields(r, "emotion");
        if (find("emoticons", in.get("emoticon_id")) == null) return err(404, "이모티콘을 찾을 수 없습니다.");
        Map<String, Object> row = id == null ? null : find("emotions", id);
        if (id != null && row == null) return err(404, "표정을 찾을 수 없습니다.");
        if (row == null) {
            Map<String, Object> owner = find(table((String) in.get("emotable_type")), in.get("emotable_id"));
            if (owner == null) return err(404, "글을 찾을 수 없습니다.");
            for (Map<String, Object> e : rows("emotions"))
                if (in.get("emotable_type").equals(e.get("emotable_type")) && same(e.get("emotable_id"), owner.get("id"))
                        && same(e.get("member_id"), me.get("id"))) row = e;
            if (row == null)
                row = insert("emotions", map("emotable_type", in.get("emotable_type"), "emotable_id", owner.get("id"), "member_id", me.get("id")));
        }
        if (!same(row.get("member_id"), me.get("id"))) return err(403, "권한이 없습니다.");
        row.put("emoticon_id", num(in.get("emoticon_id")));
        return result(true, map("emotion_id", row.get("id"), "emotion", withMember(row)), "등록되었습니다.");
    }

    private Res createFavorite(Req r) {
        Map<String, Object> me = me(r);
        if (me == null) return err(401, "로그인이 필요합니다.");
        Map<String, Object> in = fields(r, "favorite");
        Map<String, Object> owner = find(table((String) in.get("favorable_type")), in.get("favorable_id"));
        if (owner == null) return err(404, "글을 찾을 수 없습니다.");
        Map<String, Object> row = null;
        for (Map<String, Object> f : rows("favorites"))
            if (in.get("favorable_type").equals(f.get("favorable_type")) && same(f.get("favorable_id"), owner.get("id"))
                    && same(f.get("member_id"), me.get("id"))) row = f;
        if (row == null)
            row = insert("favorites", map("member_id", me.get("id"), "favorable_type", in.get("favorable_type"), "favorable_id", owner.get("id")));
        return result(true, map("favorite_id", row.get("id"), "favorite", favorite(row)), "등록되었습니다.");
    }

    /** Deletes a comment or favourite of the signed-in member. */
    private Res deleteOwn(Req r, String t, String id, String key) {
        Map<String, Object> me = me(r);
        if (me == null) return err(401, "로그인이 필요합니다.");
        Map<String, Object> row = find(t, id);
        if (row == null) return err(404, "찾을 수 없습니다.");
        if (!same(row.get("member_id"), me.get("id"))) return err(403, "권한이 없습니다.");
        rows(t).remove(row);
        return result(true, map(key, row.get("id")), "삭제되었습니다.");
    }

    private Res comments(String type, String id) {
        if (find(table(type), id) == null) return err(404, "글을 찾을 수 없습니다.");
        return list(attached("comments", "commentable", type, id), this::withMember);
    }

    // ---------------------------------------------------------------- members

    private Res createMember(Req r) {
        Map<String, Object> in = fields(r, "member");
        String email = (String) in.get("email");
        if (email == null || email.isEmpty() || in.get("password") == null)
            return result(false, null, "이메일과 비밀번호를 입력해 주세요.");
        for (Map<String, Object> m : rows("members"))
            if (email.equalsIgnoreCase((String) m.get("email"))) return result(false, null, "이미 등록된 이메일입니다.");
        Map<String, Object> row = map("email", email, "password", in.get("password"), "nickname", in.get("nickname"),
                "phone", in.get("phone"), "auth_from", in.get("auth_from") == null ? "1" : in.get("auth_from"),
                "auth_id", in.get("auth_id"), "push_token", in.get("push_token"),
                "is_authenticated", "true".equals(in.get("is_authenticated")) && verified((String) in.get("phone")));
        insert("members", row);
        Object[] f = r.files.get("member[profile_photo]");
        if (f != null) row.put("profile_photo", upload("members", row, f));
        return signedIn(row, "회원가입이 완료되었습니다.");
    }

    private Res signedIn(Map<String, Object> m, String info) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, m.get("id"));
        return result(true, map("auth_token", token, "member", member(m)), info);
    }

    /** sessions.json: by e-mail and password, or by phone and password (the Kakao sign-in). */
    private Res signIn(Req r) {
        String email = r.p("member[email]"), phone = r.p("member[phone]"), pw = r.p("member[password]");
        for (Map<String, Object> m : rows("members")) {
            boolean who = email != null && !email.isEmpty() ? email.equalsIgnoreCase((String) m.get("email"))
                    : phone != null && !digits(phone).isEmpty() && digits(phone).equals(digits(m.get("phone")));
            if (who && pw != null && pw.equals(m.get("password"))) return signedIn(m, "로그인되었습니다.");
        }
        return result(false, null, "아이디 또는 비밀번호가 맞지 않습니다.");
    }

    private Res updateMember(Req r, String id) {
        Map<String, Object> me = me(r);
        if (me == null) return err(401, "로그인이 필요합니다.");
        if (!same(me.get("id"), id)) return err(403, "권한이 없습니다.");
        Map<String, Object> in = fields(r, "member");
        String email = (String) in.get("email");
        for (Map<String, Object> m : rows("members"))
            if (email != null && m != me && email.equalsIgnoreCase((String) m.get("email"))) return err(409, "이미 등록된 이메일입니다.");
        for (String k : new String[]{"nickname", "email", "phone", "auth_from", "auth_id", "push_token"})
            if (in.get(k) != null) me.put(k, in.get(k));
        Object[] f = r.files.get("member[profile_photo]");
        if (f != null) {
            files.remove(me.get("profile_photo"));
            me.put("profile_photo", upload("members", me, f));
        }
        return result(true, map("member", member(me)), "수정되었습니다.");
    }

    private Map<String, Object> me(Req r) {
        Object id = r.p("auth_token") == null ? null : sessions.get(r.p("auth_token"));
        return id == null ? null : find("members", id);
    }

    /** The code goes to the "gateway", that is this server's log. */
    private Res smsSend(Req r) {
        String phone = r.p("sm[phone]");
        if (phone == null || digits(phone).length() < 10) return result(false, null, "전화번호를 확인해 주세요.");
        String number = String.format("%06d", random.nextInt(1000000));
        Map<String, Object> row = insert("sms_auths", map("phone", phone, "number", number, "verified", false));
        System.out.println("[SMS] " + phone + ": [공간의힘] 인증번호는 " + number + " 입니다.");
        return result(true, map("sms_auth_id", row.get("id")), "인증번호가 발송되었습니다.");
    }

    private Res smsCheck(Req r) {
        Map<String, Object> row = find("sms_auths", r.p("sm[id]"));
        String phone = r.p("sm[phone]");
        if (row == null || phone == null || !digits(phone).equals(digits(row.get("phone"))))
            return result(false, map("sms_auth_id", row == null ? null : row.get("id")), "인증번호를 다시 요청해 주세요.");
        if (!String.valueOf(row.get("number")).equals(r.p("sm[number]")))
            return result(false, map("sms_auth_id", row.get("id")), "인증번호가 맞지 않습니다.");
        row.put("verified", true);
        return result(true, map("sms_auth_id", row.get("id")), "인증이 완료되었습니다.");
    }

    private boolean verified(String phone) {
        for (Map<String, Object> s : rows("sms_auths"))
            if (Boolean.TRUE.equals(s.get("verified")) && digits(phone).equals(digits(s.get("phone")))) return true;
        return false;
    }

    // ---------------------------------------------------------------- estimates (houses) and contracts

    private Res houses(Req r, boolean get, boolean post, boolean put, boolean del, int n, String b) {
        if (get && n == 1) return list(byToken(r, "houses"), this::house);
        if (get && "status".equals(b)) {
            List<Object> last = new ArrayList<>();
            for (Map<String, Object> h : newest("houses")) {
                if (last.size() == PAGE) break;
                last.add(map("id", h.get("id"), "building_type", h.get("building_type"), "state_id", h.get("state_name"),
                        "city_id", h.get("city_name"), "interior_scale", h.get("interior_scale"),
                        "owner_name", h.get("owner_name"), "created_at", h.get("created_at")));
            }
            return json(map("size", rows("houses").size(), "houses", last));
        }
        if (post && n == 1) {
            Map<String, Object> row = fields(r, "house");
            row.put("num_of_rooms", count(row.get("num_of_rooms")));
            row.put("num_of_bethrooms", count(row.get("num_of_bethrooms")));
            row.put("store_id", num(row.get("store_id")));
            row.put("reception", "Y");
            insert("houses", row);
            for (String pid : String.valueOf(r.p("photo_ids")).split(",")) {
                Map<String, Object> photo = find("house_photos", pid);
                if (photo != null && photo.get("house_id") == null) photo.put("house_id", row.get("id"));
            }
            return json(house(row));
        }
        if (put && "partial_update".equals(b)) {
            Map<String, Object> row = find("houses", r.p("id"));
            if (row == null) return err(404, "견적 요청을 찾을 수 없습니다.");
            for (Map.Entry<String, String> e : r.p.entrySet())
                if (!e.getKey().equals("id") && !e.getKey().equals("push_token") && row.containsKey(e.getKey())) row.put(e.getKey(), e.getValue());
            return json(house(row));
        }
        if (del && n == 2) {
            Res res = deleteByToken(r, "houses", b);
            for (Map<String, Object> p : new ArrayList<>(rows("house_photos")))
                if (res.status == 200 && same(p.get("house_id"), b)) {
                    rows("house_photos").remove(p);
                    files.remove(p.get("url"));
                }
            return res;
        }
        return null;
    }

    /** The rows of this device (push_token), newest first. */
    private List<Map<String, Object>> byToken(Req r, String t) {
        return where(newest(t), e -> r.p("push_token") != null && r.p("push_token").equals(e.get("push_token")));
    }

    private Res deleteByToken(Req r, String t, String id) {
        Map<String, Object> row = find(t, id);
        if (row == null) return err(404, "찾을 수 없습니다.");
        if (r.p("push_token") == null || !r.p("push_token").equals(row.get("push_token"))) return err(403, "삭제 권한이 없습니다.");
        rows(t).remove(row);
        return json(new LinkedHashMap<>(row));
    }

    // ---------------------------------------------------------------- answers: the shapes the screens read

    private Res one(String t, String id) {
        Map<String, Object> e = find(t, id);
        if (e == null) return err(404, "찾을 수 없습니다.");
        switch (t) {
            case "examples": return json(example(e));
            case "stores": return json(store(e, true));
            case "posts": return json(item(e, "Post"));
            case "stories": return json(item(e, "Story"));
            default: return json(new LinkedHashMap<>(e));
        }
    }

    /** View counters (partial_update id=...). */
    private Res counter(Req r, String t) {
        Map<String, Object> e = find(t, r.p("id"));
        if (e == null) return err(404, "찾을 수 없습니다.");
        e.put("cnt", num(e.get("cnt"), 0) + 1);
        return json(map("id", e.get("id"), "cnt", e.get("cnt")));
    }

    /** photo.url and photo.photo.url: some screens read one level, some two. */
    private static Map<String, Object> photo(Object url) {
        return map("url", url, "photo", map("url", url));
    }

    private Map<String, Object> example(Map<String, Object> e) {
        Map<String, Object> o = new LinkedHashMap<>(e);
        o.remove("photos");
        List<?> photos = e.get("photos") instanceof List ? (List<?>) e.get("photos") : Collections.emptyList();
        for (int i = 0; i < photos.size(); i++) {
            o.put("photo_" + (i + 1) + "_url", photos.get(i));
            o.put("photo_" + (i + 1) + "_thumb_url", photos.get(i));
        }
        Map<String, Object> st = find("stores", e.get("store_id"));
        o.put("store_name", st == null ? null : st.get("name"));
        o.put("profile_photo_url", st == null ? null : st.get("profile_photo_url"));
        return o;
    }

    private Map<String, Object> store(Map<String, Object> e, boolean withExamples) {
        Map<String, Object> o = new LinkedHashMap<>(e);
        if (withExamples) {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> x : newest("examples")) if (same(x.get("store_id"), e.get("id"))) l.add(example(x));
            o.put("examples", l);
        }
        return o;
    }

    private Map<String, Object> banner(Map<String, Object> e) {
        Map<String, Object> o = new LinkedHashMap<>(e);
        o.put("photo", photo(e.get("photo")));
        List<Object> pics = new ArrayList<>();
        if (e.get("pictures") instanceof List)
            for (Object u : (List<?>) e.get("pictures")) pics.add(map("id", (long) pics.size() + 1, "photo", photo(u)));
        o.put("pictures", pics);
        return o;
    }

    private Map<String, Object> emoticon(Map<String, Object> e) {
        Map<String, Object> o = new LinkedHashMap<>(e);
        o.put("photo", photo(e.get("photo")));
        return o;
    }

    /** A member as its owner sees it (the app keeps the password for its remember-me sign-in). */
    private Map<String, Object> member(Map<String, Object> m) {
        Map<String, Object> o = new LinkedHashMap<>(m);
        o.put("is_authenticated", Boolean.TRUE.equals(m.get("is_authenticated")));
        o.put("profile_photo", map("url", m.get("profile_photo")));
        return o;
    }

    /** Adds the writer's nickname and photo to a post, story, comment or emotion. */
    private Map<String, Object> withMember(Map<String, Object> e) {
        Map<String, Object> o = new LinkedHashMap<>(e);
        Map<String, Object> m = find("members", e.get("member_id"));
        o.put("member_nickname", m == null ? null : m.get("nickname"));
        o.put("member_profile_photo", map("profile_photo", map("url", m == null ? null : m.get("profile_photo"))));
        return o;
    }

    private Map<String, Object> picture(Map<String, Object> p) {
        Map<String, Object> o = new LinkedHashMap<>(p);
        o.remove("url");
        o.put("photo", photo(p.get("url")));
        return o;
    }

    private Map<String, Object> item(Map<String, Object> e, String type) {
        Map<String, Object> o = withMember(e);
        List<Object> pics = new ArrayList<>(), links = new ArrayList<>();
        for (Map<String, Object> p : attached("pictures", "imageable", type, e.get("id"))) pics.add(picture(p));
        for (Map<String, Object> l : attached("links", "linkable", type, e.get("id"))) links.add(new LinkedHashMap<>(l));
        o.put("pictures", pics);
        o.put("links", links);
        if (type.equals("Story")) o.put("phrases", new ArrayList<>());
        return o;
    }

    private Map<String, Object> favorite(Map<String, Object> f) {
        Map<String, Object> o = new LinkedHashMap<>(f);
        Map<String, Object> e = find(table((String) f.get("favorable_type")), f.get("favorable_id"));
        if (e != null) {
            Map<String, Object> it = item(e, (String) f.get("favorable_type"));
            for (String k : new String[]{"title", "content", "member_nickname", "cnt", "pictures", "links"}) o.put(k, it.get(k));
        }
        return o;
    }

    private Map<String, Object> house(Map<String, Object> h) {
        Map<String, Object> o = new LinkedHashMap<>(h);
        List<Object> photos = new ArrayList<>();
        for (Map<String, Object> p : rows("house_photos"))
            if (same(p.get("house_id"), h.get("id"))) photos.add(map("id", p.get("id"), "photo_url", p.get("url")));
        o.put("house_photos", photos);
        for (String t : new String[]{"estimates", "guides", "smart_contracts"}) {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> x : rows(t)) if (same(x.get("house_id"), h.get("id"))) l.add(new LinkedHashMap<>(x));
            o.put(t, l);
        }
        return o;
    }

    private Res ogPage(Req r) {
        String html = "<!DOCTYPE html>\n<html lang=\"ko\"><head><meta charset=\"utf-8\">\n"
                + "<meta property=\"og:title\" content=\"공간의힘 매거진\" />\n"
                + "<meta property=\"og:image\" content=\"http://" + r.host + "/img/og.png\" />\n"
                + "<meta property=\"og:description\" content=\"작은 집을 넓게 쓰는 수납 아이디어\" />\n"
                + "<title>공간의힘 매거진</title></head>\n<body><h1>공간의힘 매거진</h1><p>작은 집을 넓게 쓰는 수납 아이디어</p></body></html>\n";
        return bytes("text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- tables

    private List<Map<String, Object>> rows(String t) {
        List<Map<String, Object>> l = tables.get(t);
        if (l == null) tables.put(t, l = new ArrayList<>());
        return l;
    }

    private Map<String, Object> find(String t, Object id) {
        if (t == null) return null;
        for (Map<String, Object> e : rows(t)) if (same(e.get("id"), id)) return e;
        return null;
    }

    /** Gives the row the next id and a created_at, and appends it. */
    private Map<String, Object> insert(String t, Map<String, Object> row) {
        long id = 0;
        for (Map<String, Object> e : rows(t)) id = Math.max(id, num(e.get("id"), 0));
        row.put("id", id + 1);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
        row.put("created_at", f.format(new Date()));
        rows(t).add(row);
        return row;
    }

    private Res list(List<Map<String, Object>> l, Function<Map<String, Object>, Object> shape) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> e : l) out.add(shape.apply(e));
        return json(out);
    }

    private static List<Map<String, Object>> where(List<Map<String, Object>> l, Predicate<Map<String, Object>> p) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> e : l) if (p.test(e)) out.add(e);
        return out;
    }

    /** The rows of t that belong to a post, story or notice: as_type and as_id (imageable, commentable...). */
    private List<Map<String, Object>> attached(String t, String as, String type, Object id) {
        return where(rows(t), e -> type.equals(e.get(as + "_type")) && same(e.get(as + "_id"), id));
    }

    /** The rows newest first (rows are kept in id order). */
    private List<Map<String, Object>> newest(String t) {
        List<Map<String, Object>> l = new ArrayList<>(rows(t));
        Collections.reverse(l);
        return l;
    }

    /** state_id and store_id (0 = all) and search_word (in either text field). */
    private List<Map<String, Object>> filter(Req r, List<Map<String, Object>> l, String text1, String text2) {
        List<Map<String, Object>> out = new ArrayList<>();
        long state = num(r.p("state_id"), 0), store = num(r.p("store_id"), 0);
        String w = r.p("search_word") == null ? "" : r.p("search_word").trim().toLowerCase(Locale.ROOT);
        for (Map<String, Object> e : l) {
            if (state != 0 && !same(e.get("state_id"), state)) continue;
            if (store != 0 && !same(e.get("store_id"), store)) continue;
            String text = (e.get(text1) + " " + e.get(text2)).toLowerCase(Locale.ROOT);
            if (!w.isEmpty() && !text.contains(w)) continue;
            out.add(e);
        }
        return out;
    }

    /** 10 a page (page=1 when not given); a member's own list without page comes whole. */
    private static List<Map<String, Object>> page(Req r, List<Map<String, Object>> l) {
        if (r.p("page") == null && r.p("member_id") != null) return l;
        int from = (int) Math.max(0, num(r.p("page"), 1) - 1) * PAGE;
        return from >= l.size() ? new ArrayList<>() : new ArrayList<>(l.subList(from, Math.min(l.size(), from + PAGE)));
    }

    /** The x[...] fields of a form as a row. */
    private static Map<String, Object> fields(Req r, String x) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : r.p.entrySet())
            if (e.getKey().startsWith(x + "[") && e.getKey().endsWith("]"))
                row.put(e.getKey().substring(x.length() + 1, e.getKey().length() - 1), e.getValue());
        return row;
    }

    private static String table(String type) {
        return "Post".equals(type) ? "posts" : "Story".equals(type) ? "stories" : "Notice".equals(type) ? "notices" : null;
    }

    /** Stores an upload and returns its path relative to the site root, as the screens prefix it with baseUrl. */
    private String upload(String t, Map<String, Object> row, Object[] file) {
        String name = String.valueOf(file[0]).replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
        String path = "uploads/" + t + "/" + row.get("id") + "/" + (name.isEmpty() ? "photo.jpg" : name);
        files.put(path, file[1]);
        return path;
    }

    // ---------------------------------------------------------------- values

    /** A number or numeric text ("12", "12.0") as Long; null otherwise. */
    static Long num(Object o) {
        if (o instanceof Number) return ((Number) o).longValue();
        try {
            return o == null ? null : (long) Double.parseDouble(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static long num(Object o, long dflt) {
        Long n = num(o);
        return n == null ? dflt : n;
    }

    /** The first whole number in a choice such as "3개" or "방 3", or null. */
    static Long count(Object o) {
        Matcher m = Pattern.compile("\\d+").matcher(String.valueOf(o));
        return m.find() ? Long.valueOf(m.group()) : null;
    }

    static boolean same(Object a, Object b) {
        Long x = num(a);
        return x != null && x.equals(num(b));
    }

    static String digits(Object o) {
        return o == null ? "" : o.toString().replaceAll("\\D", "");
    }

    private static String imageType(byte[] b) {
        if (b.length > 3 && b[0] == (byte) 0x89 && b[1] == 'P') return "image/png";
        if (b.length > 2 && b[0] == (byte) 0xff && b[1] == (byte) 0xd8) return "image/jpeg";
        if (b.length > 3 && b[0] == 'G' && b[1] == 'I') return "image/gif";
        return "application/octet-stream";
    }

    private static final int[] COLORS = {0x4a90d9, 0xe8a33d, 0x5cb85c, 0xd9534f, 0x9b59b6, 0x1abc9c, 0x7f8c8d, 0xf06292};

    /** A placeholder: a 160x120 PNG of one colour chosen by the name. */
    static byte[] png(String name) throws IOException {
        int w = 160, h = 120, rgb = COLORS[Math.abs(name.hashCode() % COLORS.length)];
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            byte[] line = new byte[1 + w * 3];
            for (int x = 0; x < w; x++) {
                line[1 + x * 3] = (byte) (rgb >> 16);
                line[2 + x * 3] = (byte) (rgb >> 8);
                line[3 + x * 3] = (byte) rgb;
            }
            for (int y = 0; y < h; y++) z.write(line);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream i = new DataOutputStream(ihdr);
        i.writeInt(w);
        i.writeInt(h);
        i.write(new byte[]{8, 2, 0, 0, 0});
        chunk(d, "IHDR", ihdr.toByteArray());
        chunk(d, "IDAT", raw.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}
