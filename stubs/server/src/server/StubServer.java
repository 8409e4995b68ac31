// Stand-in for the app's own server and for Neshan's web API (/v1/search, /v2/reverse), with the
// actors around them (operator's panel, driver's app, payment gateway) as plain control paths.
// State lives in memory; every answer is worked out from it, the data files and what is sent.
package server;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import javax.imageio.ImageIO;
import javax.net.ssl.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.math.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.util.*;
import java.util.concurrent.*;

/**
 * Routes every HTTPS request by path through one handler to four families: generated PNGs under
 * /img/, search and reverse geocoding under /v1 and /v2, the app's JSON API under /web/, and the
 * panel, driver and gateway paths. Users, sessions, requests, ledgers and the id counter are plain
 * collections changed only while holding the server's lock; the down-host set is concurrent
 * because it is read before that lock. A request moves through statuses in a fixed order of calls:
 * factor creates it at 1, send/request makes it 2, driver accept, load and deliver take it to 4, 6
 * and 8, payment to 9 and rating to 10. Checks throw Fail, which handle turns into error JSON or
 * an HTML page.
 */
public class StubServer implements HttpHandler {
    /**
     * HTML escaping is off, so characters such as < > & = in values stay literal in JSON replies
     * instead of becoming unicode escapes.
     */
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final String JSON = "application/json; charset=utf-8", HTML = "text/html; charset=utf-8";
    /**
     * Labels indexed directly by Req.status, which the code keeps within 1 to 10; the blank
     * entries are dropped by row() on the detail screen.
     */
    static final String[] STATUS = {"", "پیش‌فاکتور", "ثبت شده", "در حال بررسی", "تایید شده توسط راننده",
            "لغو شده", "بارگیری شده", "", "تحویل داده شده", "تمام شده", "تمام شده (امتیاز داده شده)"};

    /**
     * settings is the very JsonObject inside catalog, so /panel/settings edits show in later
     * replies at once.
     */
    final JsonObject catalog, settings;
    final JsonArray places;
    /**
     * Each login appends a line of mobile number and one-time code here; verify checks the code
     * held on the user, never this file.
     */
    final Path sms;
    final SecureRandom rnd = new SecureRandom();
    /**
     * users is keyed by the digit-normalized mobile; sessions maps each api key to that same User
     * object, so one user may hold several keys and logout matches by identity.
     */
    final Map<String, User> users = new HashMap<>(), sessions = new HashMap<>();
    /**
     * A TreeMap keeps requests in id order, which mine() relies on to build newest-first lists by
     * prepending.
     */
    final Map<Integer, Req> reqs = new TreeMap<>();
    /**
     * Lower-cased host names without port whose /web/ paths answer 503.
     */
    final Set<String> down = ConcurrentHashMap.newKeySet();
    /**
     * One counter for all three kinds, so each kind's ids have gaps; e.g. a quote takes 1, a saved
     * address 2, the next quote 3.
     */
    int seq; // ids of requests, addresses and transactions

    /**
     * st becomes er_status in /web/ and control replies: 1 missing value, 2 invalid value, 3 not
     * found or wrong state, -1 no valid session; the Neshan and HTML paths ignore it.
     */
    static class Fail extends RuntimeException {
        final int st;
        Fail(int st, String message) { super(message); this.st = st; }
    }

    /**
     * code holds the pending login code until verify sets it to null; addresses and ledger hold
     * maps built with M, sent as JSON as they are.
     */
    static class User {
        String mobile, code, first = "", last = "", email = "";
        int balance;
        final List<Map<String, Object>> addresses = new ArrayList<>(), ledger = new ArrayList<>();
    }

    /**
     * lat1/lng1 is the origin, lat2/lng2 the destination, dlat/dlng the driver's last position;
     * total is the sum of the prices rows, and payBy 2 means paid from the user's balance.
     */
    static class Req {
        int id, status = 1, total, payBy, rate;
        User u;
        JsonObject vehicle, driver;
        double lat1, lng1, lat2, lng2, dlat, dlng, km;
        boolean reserve, paid;
        String code = "", origin = "", dest = "", date = "", reason = "", rateText = "", load = "", desc = "",
                needs = "", floors = "", regDate = "", regTime = "", delDate = "", delTime = "";
        final List<Map<String, Object>> prices = new ArrayList<>();
    }

    /**
     * Both data files are read once here; later edits to them are not seen, though /panel/settings
     * changes the settings held in memory.
     */
    StubServer(Path data, Path sms) throws IOException {
        catalog = read(data.resolve("catalog.json")).getAsJsonObject();
        settings = catalog.getAsJsonObject("settings");
        places = read(data.resolve("places.json")).getAsJsonObject().getAsJsonArray("places");
        this.sms = sms;
    }

    static JsonElement read(Path p) throws IOException {
        try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
            return GSON.fromJson(r, JsonElement.class);
        }
    }

    /** Options as name=value arguments, else -Dstubs.name, else the default (paths from the project root). */
    static String opt(String[] args, String name, String def) {
        // The first argument with the prefix wins, e.g. port=8443 gives "8443"; a bare name
        // without '=' does not match.
        for (String a : args) if (a.startsWith(name + "=")) return a.substring(name.length() + 1);
        return System.getProperty("stubs." + name, def);
    }

    public static void main(String[] args) throws Exception {
        // Headless AWT lets png() draw and encode images on a machine without a display.
        System.setProperty("java.awt.headless", "true");
        int port = Integer.parseInt(opt(args, "port", "443"));
        char[] pass = opt(args, "password", "changeit").toCharArray();
        HttpsServer server;
        try {
            // Bound to loopback only; a backlog of 0 leaves the system default.
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (BindException e) {
            // Returns without starting when the port is taken, leaving whatever already listens
            // there to serve.
            System.out.println("StubServer: port " + port + " is taken, using the one already listening");
            return;
        }
        // The keystore must hold the server's key pair, with one password for both store and key.
        KeyStore ks = KeyStore.getInstance(new File(opt(args, "keystore", "target/stubs.jks")), pass);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // No trust managers or random source are given: only the server presents a certificate and
        // defaults fill the rest.
        ssl.init(kmf.getKeyManagers(), null, null);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new StubServer(Paths.get(opt(args, "data", "stubs/server/data")),
                Paths.get(opt(args, "sms", "target/sms.txt"))));
        // A cached pool lets exchanges run in parallel; handle serializes the stateful part
        // itself.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("StubServer listening on https://127.0.0.1:" + port);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = new HashMap<>();
            // Query and body merge into one map; the body is parsed second, so a body key replaces
            // the same query key.
            form(ex.getRequestURI().getRawQuery(), p);
            form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            // base keeps the Host header, port included, so URLs in replies point back at the
            // address the client used.
            String host = Optional.ofNullable(ex.getRequestHeaders().getFirst("Host")).orElse("127.0.0.1");
            String base = "https://" + host;
            // Images need no key or session, e.g. /img/profile.png.
            if (path.startsWith("/img/")) {
                send(ex, 200, "image/png", png(path));
                return;
            }
            if (path.startsWith("/v1/") || path.startsWith("/v2/")) {
                // Only the presence of an Api-Key header is checked, not its value; without it the
                // reply is 401 with code 480.
                if (ex.getRequestHeaders().getFirst("Api-Key") == null) {
                    send(ex, 401, JSON, GSON.toJson(M("status", "ERROR", "code", 480, "message", "Key not found")));
                    return;
                }
                try {
                    Object out = neshan(path, p);
                    // neshan returns null for an unknown path, answered 404.
                    send(ex, out == null ? 404 : 200, JSON, GSON.toJson(out == null ? M("status", "ERROR", "code", 404) : out));
                } catch (Fail f) {
                    send(ex, 400, JSON, GSON.toJson(M("status", "ERROR", "code", 470, "message", f.getMessage())));
                }
                return;
            }
            // A trailing :port is stripped and the name lower-cased to match how /panel/down
            // stores hosts; only /web/ paths are affected, so control and image paths keep
            // working.
            if (path.startsWith("/web/") && down.contains(host.replaceFirst(":\\d+$", "").toLowerCase())) {
                send(ex, 503, HTML, "<html><body><h1>503 Service Unavailable</h1></body></html>");
                return;
            }
            // One lock for all mutable state, since the pool runs exchanges in parallel and the
            // maps and seq are not thread-safe.
            synchronized (this) {
                // These two paths answer HTML, so their Fail becomes a 400 page rather than JSON.
                if (path.equals("/web/charge/invoice") || path.equals("/web/share")) {
                    try {
                        send(ex, 200, HTML, page(path.equals("/web/share") ? share(p) : charge(p)));
                    } catch (Fail f) {
                        send(ex, 400, HTML, page("<p>" + f.getMessage() + "</p>"));
                    }
                    return;
                }
                Object out;
                try {
                    // A Fail still answers 200, with error true and er_status from st, which is
                    // how the app's JSON API reports errors.
                    out = path.startsWith("/web/") ? web(path, p, base) : control(path, p);
                } catch (Fail f) {
                    out = M("error", true, "er_status", f.st, "description", f.getMessage());
                }
                // null from web or control means an unknown path, answered 404 with er_status 3.
                if (out == null) send(ex, 404, JSON, GSON.toJson(M("error", true, "er_status", 3, "description", "آدرس یافت نشد")));
                else send(ex, 200, JSON, GSON.toJson(out));
            }
        } catch (RuntimeException e) {
            // Any other runtime failure, such as a missing catalog key or an I/O error wrapped in
            // login, is logged and answered 500; the finally closes every exchange.
            e.printStackTrace();
            send(ex, 500, HTML, "<html><body>500</body></html>");
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- the app's server

    Object web(String path, Map<String, String> p, String base) {
        // Paths in this switch work without a session; any other path must pass auth first, so an
        // unknown path without a key fails with er_status -1 rather than 404.
        switch (path) {
            case "/web/check/server/index.php":
            case "/web/check/server": {
                need(p, "os");
                need(p, "platform");
                String v = need(p, "version");
                // e.g. version 1.4 with lowest 1.5 and newest 2.0 gives force_update true and
                // last_version false.
                return ok(M("force_update", cmp(v, set("lowest")) < 0, "last_version", cmp(v, set("newest")) >= 0,
                        "url", base, "bazaar_link", set("bazaar_link"), "web_link", base + "/app/customer.apk"));
            }
            case "/web/user/login": {
                // Persian digits are turned to ASCII first so both forms reach the same user; the
                // number must be 09 and nine more digits.
                String m = en(need(p, "mobile"));
                if (!m.matches("09\\d{9}")) throw new Fail(2, "شماره موبایل وارد شده معتبر نیست");
                // The first login creates the user; each login replaces any earlier unused code.
                User u = users.computeIfAbsent(m, k -> new User());
                u.mobile = m;
                // Always four digits, 1000 to 9999.
                u.code = String.valueOf(1000 + rnd.nextInt(9000));
                try {
                    // Creates the sms file's folder if needed; an I/O failure becomes a 500
                    // through handle.
                    Files.createDirectories(sms.toAbsolutePath().getParent());
                    Files.write(sms, (m + " " + u.code + "\n").getBytes(StandardCharsets.UTF_8),
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                return ok(M("mobile", m));
            }
            case "/web/user/verify": {
                User u = users.get(en(need(p, "mobile")));
                String c = en(need(p, "code"));
                // Fails when no login came first or the code was already used, since a successful
                // verify clears it.
                if (u == null || u.code == null) throw new Fail(2, "ابتدا شماره موبایل خود را وارد کنید");
                if (!u.code.equals(c)) throw new Fail(2, "کد تایید وارد شده صحیح نیست");
                u.code = null;
                // 130 random bits in base 32 give a key of at most 26 characters; earlier keys of
                // the user stay valid.
                String key = new BigInteger(130, rnd).toString(32);
                sessions.put(key, u);
                return ok(M("api", key, "first_name", u.first, "last_name", u.last, "email", u.email,
                        "register", u.first.isEmpty()));
            }
            case "/web/download/code": {
                String os = need(p, "os"), pf = need(p, "platform"), type = need(p, "download_type"), code = need(p, "code");
                // Only the device code is checked; os, platform and type are URL-encoded into the
                // path as given.
                if (!code.matches("\\d+")) throw new Fail(2, "کد دستگاه معتبر نیست");
                return ok(M("url", base + "/download/" + enc(os) + "/" + enc(pf) + "/" + enc(type) + "?code=" + code));
            }
        }
        User u = auth(p);
        switch (path) {
            case "/web/user/init":
                return ok(M("profile_image", base + "/img/profile.png", "currency", set("currency"),
                        "currency_type", settings.get("currency_type").getAsInt(), "balance", u.balance,
                        "source_pin", base + "/img/pin_source.png", "destination_pin", base + "/img/pin_destination.png",
                        "support_number", set("support_number"), "first_name", u.first, "last_name", u.last));
            case "/web/user/set/profile": {
                String f = need(p, "first_name"), l = need(p, "last_name"), e = p.getOrDefault("email", "").trim();
                if (!e.isEmpty() && !e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(2, "ایمیل وارد شده معتبر نیست");
                u.first = f;
                u.last = l;
                u.email = e;
                return ok(M("first_name", f, "last_name", l, "email", e));
            }
            case "/web/user/check/request":
                return ok(M("req_count", counts(u)));
            case "/web/wallet/status":
                return ok(M("balance", u.balance));
            case "/web/wallet/transaction/list": {
                // Copied before reversing so the reply lists newest first without reordering the
                // ledger itself.
                List<Map<String, Object>> l = new ArrayList<>(u.ledger);
                Collections.reverse(l);
                return list(l, M("result", l));
            }
            case "/web/user/save/address": {
                String t = need(p, "title"), a = need(p, "address");
                double lat = num(p, "lat"), lng = num(p, "lng");
                // The id is stored as a string and coordinates as str() text, while the reply
                // carries the id as a number.
                u.addresses.add(M("id", String.valueOf(++seq), "title", t, "address", a, "lat", str(lat), "lng", str(lng)));
                return M("error", false, "description", "آدرس با موفقیت ذخیره شد", "data", M("id", seq));
            }
            case "/web/user/get/address":
                return list(u.addresses, M("result", u.addresses));
            case "/web/user/trash/address": {
                String id = need(p, "address_id");
                // Matches the stored string id, e.g. address_id 5 removes the entry saved as "5".
                if (!u.addresses.removeIf(a -> a.get("id").equals(id))) throw new Fail(3, "آدرس یافت نشد");
                return ok(M("address_id", id));
            }
            case "/web/initialize/vehicle": {
                List<Object> l = new ArrayList<>();
                for (JsonElement e : catalog.getAsJsonArray("vehicles")) {
                    JsonObject v = e.getAsJsonObject();
                    // The picture URL follows the id, e.g. vehicle 3 gives /img/vehicle_3.png,
                    // which png() renders for any name.
                    l.add(M("vehicle_id", v.get("vehicle_id").getAsInt(), "vehicle_name", s(v, "vehicle_name"),
                            "vehicle_pic", base + "/img/vehicle_" + v.get("vehicle_id").getAsInt() + ".png", "enabled", s(v, "enabled")));
                }
                String banner = set("banner");
                // An empty banner setting gives an empty banner_image, while banner_link is always
                // base plus the setting.
                return list(l, M("vehicle_type", l, "banner_image", banner.isEmpty() ? "" : base + "/img/" + banner + ".png",
                        "banner_link", base + set("banner_link")));
            }
            case "/web/initialize/request": {
                List<Object> pk = new ArrayList<>(), lt = new ArrayList<>(), vi = new ArrayList<>();
                for (JsonElement e : catalog.getAsJsonArray("packing_type")) {
                    JsonObject o = e.getAsJsonObject();
                    // Each description gets the unit price appended through money().
                    pk.add(M("packing_id", o.get("packing_id").getAsInt(), "type_name", s(o, "type_name"),
                            "description", s(o, "description") + " (هر عدد " + money(o.get("price").getAsInt()) + ")"));
                }
                for (JsonElement e : catalog.getAsJsonArray("load_type")) {
                    JsonObject o = e.getAsJsonObject();
                    lt.add(M("load_id", o.get("load_id").getAsInt(), "type_name", s(o, "type_name")));
                }
                for (JsonElement e : catalog.getAsJsonArray("valuable_items")) {
                    JsonObject o = e.getAsJsonObject();
                    vi.add(M("item_id", o.get("item_id").getAsInt(), "item_name", s(o, "item_name"),
                            "description", s(o, "description") + " (هر عدد " + money(o.get("price").getAsInt()) + ")"));
                }
                // fill is true when any of the three lists has entries.
                return M("error", false, "fill", !(pk.isEmpty() && lt.isEmpty() && vi.isEmpty()),
                        "data", M("packing_type", pk, "load_type", lt, "valuable_items", vi));
            }
            case "/web/user/request/factor":
                return factor(u, p);
            case "/web/user/send/request": {
                Req r = own(u, p);
                // Only a request still at 1, just quoted, can be sent, so sending twice fails.
                if (r.status != 1) throw new Fail(3, "این درخواست قبلا ثبت شده است");
                String pay = need(p, "payment_by");
                if (!pay.matches("[12]")) throw new Fail(2, "روش پرداخت معتبر نیست");
                r.reserve = "1".equals(p.get("is_reserve"));
                // date_to_send is required only when is_reserve is 1 and is stored as given.
                if (r.reserve) r.date = need(p, "date_to_send");
                r.payBy = Integer.parseInt(pay);
                r.origin = p.getOrDefault("origin", "");
                r.dest = p.getOrDefault("destination", "");
                r.status = 2;
                // The tracking code follows the id, e.g. request 7 gives VX-1007; share looks
                // requests up by it.
                r.code = "VX-" + (1000 + r.id);
                String[] t = now();
                r.regDate = t[0];
                r.regTime = t[1];
                return ok(M("code", r.code, "request_id", r.id));
            }
            case "/web/user/invoice": {
                List<Object> res = new ArrayList<>(), reserve = new ArrayList<>(), onroad = new ArrayList<>(), done = new ArrayList<>();
                for (Req r : mine(u)) {
                    Map<String, Object> row = M("request_id", r.id, "final_price", String.valueOf(r.total), "code", r.code,
                            "status", r.status, "reg_date", r.regDate, "reg_time", r.regTime,
                            "lat1", str(r.lat1), "lng1", str(r.lng1), "lat2", str(r.lat2), "lng2", str(r.lng2));
                    (waiting(r) ? reserve : r.status == 5 || r.status >= 9 ? done : onroad).add(row);
                    // Before a driver accepts, an empty object makes the driver fields empty
                    // strings.
                    JsonObject d = r.driver == null ? new JsonObject() : r.driver;
                    res.add(M("request_id", r.id, "tracking_code", r.code, "first_name", s(d, "first_name"),
                            "last_name", s(d, "last_name"), "status", r.status, "price", r.total,
                            "vehicle_type_id", r.vehicle.get("vehicle_id").getAsInt(), "requirements", r.needs,
                            "reg_date", r.regDate, "reg_time", r.regTime, "deliver_date", r.delDate, "deliver_time", r.delTime,
                            "origin", r.origin, "destination", r.dest, "lat1", str(r.lat1), "lng1", str(r.lng1),
                            "lat2", str(r.lat2), "lng2", str(r.lng2), "description", r.desc));
                }
                return list(res, M("data_reserve", reserve, "data_onroad", onroad, "data_complete", done, "result", res,
                        "pins", M("source", base + "/img/pin_source.png", "destination", base + "/img/pin_destination.png"),
                        "req_count", counts(u)));
            }
            case "/web/invoice/detail": {
                Req r = own(u, p);
                List<Object> info = new ArrayList<>();
                // row() skips empty values, so driver, delivery time, reason and rating lines
                // appear only once set.
                row(info, "کد رهگیری", r.code);
                row(info, "وضعیت", STATUS[r.status]);
                row(info, "نوع خودرو", s(r.vehicle, "vehicle_name"));
                row(info, "مبدا", r.origin);
                row(info, "مقصد", r.dest);
                row(info, "طبقه و فاصله پیاده‌روی", r.floors);
                // One decimal with a dot, e.g. 3.456 km shows as 3.5.
                row(info, "مسافت", f("%.1f کیلومتر", r.km));
                row(info, "نوع بار", r.load);
                row(info, "خدمات", r.needs);
                row(info, "زمان ثبت", (r.regDate + " " + r.regTime).trim());
                row(info, "زمان ارسال", r.reserve ? "رزرو برای " + r.date : "فوری");
                row(info, "روش پرداخت", r.payBy == 2 ? "کیف پول" : "نقدی");
                row(info, "وضعیت پرداخت", r.paid ? "پرداخت شده" : "پرداخت نشده");
                if (r.driver != null) row(info, "راننده", s(r.driver, "first_name") + " " + s(r.driver, "last_name"));
                row(info, "زمان تحویل", (r.delDate + " " + r.delTime).trim());
                row(info, "توضیحات", r.desc);
                row(info, "دلیل لغو", r.reason);
                row(info, "امتیاز", r.rate > 0 ? r.rate + " از 5" : "");
                row(info, "نظر", r.rateText);
                // Copied so the total row is shown without joining the request's own prices.
                List<Object> prices = new ArrayList<>(r.prices);
                row(prices, "مبلغ کل", money(r.total));
                return ok(M("request_info", info, "prices", prices,
                        "request_detail", M("lat1", str(r.lat1), "lng1", str(r.lng1), "lat2", str(r.lat2), "lng2", str(r.lng2),
                                "status", r.status, "share_url", r.status >= 9 ? base + "/web/share?code=" + r.code : ""),
                        "action", M("cancel", r.status == 2 || r.status == 3, "payment", r.status == 8 && !r.paid)));
            }
            case "/web/user/cancel/request": {
                Req r = own(u, p);
                String reason = need(p, "reason_text");
                // Checked after reading reason_text, so a missing reason fails with er_status 1
                // even on a request that could not be cancelled.
                if (r.status != 2 && r.status != 3) throw new Fail(3, "این درخواست دیگر قابل لغو نیست");
                r.status = 5;
                r.reason = reason;
                return M("error", false, "description", "درخواست شما لغو شد", "data", M("request_id", r.id, "status", 5));
            }
            case "/web/user/request/payment": {
                Req r = own(u, p);
                String type = need(p, "payment_type");
                if (!type.matches("[12]")) throw new Fail(2, "روش پرداخت معتبر نیست");
                if (r.status != 8 || r.paid) throw new Fail(3, "این درخواست قابل پرداخت نیست");
                if (type.equals("2")) {
                    // With too little balance nothing changes and the reply gives the shortfall,
                    // e.g. total 500000 and balance 200000 return payment_status 0 and amount
                    // 300000.
                    if (u.balance < r.total) return ok(M("payment_status", 0, "payment_type", 2, "amount", r.total - u.balance));
                    u.balance -= r.total;
                    // The debit is logged as type 2 and confirmed at once, unlike charges, which
                    // wait for the gateway.
                    tx(u, r.total, 2, "پرداخت سفارش " + r.code).put("confirm", true);
                }
                // Cash (type 1) is marked paid with no ledger entry; either way the request ends
                // at 9.
                r.paid = true;
                r.payBy = Integer.parseInt(type);
                r.status = 9;
                return ok(M("payment_status", 1, "payment_type", r.payBy, "amount", r.total));
            }
            case "/web/user/rate/request": {
                Req r = own(u, p);
                int rate = integer(p, "rate");
                if (rate < 1 || rate > 5) throw new Fail(2, "امتیاز باید بین ۱ تا ۵ باشد");
                // Only a paid request at 9 can be rated, and rating moves it to 10, so it is rated
                // once.
                if (r.status != 9) throw new Fail(3, "امتیاز تنها برای سفارش تمام شده ثبت می‌شود");
                r.rate = rate;
                r.rateText = p.getOrDefault("rate_text", "");
                r.status = 10;
                return ok(M("request_id", r.id, "rate", rate));
            }
            case "/web/request/info": {
                Req r = own(u, p);
                JsonObject d = r.driver == null ? new JsonObject() : r.driver;
                return ok(M("code", r.code, "price", r.total, "first_name", s(d, "first_name"), "last_name", s(d, "last_name"),
                        "status", r.status, "plaque", s(d, "plaque"), "vehicle_type_id", r.vehicle.get("vehicle_id").getAsInt(),
                        "mobile", s(d, "mobile"), "lat1", str(r.lat1), "lng1", str(r.lng1), "lat2", str(r.lat2), "lng2", str(r.lng2)));
            }
            case "/web/user/get/location": {
                Req r = own(u, p);
                // Before a driver accepts, the origin is returned; after, the driver's last
                // position.
                return ok(M("status", String.valueOf(r.status), "final_price", r.total,
                        "lat", str(r.driver == null ? r.lat1 : r.dlat), "lng", str(r.driver == null ? r.lng1 : r.dlng)));
            }
        }
        // An unknown path with a valid session gives null, answered 404 by handle.
        return null;
    }

    /**
     * Prices a new request and stores it at status 1; price() both adds a row and grows total, so
     * prices and total_price in the reply always agree. A failed check throws before the request
     * is stored or given an id.
     */
    Object factor(User u, Map<String, String> p) {
        JsonObject v = null;
        int vid = integer(p, "vehicle_id");
        // The last vehicle with a matching id wins; enabled "0" blocks pricing.
        for (JsonElement e : catalog.getAsJsonArray("vehicles"))
            if (e.getAsJsonObject().get("vehicle_id").getAsInt() == vid) v = e.getAsJsonObject();
        if (v == null) throw new Fail(2, "نوع خودرو معتبر نیست");
        if ("0".equals(s(v, "enabled"))) throw new Fail(3, "این خودرو در حال حاضر فعال نیست");
        Req r = new Req();
        r.u = u;
        r.vehicle = v;
        r.lat1 = num(p, "lat1");
        r.lng1 = num(p, "lng1");
        r.lat2 = num(p, "lat2");
        r.lng2 = num(p, "lng2");
        // Great-circle distance between the two points, not a road route.
        r.km = km(r.lat1, r.lng1, r.lat2, r.lng2);
        r.floors = "مبدا: " + walk(p, "source") + " / مقصد: " + walk(p, "destination");
        List<String> needs = new ArrayList<>();
        price(r, "کرایه پایه " + s(v, "vehicle_name"), v.get("base").getAsInt());
        // Distance fare is km times the vehicle's rate, rounded, e.g. 12.34 km at rate 3000 gives
        // 37020.
        price(r, f("کرایه مسافت (%.1f کیلومتر)", r.km), (int) Math.round(r.km * v.get("rate").getAsDouble()));
        if ("1".equals(p.get("need_labur"))) {
            int n = integer(p, "labur_count");
            if (n < 1) throw new Fail(2, "تعداد کارگر معتبر نیست");
            // e.g. 3 workers at a labour_fee of 150000 add 450000.
            price(r, "کارگر (" + n + " نفر)", n * settings.get("labour_fee").getAsInt());
            needs.add("کارگر: " + n + " نفر");
        }
        // Packing items are priced only when packing is 1; valuable items whenever a list is
        // given.
        if ("1".equals(p.get("packing")) && items(r, p.get("packing_type"), "packing_type", "packing_id", "type_name", "بسته‌بندی"))
            needs.add("بسته‌بندی");
        if (items(r, p.get("valuable_items"), "valuable_items", "item_id", "item_name", "اقلام ارزشمند"))
            needs.add("اقلام ارزشمند");
        if ("1".equals(p.get("insurance"))) {
            int cost = integer(p, "insurance_cost");
            if (cost < 1) throw new Fail(2, "ارزش بار برای بیمه معتبر نیست");
            // Insurance is the declared value times insurance_share, rounded, e.g. 20000000 at
            // 0.005 gives 100000.
            price(r, "بیمه (ارزش " + money(cost) + ")", (int) Math.round(cost * settings.get("insurance_share").getAsDouble()));
            String w = p.getOrDefault("insurance_weight", "").trim();
            needs.add(w.isEmpty() ? "بیمه" : "بیمه (وزن " + w + ")");
        }
        String lt = p.getOrDefault("load_type", "").trim();
        if (!lt.isEmpty() && !lt.equals("0")) {
            for (JsonElement e : catalog.getAsJsonArray("load_type"))
                if (e.getAsJsonObject().get("load_id").getAsString().equals(en(lt))) r.load = s(e.getAsJsonObject(), "type_name");
            if (r.load.isEmpty()) throw new Fail(2, "نوع بار معتبر نیست");
        }
        String d = p.getOrDefault("description", "").trim();
        // A description of "0" counts as none.
        r.desc = d.equals("0") ? "" : d;
        r.needs = String.join("، ", needs);
        // The id is taken only after every check has passed, so a failed quote uses none.
        r.id = ++seq;
        reqs.put(r.id, r);
        return ok(M("request_id", r.id, "prices", r.prices, "total_price", r.total));
    }

    /** Adds a price row per "id,count#id,count" entry of a catalog list; tells whether any was added. */
    boolean items(Req r, String list, String table, String idKey, String nameKey, String label) {
        boolean any = false;
        // A missing, blank or "0" list means no items.
        if (list == null || list.trim().isEmpty() || list.trim().equals("0")) return false;
        // e.g. "2,3#5,0" adds one row for item 2 times 3 and skips item 5; a part without exactly
        // one comma, an unknown id or a negative count fails the whole quote.
        for (String part : en(list).split("#")) {
            String[] ic = part.trim().split(",");
            JsonObject item = null;
            int count;
            try {
                if (ic.length != 2) throw new NumberFormatException();
                for (JsonElement e : catalog.getAsJsonArray(table))
                    if (e.getAsJsonObject().get(idKey).getAsInt() == Integer.parseInt(ic[0].trim())) item = e.getAsJsonObject();
                count = Integer.parseInt(ic[1].trim());
            } catch (NumberFormatException e) {
                throw new Fail(2, "فهرست " + label + " معتبر نیست");
            }
            if (item == null || count < 0) throw new Fail(2, "فهرست " + label + " معتبر نیست");
            // A zero count is skipped without a row and does not count as added.
            if (count == 0) continue;
            price(r, label + ": " + s(item, nameKey) + " × " + count, count * item.get("price").getAsInt());
            any = true;
        }
        return any;
    }

    /**
     * Joins the side's floor and walking distance, putting the separator only when both are given;
     * with neither the result is "-".
     */
    static String walk(Map<String, String> p, String side) {
        String fl = p.getOrDefault(side + "_floor", "").trim(), w = p.getOrDefault(side + "_walk_distance", "").trim();
        String t = (fl.isEmpty() ? "" : "طبقه " + fl) + (fl.isEmpty() || w.isEmpty() ? "" : "، ") + (w.isEmpty() ? "" : w + " متر پیاده‌روی");
        return t.isEmpty() ? "-" : t;
    }

    /**
     * The only place prices and total grow; a zero amount still adds a row, since money(0) is not
     * empty.
     */
    void price(Req r, String name, int amount) {
        row(r.prices, name, money(amount));
        r.total += amount;
    }

    // ---------------------------------------------------------------- actors around the server

    Object control(String path, Map<String, String> p) {
        // No session or key is checked on these paths; each changes shared state under the
        // handler's lock.
        switch (path) {
            case "/panel/versions": // newest, lowest
            case "/panel/settings": // any key of catalog.json's settings
                // Every parameter becomes a string setting, replacing any number; /panel/versions
                // is the same call, so e.g. newest=2.1 changes what check/server reports.
                p.forEach(settings::addProperty);
                return ok(settings);
            case "/panel/down": { // host, up=1 to bring it back
                String h = need(p, "host").toLowerCase();
                // up with any value brings the host back; names are compared without a port, as
                // handle strips it.
                if (p.containsKey("up")) down.remove(h);
                else down.add(h);
                return ok(M("down", down));
            }
            case "/panel/logout": { // mobile: ends that user's sessions
                User u = users.get(need(p, "mobile"));
                // Removes every session key mapped to that user, by identity; an unknown mobile
                // removes nothing.
                sessions.values().removeIf(x -> x == u);
                return ok(M("mobile", p.get("mobile")));
            }
            case "/driver/accept": { // request_id, optional driver (index), lat, lng
                // Acceptance is allowed from 2 or 3 and moves to 4.
                Req r = move(p, 4, 2, 3);
                JsonArray ds = catalog.getAsJsonArray("drivers");
                // The driver is the given index, or else the request id, modulo the driver count,
                // e.g. request 7 with 3 drivers picks index 1.
                r.driver = ds.get(p.containsKey("driver") ? integer(p, "driver") % ds.size() : r.id % ds.size()).getAsJsonObject();
                // Without a position the driver starts 0.004 degrees north and east of the origin.
                r.dlat = p.containsKey("lat") ? num(p, "lat") : r.lat1 + 0.004;
                r.dlng = p.containsKey("lng") ? num(p, "lng") : r.lng1 + 0.004;
                return ok(M("request_id", r.id, "status", r.status));
            }
            case "/driver/load": { // request_id
                Req r = move(p, 6, 4);
                // Loading places the driver at the origin; delivery, below, at the destination.
                r.dlat = r.lat1;
                r.dlng = r.lng1;
                return ok(M("request_id", r.id, "status", r.status));
            }
            case "/driver/deliver": { // request_id
                Req r = move(p, 8, 6);
                r.dlat = r.lat2;
                r.dlng = r.lng2;
                String[] t = now();
                r.delDate = t[0];
                r.delTime = t[1];
                return ok(M("request_id", r.id, "status", r.status));
            }
            case "/driver/position": { // request_id, lat, lng
                // A target of -1 keeps the status; positions are taken only while accepted (4) or
                // loaded (6).
                Req r = move(p, -1, 4, 6);
                r.dlat = num(p, "lat");
                r.dlng = num(p, "lng");
                return ok(M("request_id", r.id, "lat", str(r.dlat), "lng", str(r.dlng)));
            }
            case "/gateway/callback": { // id of a pending charge, or api and amount: a paid result
                // With id, any user's unconfirmed ledger entry is confirmed, as a charge page
                // creates; otherwise api and amount make a charge and confirm it at once; either
                // way its amount is added to the balance.
                Map<String, Object> t = null;
                User u = null;
                if (p.containsKey("id")) {
                    int id = integer(p, "id");
                    for (User x : users.values())
                        for (Map<String, Object> y : x.ledger)
                            if (y.get("transaction_id").equals(id) && y.get("confirm").equals(false)) { t = y; u = x; }
                    if (t == null) throw new Fail(3, "تراکنش یافت نشد");
                } else {
                    u = auth(p);
                    int amount = integer(p, "amount");
                    if (amount < 1) throw new Fail(2, "مبلغ معتبر نیست");
                    t = tx(u, amount, 1, "شارژ کیف پول");
                }
                t.put("confirm", true);
                // The entry's own amount is credited, not one from the call.
                u.balance += (int) t.get("amount");
                return ok(M("transaction_id", t.get("transaction_id"), "balance", u.balance));
            }
        }
        return null;
    }

    /**
     * Finds the request of any user, requires its status to be one of from, and sets to when
     * positive; e.g. move(p, 6, 4) turns 4 into 6 and rejects 2.
     */
    Req move(Map<String, String> p, int to, int... from) {
        Req r = reqs.get(integer(p, "request_id"));
        if (r == null) throw new Fail(3, "درخواست یافت نشد");
        if (Arrays.stream(from).noneMatch(s -> s == r.status)) throw new Fail(3, "وضعیت درخواست (" + r.status + ") اجازه این کار را نمی‌دهد");
        if (to > 0) r.status = to;
        return r;
    }

    /**
     * Logs an unconfirmed type 1 entry and shows its id; the balance grows only when
     * /gateway/callback confirms that id.
     */
    String charge(Map<String, String> p) {
        User u = sessions.get(p.get("api"));
        if (u == null) throw new Fail(-1, "نشست نامعتبر است");
        int amount = integer(p, "amount");
        if (amount < 1) throw new Fail(2, "مبلغ معتبر نیست");
        Map<String, Object> t = tx(u, amount, 1, "شارژ کیف پول");
        return "<h1>درگاه پرداخت</h1><p>مبلغ: " + money(amount) + "</p><p>شماره تراکنش: " + t.get("transaction_id")
                + "</p><p>وضعیت: پرداخت نشده</p>";
    }

    /**
     * Needs no session: any request at 9 or 10 is found by its tracking code and shown with its
     * price rows and total.
     */
    String share(Map<String, String> p) {
        String code = need(p, "code");
        for (Req r : reqs.values())
            if (r.status >= 9 && r.code.equals(code)) {
                StringBuilder b = new StringBuilder("<h1>فاکتور سفارش " + r.code + "</h1><table>");
                for (Map<String, Object> row : r.prices) b.append("<tr><td>").append(row.get("name")).append("</td><td>").append(row.get("value")).append("</td></tr>");
                return b.append("<tr><td>مبلغ کل</td><td>").append(money(r.total)).append("</td></tr></table>").toString();
            }
        throw new Fail(3, "فاکتور یافت نشد");
    }

    // ---------------------------------------------------------------- Neshan's web API

    Object neshan(String path, Map<String, String> p) {
        // Keeps places whose normalized name and address contain every word of the term, in any
        // order.
        if (path.equals("/v1/search")) {
            String[] words = norm(need(p, "term")).split("\\s+");
            double lat = num(p, "lat"), lng = num(p, "lng");
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement e : places) {
                JsonObject o = e.getAsJsonObject();
                String text = norm(s(o, "name") + " " + s(o, "address"));
                if (Arrays.stream(words).allMatch(text::contains)) found.add(o);
            }
            // Nearest to the given point first, as Neshan orders its results.
            found.sort(Comparator.comparingDouble(o -> km(lat, lng, o.get("lat").getAsDouble(), o.get("lng").getAsDouble())));
            List<Object> items = new ArrayList<>();
            for (JsonObject o : found)
                items.add(M("title", s(o, "name"), "address", s(o, "address"), "region", "تهران", "type", "place",
                        "location", M("x", o.get("lng").getAsDouble(), "y", o.get("lat").getAsDouble())));
            return M("count", items.size(), "items", items);
        }
        if (path.equals("/v2/reverse")) {
            // The nearest place always gives route_name, but an address only within 0.5 km.
            double lat = num(p, "lat"), lng = num(p, "lng"), best = Double.MAX_VALUE;
            JsonObject near = null;
            for (JsonElement e : places) {
                JsonObject o = e.getAsJsonObject();
                double d = km(lat, lng, o.get("lat").getAsDouble(), o.get("lng").getAsDouble());
                if (d < best) { best = d; near = o; }
            }
            List<Object> addresses = new ArrayList<>();
            if (best <= 0.5) addresses.add(M("formatted", s(near, "address"), "title", s(near, "name")));
            return M("status", "OK", "route_name", s(near, "route"), "addresses", addresses);
        }
        return null;
    }

    // ---------------------------------------------------------------- helpers

    User auth(Map<String, String> p) {
        // A missing api parameter gives null from get and fails the same way, with er_status -1.
        User u = sessions.get(p.get("api"));
        if (u == null) throw new Fail(-1, "نشست شما منقضی شده است، لطفا دوباره وارد شوید");
        return u;
    }

    Req own(User u, Map<String, String> p) {
        Req r = reqs.get(integer(p, "request_id"));
        // Another user's request reads as not found, the same as a wrong id.
        if (r == null || r.u != u) throw new Fail(3, "درخواست یافت نشد");
        return r;
    }

    List<Req> mine(User u) {
        List<Req> l = new ArrayList<>();
        // Prepending while walking the id-ordered map gives newest first; quotes still at 1 are
        // left out.
        for (Req r : reqs.values()) if (r.u == u && r.status >= 2) l.add(0, r);
        return l;
    }

    static boolean waiting(Req r) {
        // A reserved request counts as waiting only before a driver accepts; after that it is on
        // the road.
        return r.reserve && (r.status == 2 || r.status == 3);
    }

    Map<String, Object> counts(User u) {
        int onroad = 0, reserve = 0;
        for (Req r : mine(u)) {
            // Cancelled (5) and finished (9, 10) requests count in neither.
            if (waiting(r)) reserve++;
            else if (r.status != 5 && r.status < 9) onroad++;
        }
        return M("onroad_count", onroad, "reserve_count", reserve);
    }

    /**
     * Returns the same map it adds to the ledger, so callers confirm it in place; type 1 is a
     * charge, type 2 a payment.
     */
    Map<String, Object> tx(User u, int amount, int type, String behalf) {
        String[] t = now();
        Map<String, Object> m = M("transaction_id", ++seq, "amount", amount, "confirm", false, "trans_date", t[0],
                "trans_time", t[1], "behalf", behalf, "transaction_type", type);
        u.ledger.add(m);
        return m;
    }

    String set(String key) {
        JsonElement e = settings.get(key);
        // A missing or null setting reads as an empty string; numbers come back as their text.
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static String s(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static String need(Map<String, String> p, String k) {
        String v = p.get(k);
        // Blank counts as missing; the value is returned trimmed.
        if (v == null || v.trim().isEmpty()) throw new Fail(1, "مقدار «" + k + "» ارسال نشده است");
        return v.trim();
    }

    static double num(Map<String, String> p, String k) {
        try {
            double d = Double.parseDouble(en(need(p, k)));
            // NaN and infinity are rejected like unparseable text; Persian digits are accepted.
            if (Double.isFinite(d)) return d;
        } catch (NumberFormatException ignored) {
        }
        throw new Fail(2, "مقدار «" + k + "» معتبر نیست");
    }

    static int integer(Map<String, String> p, String k) {
        try {
            // Thousands commas are dropped, e.g. "1,500,000" gives 1500000; a value beyond int
            // range fails as invalid.
            return Integer.parseInt(en(need(p, k)).replace(",", ""));
        } catch (NumberFormatException e) {
            throw new Fail(2, "مقدار «" + k + "» معتبر نیست");
        }
    }

    static Map<String, Object> ok(Object data) {
        return M("error", false, "data", data);
    }

    static Map<String, Object> list(List<?> l, Object data) {
        // fill tells the app whether the list has rows.
        return M("error", false, "fill", !l.isEmpty(), "data", data);
    }

    static void row(List<? super Map<String, Object>> rows, String name, String value) {
        // Null or empty values add no row, keeping unset fields off detail screens.
        if (value != null && !value.isEmpty()) rows.add(M("name", name, "value", value));
    }

    static Map<String, Object> M(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Arguments alternate key and value, keys being strings; the LinkedHashMap keeps that
        // order in the JSON.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String f(String fmt, Object... a) {
        // Locale.ROOT keeps ASCII digits and a dot separator whatever the server's locale.
        return String.format(Locale.ROOT, fmt, a);
    }

    static String money(int v) {
        // Groups thousands with commas, e.g. 1500000 gives 1,500,000 followed by the unit.
        return f("%,d تومان", v);
    }

    static String str(double d) {
        // Rounds half up to six decimals and drops trailing zeros without exponent, e.g. 35.7
        // gives "35.7" and 51.12345678 gives "51.123457".
        return BigDecimal.valueOf(d).setScale(6, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    static String enc(String s) {
        // Form encoding, so a space becomes +.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** Persian and Arabic-Indic digits to ASCII. */
    static String en(String s) {
        StringBuilder b = new StringBuilder(s);
        for (int i = 0; i < b.length(); i++) {
            char c = b.charAt(i);
            // Each digit is shifted by its offset from its own zero, e.g. Persian five becomes 5;
            // other characters are kept.
            if (c >= '۰' && c <= '۹') b.setCharAt(i, (char) ('0' + c - '۰'));
            if (c >= '٠' && c <= '٩') b.setCharAt(i, (char) ('0' + c - '٠'));
        }
        return b.toString();
    }

    static String norm(String s) {
        // Arabic yeh and kaf become their Persian forms and a zero-width non-joiner a space, so
        // text matches however it was typed.
        return s.replace('ي', 'ی').replace('ك', 'ک').replace('\u200c', ' ').toLowerCase(Locale.ROOT).trim();
    }

    /** Compares versions such as "v1.2.3" part by part. */
    static int cmp(String a, String b) {
        // A leading v is dropped and missing parts count as 0, e.g. "1.2" equals "v1.2.0" and
        // "1.10" is newer than "1.9".
        String[] x = a.replaceFirst("^[vV]", "").split("\\."), y = b.replaceFirst("^[vV]", "").split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(part(x, i), part(y, i));
            if (d != 0) return d;
        }
        return 0;
    }

    static int part(String[] s, int i) {
        try {
            // Reads digits up to the first non-digit, e.g. "3-beta" gives 3; a part with no
            // leading digit counts as 0.
            return i < s.length ? Integer.parseInt(s[i].replaceAll("\\D.*", "")) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Great-circle distance in km. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        // Haversine with an earth radius of 6371 km, e.g. one degree of latitude gives about 111.2
        // km.
        double r = Math.PI / 180, h = Math.pow(Math.sin((lat2 - lat1) * r / 2), 2)
                + Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.pow(Math.sin((lng2 - lng1) * r / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    /** Today's Solar Hijri date and the time in Tehran. */
    static String[] now() {
        // Counts days from a fixed base, then takes 33-year cycles of 12053 days, 4-year cycles of
        // 1461 days and years of 365 to reach the Solar Hijri year.
        ZonedDateTime t = ZonedDateTime.now(ZoneId.of("Asia/Tehran"));
        // Days before each month in a common year; gy2 counts a year's leap day only from March
        // on.
        int[] sum = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        int gy = t.getYear(), gm = t.getMonthValue(), gy2 = gm > 2 ? gy + 1 : gy;
        int days = 355666 + 365 * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + t.getDayOfMonth() + sum[gm - 1];
        int jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        // The first six months have 31 days, 186 in all, the rest 30; e.g. day index 190 gives
        // month 7, day 5.
        int jm = days < 186 ? 1 + days / 31 : 7 + (days - 186) / 30, jd = 1 + (days < 186 ? days % 31 : (days - 186) % 30);
        // Date as yyyy/MM/dd and time as HH:mm, zero-padded.
        return new String[]{f("%04d/%02d/%02d", jy, jm, jd), f("%02d:%02d", t.getHour(), t.getMinute())};
    }

    static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            // Pairs without '=' or with an empty key are skipped, a later duplicate key overwrites
            // an earlier one, and decoding turns + into a space.
            if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    static String page(String body) {
        // Right-to-left page so Persian text lays out correctly.
        return "<!DOCTYPE html><html dir=\"rtl\"><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>";
    }

    /** A solid square whose colour follows the image's name. */
    static byte[] png(String name) throws IOException {
        BufferedImage im = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int[] px = new int[96 * 96];
        // Hue comes from the low 8 bits of the name's hash, so the same path always gets the same
        // colour.
        Arrays.fill(px, java.awt.Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.8f));
        im.setRGB(0, 0, 96, 96, px, 0, 96);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(im, "png", b);
        return b.toByteArray();
    }

    static void send(HttpExchange ex, int code, String type, Object body) throws IOException {
        byte[] b = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        // The length is sent up front from the encoded bytes; handle's finally closes the
        // exchange.
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
    }
}
