/*
 * Stand-in for the SDK server and the account server: one small in-memory HTTP server (the JDK's
 * com.sun.net.httpserver) on 127.0.0.1:18730, the address the settings file names. It serves the SDK
 * API under /sdk/<name> (signed with X-Aki / X-Sign), the account API under /account/<name>, the
 * host list (GET /hostlist.txt), generated files to download (GET /files/<name>),
 * the account deletion page (GET /account/delete_page) and tiny agreement / web pages (GET /pages/<name>).
 * Plain but real: users, passwords, tokens, access keys, image and mailed codes, verify tokens and
 * orders and the patch are kept in memory and checked; a wrong password or code, an unknown token or key, or a
 * missing field gets a non-zero code and a msg. The mailed code is printed: "MAIL to <email>: <code>".
 * Test hooks: start(), stop(), reset(), failNext(..), requests(name), lastMailCode(email), requestCount(), setInitExtra(..),
 * setLoginTypes(..), addTestAccount(..), setHostList(..), addUser(..).
 */
package com.ralsatec.standin.host;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;

public final class StandInServer {

    public static final int PORT = 18730;
    public static final String BASE = "http://127.0.0.1:" + PORT + "/";
    public static final String DEFAULT_AK = "ak-default";
    public static final String DEFAULT_AKI = "aki-default";

    // Reply codes. 1001 / 1002 are the SDK's own; 2 is pay_result's "not paid yet".
    static final int BAD_FIELD = 1, UNPAID = 2, WRONG_PASSWORD = 3, WRONG_CODE = 4, TAKEN = 5,
            NOT_FOUND = 6, NOT_ALLOWED = 7, BAD_SIGN = 1001, BAD_TOKEN = 1002;

    // Third-party channels (ThirdChannel int values) and the BindQueryResult field prefix of each.
    private static final Map<Integer, String> THIRD = new LinkedHashMap<>();
    static {
        THIRD.put(1, "google"); THIRD.put(2, "fb"); THIRD.put(3, "twitter"); THIRD.put(7, "gamewith");
        THIRD.put(8, "line"); THIRD.put(10, "hms"); THIRD.put(12, "oppo");
    }
    private static final String[] SHOW_FLAGS = {"showQk", "showTouristButton", "showAccount", "showUname",
            "showEmailLogin", "showGp", "showFb", "showTwitter", "showLine", "showGameWith", "showHmsLogin",
            "showOPPOLogin", "showHelpDialog", "showMailBindCenter"};
    // Lets a server started from another Robolectric sandbox (another copy of this class) be replaced.
    private static final String SERVER_PROPERTY = "standin.server";

    private interface Handler { JSONObject handle(JSONObject body) throws Exception; }

    /** A failed call: the reply is {code, msg}. */
    private static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    private static final class User {
        String suid, password, touristDevice, email, mail, idName, idNumber;
        boolean tourist, cancelled;
        int idStat;
        final Map<Integer, String[]> thirds = new TreeMap<>();   // userType -> {openId, name}
        final Map<String, JSONObject> roles = new LinkedHashMap<>();
        String name() { return email != null ? email : suid; }
        boolean bound() { return email != null || !thirds.isEmpty(); }
    }

    private static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Handler> SDK = new HashMap<>();
    private static final Map<String, Handler> ACCOUNT = new HashMap<>();
    private static HttpServer server;

    // State, all cleared by reset().
    private static final Map<String, User> users = new LinkedHashMap<>();            // suid -> user
    private static final Map<String, String> tokens = new HashMap<>();               // token -> suid
    private static final Map<String, String> touristByDevice = new HashMap<>();      // deviceId -> suid
    private static final Map<String, String> thirdIndex = new HashMap<>();           // "type:openId" -> suid
    private static final Map<String, String> emailIndex = new HashMap<>();           // email -> suid
    private static final Map<String, String> keys = new HashMap<>();                 // aki -> ak
    private static final Map<String, String> imageCodes = new HashMap<>();           // deviceId -> code
    private static final Map<String, String[]> mailCodes = new HashMap<>();          // email -> {code, type}
    private static final Map<String, String[]> verifyTokens = new HashMap<>();       // token -> {email, type}
    private static final Map<String, JSONObject> orders = new LinkedHashMap<>();     // ufOrderId -> order
    private static final Map<String, Deque<JSONObject>> forced = new HashMap<>();
    private static final Map<String, List<JSONObject>> received = new HashMap<>();
    private static final Set<String> testAccounts = new HashSet<>();
    private static final Map<String, String> kcStatus = new HashMap<>();             // deviceId -> status
    private static JSONObject initExtra, loginTypes;
    private static String hostList;                                                  // GET /hostlist.txt
    private static final List<JSONObject> patches = new ArrayList<>();               // plugin_info
    private static long nextSuid, nextOrder;

    static {
        resetState();
        // ---- SDK API ----
        SDK.put("init", b -> { JSONObject r = issueKey();
            r.put("web", BASE + "pages/web").put("orderListUrl", BASE + "pages/orders");
            r.put("control", obj("login", obj("swStatus", 1, "swTip", ""), "pay", obj("swStatus", 1, "swTip", "")));
            r.put("newAgreements", obj("priAgrUrl", BASE + "pages/privacy", "userAgrUrl", BASE + "pages/user",
                    "childAgrUrl", BASE + "pages/child", "sdkAgrUrl", BASE + "pages/sdk"));
            return initExtra == null ? r : merge(r, initExtra); });
        SDK.put("key", b -> issueKey());
        SDK.put("test_account", b -> obj("test", testAccounts.contains(need(b, "account"))));
        SDK.put("plugin_info", b -> { JSONArray newer = new JSONArray();
            for (JSONObject p : patches) if (p.getInt("version") > b.optInt("pluginVersion", 0)) newer.put(p);
            if (newer.length() == 0) throw new Fail(NOT_FOUND, "沒有較新的補丁");
            return obj("plugins", newer); });
        SDK.put("web_info", b -> { String link = need(b, "link");
            return obj("url", BASE + "pages/web?link=" + java.net.URLEncoder.encode(link, "UTF-8"), "title", link, "type", 0); });
        SDK.put("identify_status", b -> obj("idStat", sdkUser(b).idStat));
        SDK.put("kc", b -> { kcStatus.put(b.optString("deviceId"), need(b, "status")); return obj(); });
        SDK.put("game_status", b -> { need(b, "name"); return obj(); });
        SDK.put("create_role", b -> { need(b, "name"); userOfToken(b); return obj(); });
        SDK.put("record", b -> { need(b, "name"); return obj(); });
        SDK.put("level_event", b -> { need(b, "value"); return obj(); });
        SDK.put("file_status", b -> { need(b, "value"); return obj(); });
        SDK.put("splash_end", b -> obj());
        SDK.put("role_online", b -> { User u = sdkUser(b);
            return obj("tourists", u.tourist ? 1 : 0, "touristsAlert", 0, "remainingTime", 60, "idStat", u.idStat,
                    "cIdStat", 0, "idStatMsg", "", "juvenilesOffline", 0); });
        SDK.put("submit_role", b -> { User u = sdkUser(b); need(b, "type");
            JSONObject role = b.optJSONObject("role");
            if (role == null) throw new Fail(BAD_FIELD, "缺少參數: role");
            u.roles.put(need(role, "roleId"), role);
            return obj(); });
        SDK.put("account_info", b -> { need(b, "info"); return obj(); });
        SDK.put("verify_password", b -> { User u = findUser(need(b, "name"));
            checkPassword(u, need(b, "password")); return obj(); });
        SDK.put("account_certificate", b -> { if (!users.containsKey(need(b, "uid"))) throw new Fail(NOT_FOUND, "帳號不存在");
            return obj(); });
        SDK.put("check_id_card", b -> { JSONObject id;
            try { id = new JSONObject(need(b, "identification")); } catch (JSONException e) { throw new Fail(BAD_FIELD, "identification 格式錯誤"); }
            User u = sdkUser(id);
            String name = need(id, "name"), number = need(id, "idNumber");
            if (!number.matches("\\d{17}[\\dXx]")) throw new Fail(BAD_FIELD, "身分證號碼格式錯誤");
            u.idName = name; u.idNumber = number.toUpperCase(); u.idStat = 0;
            return obj("idStat", u.idStat); });
        SDK.put("bind_status", b -> { need(b, "deviceFlagCode"); return obj(); });
        SDK.put("login", b -> { User u = sdkUser(b);
            String username = b.optString("username", "");
            return obj("uid", u.suid, "username", username.isEmpty() ? u.name() : username, "token", need(b, "token"),
                    "idStat", u.idStat, "cIdStat", 0, "touristStat", u.tourist ? 1 : 0, "idStatMsg", ""); });
        SDK.put("order", b -> { User u = sdkUser(b);
            String id = "UF" + (++nextOrder);
            orders.put(id, obj("ufOrderId", id, "uid", u.suid, "goodsId", need(b, "goodsId"),
                    "cpOrderId", need(b, "cpOrderId"), "extra", b.optString("extra"), "paid", false));
            return obj("ufOrderId", id, "idStat", u.idStat, "cIdStat", 0, "idStatMsg", ""); });
        SDK.put("pay_confirm", b -> { JSONObject o = orders.get(need(b, "ufOrderId"));
            String goodsId = need(b, "goodsId"), purchase = need(b, "purchaseToken");
            if (o == null) throw new Fail(NOT_FOUND, "訂單不存在");
            if (!o.getString("goodsId").equals(goodsId)) throw new Fail(BAD_FIELD, "商品與訂單不符");
            o.put("paid", true).put("purchaseToken", purchase);
            return obj(); });
        SDK.put("pay_result", b -> { String id = need(b, "orderId");
            JSONObject o = orders.get(id);
            if (o == null) for (JSONObject c : orders.values()) if (c.getString("cpOrderId").equals(id)) o = c; // the newest
            if (o == null) throw new Fail(NOT_FOUND, "訂單不存在");
            if (!o.getBoolean("paid")) throw new Fail(UNPAID, "訂單尚未支付");
            return obj("key", sha256(o.getString("ufOrderId") + "&" + o.getString("purchaseToken"))); });

        // ---- account API ----
        ACCOUNT.put("tourist_login", b -> { String device = need(b, "deviceId");
            User u = users.get(touristByDevice.get(device));
            if (u == null) { u = newUser(); u.tourist = true; u.touristDevice = device; touristByDevice.put(device, u.suid); }
            return loginReply(u, 0); });
        ACCOUNT.put("login_types", b -> { need(b, "gameId"); JSONObject r = obj();
            for (String flag : SHOW_FLAGS) r.put(flag, 1);
            return loginTypes == null ? r : merge(r, loginTypes); });
        ACCOUNT.put("check_reg", b -> { int type = thirdType(b.optInt("userType", -1)); need(b, "accessToken");
            return obj("regStatus", thirdIndex.containsKey(type + ":" + need(b, "openId")) ? 1 : 0); });
        ACCOUNT.put("third_login", b -> { int type = thirdType(b.optInt("userType", -1)); need(b, "accessToken");
            String openId = need(b, "openId");
            User u = users.get(thirdIndex.get(type + ":" + openId));
            if (u == null) { u = newUser(); bindThird(u, type, openId, b.optString("extra")); }
            return loginReply(u, type); });
        ACCOUNT.put("account_login", b -> { User u = findUser(need(b, "loginName"));
            checkPassword(u, need(b, "password")); return loginReply(u, 9); });
        ACCOUNT.put("suid_login", b -> { User u = users.get(need(b, "suid"));
            if (u == null) throw new Fail(NOT_FOUND, "帳號不存在");
            checkPassword(u, need(b, "password")); return loginReply(u, 6); });
        ACCOUNT.put("email_login", b -> { User u = users.get(emailIndex.get(need(b, "email").toLowerCase()));
            if (u == null) throw new Fail(NOT_FOUND, "信箱尚未註冊");
            checkPassword(u, need(b, "password")); return loginReply(u, 5); });
        ACCOUNT.put("email_register", b -> { String email = need(b, "email").toLowerCase(), pwd = need(b, "password");
            useVerifyToken(need(b, "verifyToken"), email, "verifyCode");
            if (emailIndex.containsKey(email)) throw new Fail(TAKEN, "信箱已被註冊");
            User u = newUser(); u.email = email; u.password = pwd; emailIndex.put(email, u.suid);
            return loginReply(u, 5); });
        ACCOUNT.put("email_reset_password", b -> { String email = need(b, "email").toLowerCase(), pwd = need(b, "password");
            User u = users.get(emailIndex.get(email));
            if (u == null) throw new Fail(NOT_FOUND, "信箱尚未註冊");
            useVerifyToken(need(b, "verifyToken"), email, "updateCode");
            u.password = pwd; return obj(); });
        ACCOUNT.put("image_code", b -> { String code = randomCode("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 4);
            imageCodes.put(need(b, "deviceId"), code); return obj("imageCode", code); });
        ACCOUNT.put("email_send_code", b -> { String image = need(b, "code"), email = need(b, "email").toLowerCase();
            String type = need(b, "emailType"), device = need(b, "deviceId");
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(BAD_FIELD, "信箱格式錯誤");
            String expected = imageCodes.remove(device);
            if (expected == null || !expected.equalsIgnoreCase(image)) throw new Fail(WRONG_CODE, "圖形驗證碼錯誤");
            String owner = emailIndex.get(email);
            if (type.equals("verifyCode")) { if (owner != null) throw new Fail(TAKEN, "信箱已被註冊"); }
            else if (type.equals("updateCode")) { if (owner == null) throw new Fail(NOT_FOUND, "信箱尚未註冊"); }
            else if (type.equals("bindCode")) { User u = userOfToken(b);
                if (owner != null && !owner.equals(u.suid)) throw new Fail(TAKEN, "信箱已綁定其他帳號"); }
            else throw new Fail(BAD_FIELD, "emailType 錯誤: " + type);
            String code = randomCode("0123456789", 6);
            mailCodes.put(email, new String[]{code, type});
            System.out.println("MAIL to " + email + ": " + code);
            return obj(); });
        ACCOUNT.put("email_verify_code", b -> { String email = need(b, "email").toLowerCase();
            String[] pending = mailCodes.get(email);
            if (pending == null || !pending[0].equals(need(b, "code"))) throw new Fail(WRONG_CODE, "驗證碼錯誤");
            mailCodes.remove(email);
            String token = UUID.randomUUID().toString();
            verifyTokens.put(token, new String[]{email, pending[1]});
            return obj("token", token); });
        ACCOUNT.put("set_password", b -> { User u = userOfToken(b); u.password = need(b, "password"); return obj(); });
        ACCOUNT.put("query_bind", b -> { User u = userOfToken(b);
            JSONObject r = obj("bindState", u.bound() ? 1 : 0, "mailBindReason", u.tourist ? "遊客帳號不能綁定信箱" : "1",
                    "mailBound", u.mail != null ? 1 : 0, "mailAddress", u.mail == null ? "" : u.mail,
                    "emailLoginBound", u.email != null ? 1 : 0, "emailLoginName", u.email == null ? "" : u.email);
            for (Map.Entry<Integer, String> c : THIRD.entrySet()) {
                String[] t = u.thirds.get(c.getKey());
                r.put(c.getValue() + "Bound", t != null ? 1 : 0).put(c.getValue() + "Name", t != null ? t[1] : "");
            }
            return r; });
        ACCOUNT.put("third_bind", b -> { User u = userOfToken(b); int type = b.optInt("userType", -1);
            String cToken = need(b, "cToken");
            JSONObject extra = parse(b.optString("extra"));
            if (type == 5) {
                if (u.email != null) throw new Fail(TAKEN, "帳號已綁定信箱");
                String[] verified = verifyTokens.get(cToken);
                if (verified == null) throw new Fail(WRONG_CODE, "驗證已失效，請重新取得驗證碼");
                String email = verified[0], owner = emailIndex.get(email);
                if (owner != null && !owner.equals(u.suid)) throw new Fail(TAKEN, "信箱已綁定其他帳號");
                useVerifyToken(cToken, email, "bindCode");
                String pwd = extra.optString("password", "");
                if (pwd.isEmpty() && u.password == null) throw new Fail(BAD_FIELD, "缺少參數: password");
                if (!pwd.isEmpty()) u.password = pwd;
                u.email = email; emailIndex.put(email, u.suid);
            } else {
                thirdType(type);
                String openId = need(b, "cUid");
                if (thirdIndex.containsKey(type + ":" + openId)) throw new Fail(TAKEN, "此帳號已綁定其他遊戲帳號");
                if (u.thirds.containsKey(type)) throw new Fail(TAKEN, "已綁定同類帳號");
                bindThird(u, type, openId, b.optString("extra"));
            }
            if (u.tourist) { u.tourist = false; touristByDevice.remove(u.touristDevice); u.touristDevice = null; }
            return loginReply(u, type); });
        ACCOUNT.put("mail_bind", b -> { User u = userOfToken(b); String mail = need(b, "mail").toLowerCase();
            if (u.tourist) throw new Fail(NOT_ALLOWED, "遊客帳號不能綁定信箱");
            if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(BAD_FIELD, "信箱格式錯誤");
            u.mail = mail; return obj(); });
        ACCOUNT.put("delete_account", b -> { userOfToken(b).cancelled = true; return obj(); });
    }

    private StandInServer() {
    }

    // ---------------------------------------------------------------- hooks

    /**
     * Starts the server once; later calls do nothing. Each Robolectric sandbox has its own copy of this
     * class (and of its state): the copy that calls start() last owns the port, replacing the other's server.
     */
    public static void start() {
        synchronized (LOCK) {
            if (server != null && System.getProperties().get(SERVER_PROPERTY) == server) return;
            Object old = System.getProperties().get(SERVER_PROPERTY);
            if (old instanceof HttpServer) ((HttpServer) old).stop(0);
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            } catch (IOException e) {
                throw new IllegalStateException("stand-in server: port " + PORT + " unavailable", e);
            }
            server.createContext("/", StandInServer::serve);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin-http");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            System.getProperties().put(SERVER_PROPERTY, server);
            System.out.println("STANDIN: listening on " + BASE);
        }
    }

    public static void stop() {
        synchronized (LOCK) {
            if (server == null) return;
            server.stop(0);
            System.getProperties().remove(SERVER_PROPERTY, server);
            server = null;
        }
    }

    /** Forgets every user, token, key, code, order, recorded request, forced reply and hook setting. */
    public static void reset() {
        synchronized (LOCK) {
            resetState();
        }
    }

    /** The next reply of that name is {code, msg}; the call itself is not carried out. */
    public static void failNext(String name, int code, String msg) {
        try {
            failNext(name, obj("code", code, "msg", msg));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The next reply of that name is this object. With a non-zero "code" it replaces the reply and the
     * call is not carried out; without one (or with 0) the call runs and these fields are merged over it.
     */
    public static void failNext(String name, JSONObject reply) {
        synchronized (LOCK) {
            forced.computeIfAbsent(name, k -> new ArrayDeque<>()).add(reply);
        }
    }

    /** The JSON bodies received for that name (GET hostlist/files give small objects), newest last. */
    public static List<JSONObject> requests(String name) {
        synchronized (LOCK) {
            List<JSONObject> list = received.get(name);
            return list == null ? new ArrayList<JSONObject>() : new ArrayList<>(list);
        }
    }

    /** The code last "mailed" to that address and not yet verified, or null. */
    public static String lastMailCode(String email) {
        synchronized (LOCK) {
            String[] pending = mailCodes.get(email.toLowerCase());
            return pending == null ? null : pending[0];
        }
    }

    /** How many requests (POST and GET) arrived since the last reset: lets a caller see traffic settle. */
    public static int requestCount() {
        synchronized (LOCK) {
            int n = 0;
            for (List<JSONObject> list : received.values()) n += list.size();
            return n;
        }
    }

    /** Fields merged into every init reply from now on (notice, update, control parts, ...); null clears. */
    public static void setInitExtra(JSONObject extra) {
        synchronized (LOCK) {
            initExtra = extra;
        }
    }

    /** Overrides some login_types flags (e.g. {"showFb":0}); null clears. */
    public static void setLoginTypes(JSONObject flags) {
        synchronized (LOCK) {
            loginTypes = flags;
        }
    }

    /** The hosts GET /hostlist.txt lists (one Base64 line of "\n"-joined URLs); the default is BASE alone. */
    public static void setHostList(String... hosts) {
        synchronized (LOCK) {
            hostList = String.join("\n", hosts);
        }
    }

    /** Adds a user who has this password (an account made elsewhere); returns its suid. */
    public static String addUser(String password) {
        synchronized (LOCK) {
            User u = newUser();
            u.password = password;
            return u.suid;
        }
    }

    /** Makes test_account answer test=true for that account. */
    public static void addTestAccount(String account) {
        synchronized (LOCK) {
            testAccounts.add(account);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private static void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            if ("GET".equals(ex.getRequestMethod())) {
                serveGet(ex, path);
                return;
            }
            Map<String, Handler> api = path.startsWith("/sdk/") ? SDK : path.startsWith("/account/") ? ACCOUNT : null;
            String name = path.substring(path.indexOf('/', 1) + 1);
            if (!"POST".equals(ex.getRequestMethod()) || api == null || !api.containsKey(name)) {
                send(ex, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            String raw = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            JSONObject reply = dispatch(api == SDK, name, raw, ex.getRequestHeaders());
            System.out.println("STANDIN: " + path + " -> " + reply.optInt("code") + " " + reply.optString("msg"));
            send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JSONObject dispatch(boolean sdk, String name, String raw, Headers headers) throws Exception {
        synchronized (LOCK) {
            JSONObject body;
            try {
                body = new JSONObject(raw);
            } catch (JSONException e) {
                body = null;
            }
            record(name, body != null ? body : obj("raw", raw));
            Deque<JSONObject> queue = forced.get(name);
            JSONObject force = queue == null ? null : queue.poll();
            if (force != null && force.optInt("code", 0) != 0) {
                JSONObject r = new JSONObject(force.toString());
                if (!r.has("msg")) r.put("msg", "forced failure");
                return r;
            }
            JSONObject reply;
            try {
                if (body == null) throw new Fail(BAD_FIELD, "請求內容不是 JSON");
                if (sdk) {
                    checkSign(headers, raw);
                    for (String common : new String[]{"productId", "channelId", "gameId", "deviceId"}) need(body, common);
                }
                reply = (sdk ? SDK : ACCOUNT).get(name).handle(body);
                if (!reply.has("code")) reply.put("code", 0);
                if (!reply.has("msg")) reply.put("msg", "ok");
            } catch (Fail f) {
                reply = obj("code", f.code, "msg", f.getMessage());
            }
            return force == null ? reply : merge(reply, force);
        }
    }

    private static void serveGet(HttpExchange ex, String path) throws Exception {
        byte[] out = null;
        String type = "text/html; charset=utf-8";
        synchronized (LOCK) {
            if (path.equals("/hostlist.txt")) {
                record("hostlist", obj());
                out = (b64(hostList) + "\n").getBytes(StandardCharsets.UTF_8);
                type = "text/plain; charset=utf-8";
            } else if (path.startsWith("/files/")) {
                String file = path.substring("/files/".length());
                record("files", obj("name", file));
                out = file.equals("patch.bin") ? generatedBytes(64 * 1024) : null;
                type = "application/octet-stream";
            } else if (path.equals("/account/delete_page")) {
                out = page("刪除帳號", "<p>刪除後帳號將無法再登入。</p>"
                        + "<button onclick=\"window.HgWeb.deleteAccount()\">確認刪除帳號</button>");
            } else if (path.startsWith("/pages/")) {
                String name = path.substring("/pages/".length());
                if (name.matches("web|orders|privacy|user|child|sdk")) out = page(name, "<p>" + name + "</p>");
            }
        }
        if (out == null) send(ex, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, type, out);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    // ---------------------------------------------------------------- helpers

    private static void resetState() {
        users.clear(); tokens.clear(); touristByDevice.clear(); thirdIndex.clear(); emailIndex.clear();
        keys.clear(); imageCodes.clear(); mailCodes.clear(); verifyTokens.clear(); orders.clear();
        forced.clear(); received.clear(); testAccounts.clear(); kcStatus.clear();
        initExtra = null; loginTypes = null; hostList = BASE;
        nextSuid = 10000000; nextOrder = 0;
        keys.put(DEFAULT_AKI, DEFAULT_AK);
        patches.clear();
        patches.add(new JSONObject(Map.of("name", "patch", "version", "1", "url", BASE + "files/patch.bin")));
    }

    private static void record(String name, JSONObject body) {
        received.computeIfAbsent(name, k -> new ArrayList<>()).add(body);
    }

    private static void checkSign(Headers headers, String raw) {
        String aki = headers.getFirst("X-Aki"), sign = headers.getFirst("X-Sign");
        String ak = aki == null ? null : keys.get(aki);
        if (ak == null || sign == null || !sign.equals(sha256(ak + "&data=" + raw))) {
            throw new Fail(BAD_SIGN, "簽名無效，請更新金鑰");
        }
    }

    private static JSONObject issueKey() throws JSONException {
        String aki = "aki-" + UUID.randomUUID(), ak = "ak-" + UUID.randomUUID();
        keys.put(aki, ak);
        return obj("ak", ak, "aki", aki);
    }

    /** The field as a non-empty string, else a BAD_FIELD failure. */
    private static String need(JSONObject body, String key) {
        Object v = body.opt(key);
        String s = v == null || v == JSONObject.NULL ? "" : String.valueOf(v).trim();
        if (s.isEmpty()) throw new Fail(BAD_FIELD, "缺少參數: " + key);
        return s;
    }

    /** SDK calls: the token must be one the account server issued for that uid. */
    private static User sdkUser(JSONObject b) {
        String uid = need(b, "uid"), suid = tokens.get(need(b, "token"));
        if (suid == null || !suid.equals(uid)) throw new Fail(BAD_TOKEN, "登入已失效，請重新登入");
        return users.get(suid);
    }

    /** Account calls (and create_role): accessToken or token must be known. */
    private static User userOfToken(JSONObject b) {
        String token = need(b, b.has("token") && !b.has("accessToken") ? "token" : "accessToken");
        String suid = tokens.get(token);
        if (suid == null) throw new Fail(BAD_TOKEN, "登入已失效，請重新登入");
        return users.get(suid);
    }

    /** A login name is a suid or a registered email. */
    private static User findUser(String name) {
        User u = users.get(name);
        if (u == null) u = users.get(emailIndex.get(name.toLowerCase()));
        if (u == null) throw new Fail(NOT_FOUND, "帳號不存在");
        return u;
    }

    private static void checkPassword(User u, String password) {
        if (u.password == null) throw new Fail(WRONG_PASSWORD, "此帳號尚未設定密碼");
        if (!u.password.equals(password)) throw new Fail(WRONG_PASSWORD, "密碼錯誤");
    }

    private static int thirdType(int type) {
        if (!THIRD.containsKey(type)) throw new Fail(BAD_FIELD, "不支援的 userType: " + type);
        return type;
    }

    private static void bindThird(User u, int type, String openId, String extra) {
        String name = parse(extra).optString("name", "");
        u.thirds.put(type, new String[]{openId, name.isEmpty() ? openId : name});
        thirdIndex.put(type + ":" + openId, u.suid);
    }

    private static void useVerifyToken(String token, String email, String type) {
        String[] v = verifyTokens.get(token);
        if (v == null || !v[0].equals(email) || !v[1].equals(type)) throw new Fail(WRONG_CODE, "驗證已失效，請重新取得驗證碼");
        verifyTokens.remove(token);
    }

    private static User newUser() {
        User u = new User();
        u.suid = String.valueOf(++nextSuid);
        users.put(u.suid, u);
        return u;
    }

    /** LoginResult2 fields, with a fresh access token. */
    private static JSONObject loginReply(User u, int userType) throws JSONException {
        String token = UUID.randomUUID().toString();
        tokens.put(token, u.suid);
        return obj("suid", u.suid, "username", u.name(), "accessToken", token, "userType", userType,
                "pwdStatus", u.password != null ? 1 : 0, "needBindAccount", false,
                "accountBindStatus", u.password != null ? 1 : 0, "accountType", u.tourist ? 0 : 1, "cancelled", u.cancelled);
    }

    private static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static JSONObject parse(String s) {
        try {
            return new JSONObject(s);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** Copies src over dst; nested objects present in both are merged. */
    private static JSONObject merge(JSONObject dst, JSONObject src) throws JSONException {
        for (Iterator<String> it = src.keys(); it.hasNext(); ) {
            String k = it.next();
            Object v = src.get(k);
            if (v instanceof JSONObject && dst.optJSONObject(k) != null) merge(dst.getJSONObject(k), (JSONObject) v);
            else dst.put(k, v instanceof JSONObject ? new JSONObject(v.toString()) : v);
        }
        return dst;
    }

    private static String randomCode(String alphabet, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return sb.toString();
    }

    static String sha256(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] generatedBytes(int size) {
        byte[] out = new byte[size];
        for (int i = 0; i < size; i++) out[i] = (byte) (i * 31 + (i >> 8));
        return out;
    }

    private static byte[] page(String title, String body) {
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width\"><title>" + title + "</title></head><body><h3>" + title + "</h3>"
                + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
