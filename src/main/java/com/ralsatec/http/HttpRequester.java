/*
 * Builds and sends the SDK's server calls. Each public request method packs its own fields into a
 * JSON body and hands it to post. post adds product, channel, game, package, device and time
 * fields, picks a key pair, signs the body text with HttpCrypto.sign, and lets hostManager try
 * hosts with send. send does the POST and turns the reply into an HttpResponse, taking code and
 * msg from the JSON, or from ErrorResponse when the code is non-zero. requestLogin also keeps the
 * uids the server accepted, which getLoginRecords hands out as a copy. The device id is worked out
 * once per instance and then reused.
 */
package com.ralsatec.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.ralsatec.bean.OrderInfo;
import com.ralsatec.bean.RoleInfo;
import com.ralsatec.bean.UserInfo;
import com.ralsatec.utils.AppInitializer;
import com.ralsatec.utils.CredentialStore;
import com.ralsatec.utils.SdkManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the SDK's server requests: each one is a POST of a JSON body to the current host +
 * "sdk/&lt;name&gt;", signed with the access key. Never returns null; a request that gets no HTTP
 * answer gives an HttpResponse with httpCode -1 and no JSON.
 */
public class HttpRequester {

    /**
     * Log tag for this class's android.util.Log lines.
     */
    private static final String TAG = "frameLib.hr";
    /**
     * Preferences file and key holding the generated device id, read only when ANDROID_ID is
     * empty.
     */
    private static final String PREFS_NAME = "ralsatec_device";
    private static final String PREFS_DEVICE_ID = "device_id";

    /**
     * Every post of this instance picks its host through this one HostManager.
     */
    private final HostManager hostManager = new HostManager();

    /**
     * Uids the server verified through requestLogin in this process, newest last.
     */
    private final List<String> loginRecords = new ArrayList<>();

    /**
     * Cached by getDeviceId, which is synchronized so two requests never generate two ids.
     */
    private String deviceId;

    public HttpResponse requestInit(Context context) throws JSONException {
        // defaultKeys true: signed with the default pair even when SdkManager holds its own.
        return post(context, "init", new JSONObject(), true);
    }

    public HttpResponse requestAccessKey(Context context) throws JSONException {
        return post(context, "key", new JSONObject(), true);
    }

    public HttpResponse requestTestAccount(Context context, String account) throws JSONException {
        return post(context, "test_account", fields("account", account), false);
    }

    public HttpResponse requestWithParams(Context context, HashMap<String, Object> params) throws JSONException {
        JSONObject body = new JSONObject();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // JSONObject.put rejects a null name, so such entries are skipped. JSONObject.wrap
                // turns maps, collections and arrays into JSON, and a null value into
                // JSONObject.NULL, so here null is sent as JSON null rather than "".
                if (entry.getKey() != null) {
                    body.put(entry.getKey(), JSONObject.wrap(entry.getValue()));
                }
            }
        }
        return post(context, "plugin_info", body, false);
    }

    public HttpResponse requestWebInfo(Context context, String link) throws JSONException {
        return post(context, "web_info", fields("link", link), false);
    }

    public HttpResponse requestIdentifyStatus(Context context, String userId, String token) throws JSONException {
        return post(context, "identify_status", fields("uid", userId, "token", token), false);
    }

    public HttpResponse requestKcStatus(Context context, String activeStatus) throws JSONException {
        return post(context, "kc", fields("status", activeStatus), false);
    }

    public HttpResponse requestGameStatus(Context context, String name, String roleId) throws JSONException {
        return post(context, "game_status", fields("name", name, "roleId", roleId), false);
    }

    public HttpResponse requestCreateRole(Context context, String name, String token) throws JSONException {
        return post(context, "create_role", fields("name", name, "token", token), false);
    }

    public HttpResponse requestRecord(Context context, String name) throws JSONException {
        return post(context, "record", fields("name", name), false);
    }

    public HttpResponse requestLevelEvent(Context context, String value) throws JSONException {
        return post(context, "level_event", fields("value", value), false);
    }

    public HttpResponse requestFileStatus(Context context, String value) throws JSONException {
        return post(context, "file_status", fields("value", value), false);
    }

    public HttpResponse requestRoleOnline(Context context, String uid, String username, String token, RoleInfo roleInfo) throws JSONException {
        return post(context, "role_online", fields("uid", uid, "username", username, "token", token)
                .putOpt("role", roleJson(roleInfo)), false);
    }

    public HttpResponse requestSplashEnd(Context context) throws JSONException {
        return post(context, "splash_end", new JSONObject(), false);
    }

    public HttpResponse requestSubmitRole(Context context, String uid, String username, String token, RoleInfo roleInfo, int type) throws JSONException {
        // type is an int and goes out as a JSON number; fields only replaces null values.
        return post(context, "submit_role", fields("uid", uid, "username", username, "token", token, "type", type)
                .putOpt("role", roleJson(roleInfo)), false);
    }

    public HttpResponse requestAccountInfo(Context context, Object info) throws JSONException {
        // String.valueOf(null) is the text "null", so a null info is sent as "null", not "".
        return post(context, "account_info", fields("info", String.valueOf(info)), false);
    }

    public HttpResponse requestVerifyPassword(Context context, String name, String password, String y) throws JSONException {
        return post(context, "verify_password", fields("name", name, "password", password, "y", y), false);
    }

    public HttpResponse requestAccountCertificate(Context context, String userId) throws JSONException {
        return post(context, "account_certificate", fields("uid", userId), false);
    }

    public HttpResponse requestCheckIdCard(Context context, String identification) throws JSONException {
        return post(context, "check_id_card", fields("identification", identification), false);
    }

    public HttpResponse requestPayResult(Context context, String orderId) throws JSONException {
        return post(context, "pay_result", fields("orderId", orderId), false);
    }

    public HttpResponse requestBindStatus(Context context, String deviceFlagCode) throws JSONException {
        return post(context, "bind_status", fields("deviceFlagCode", deviceFlagCode), false);
    }

    /**
     * Verifies a login with the server. A code 0 reply records the verified uid.
     */
    public HttpResponse requestLogin(Context context, UserInfo userInfo, String action) throws JSONException {
        String uid = userInfo != null ? userInfo.getUid() : null;
        // With a null userInfo, uid, username and token all go out as "".
        HttpResponse hr = post(context, "login", fields("uid", uid, "username", userInfo != null ? userInfo.getUsername() : null,
                "token", userInfo != null ? userInfo.getToken() : null, "action", action), false);
        // A reply without "code" reads as -9999 and records nothing.
        if (hr.isSuccess() && hr.getJson().optInt("code", -9999) == 0) {
            String verified = hr.getJson().optString("uid");
            if (TextUtils.isEmpty(verified)) {
                // The uid the server returns wins; the uid sent is used only when the reply has
                // none.
                verified = uid;
            }
            if (!TextUtils.isEmpty(verified)) {
                // The list's own lock is the same one getLoginRecords takes.
                synchronized (loginRecords) {
                    loginRecords.remove(verified);
                    // Remove then add moves a repeat uid to the end, so each uid appears once:
                    // with [a, b], a new login of a gives [b, a].
                    loginRecords.add(verified);
                }
            }
        }
        return hr;
    }

    /**
     * Makes an order for the logged-in user. The role is left out when there is none.
     */
    public HttpResponse requestOrder(Context context, OrderInfo orderInfo, RoleInfo roleInfo, String token) throws JSONException {
        // The uid comes from SdkManager's current user, not from a parameter, and is "" when there
        // is no user.
        UserInfo userInfo = SdkManager.getInstance().getUserInfo();
        return post(context, "order", fields("uid", userInfo != null ? userInfo.getUid() : null, "token", token,
                "goodsId", orderInfo.getGoodsId(), "cpOrderId", orderInfo.getCpOrderId(), "extra", orderInfo.getExtraParams())
                .putOpt("role", roleJson(roleInfo)), false);
    }

    public HttpResponse requestPayConfirm(Context context, String ufOrderId, String goodsId, String purchaseToken) throws JSONException {
        return post(context, "pay_confirm", fields("ufOrderId", ufOrderId, "goodsId", goodsId, "purchaseToken", purchaseToken), false);
    }

    public List<String> getLoginRecords() {
        synchronized (loginRecords) {
            // A copy, so callers can neither change the records nor see later changes.
            return new ArrayList<>(loginRecords);
        }
    }

    /**
     * A body of name/value pairs; a null String value is sent as "".
     */
    private static JSONObject fields(Object... pairs) throws JSONException {
        JSONObject body = new JSONObject();
        // Arguments are read in pairs, key then value: fields("uid", null, "type", 3) gives
        // {"uid":"","type":3}. Each key must be a String, or the cast throws ClassCastException,
        // and an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            body.put((String) pairs[i], value == null ? "" : value);
        }
        return body;
    }

    private JSONObject roleJson(RoleInfo roleInfo) throws JSONException {
        // null, not an empty object, so the callers' putOpt drops "role".
        return roleInfo == null ? null : fields(
                "roleId", roleInfo.getRoleId(),
                "roleName", roleInfo.getRoleName(),
                "serverId", roleInfo.getServerId(),
                "serverName", roleInfo.getServerName(),
                "roleLevel", roleInfo.getRoleLevel(),
                "vipLevel", roleInfo.getVipLevel(),
                "roleBalance", roleInfo.getRoleBalance(),
                "partyName", roleInfo.getPartyName(),
                "roleCreateTime", roleInfo.getRoleCreateTime(),
                "partyId", roleInfo.getPartyId(),
                "roleGender", roleInfo.getRoleGender(),
                "rolePower", roleInfo.getRolePower(),
                "partyRoleId", roleInfo.getPartyRoleId(),
                "partyRoleName", roleInfo.getPartyRoleName(),
                "professionId", roleInfo.getProfessionId(),
                "profession", roleInfo.getProfession(),
                "friendList", roleInfo.getFriendList());
    }

    /**
     * Adds the common fields, signs the body and POSTs it to host + "sdk/" + name. The init and
     * key requests always use the default key pair; the others use SdkManager's pair, or the
     * default one while SdkManager has none.
     */
    private HttpResponse post(Context context, final String name, JSONObject body, boolean defaultKeys) throws JSONException {
        if (context == null) {
            // The fallback context may still be null; packageName and deviceId then become "".
            context = SdkManager.getInstance().getContext();
        }
        AppInitializer config = AppInitializer.getInstance();
        // The common fields are written after the request's own, so a same-named key passed
        // through requestWithParams is overwritten.
        body.put("productId", String.valueOf(config.getProductId()));
        body.put("channelId", config.getChannelId());
        body.put("subChannelId", config.getSubChannelId());
        body.put("gameId", text(config.getValue("game_id")));
        body.put("packageName", context != null ? context.getPackageName() : "");
        body.put("deviceId", getDeviceId(context));
        // The millisecond timestamp sits inside the signed text, so two identical requests still
        // get different signatures.
        body.put("ts", System.currentTimeMillis());

        String ak = null;
        String aki = null;
        if (!defaultKeys) {
            ak = SdkManager.getInstance().getAccessKey();
            aki = SdkManager.getInstance().getAccessKeyId();
        }
        // Both halves are replaced together when either is missing, so an SdkManager key is never
        // paired with a default key id.
        if (TextUtils.isEmpty(ak) || TextUtils.isEmpty(aki)) {
            ak = CredentialStore.getDefaultAccessKey();
            aki = CredentialStore.getDefaultAccessKeyId();
        }

        // The body is turned to text once. This exact string is both signed and sent; the server
        // can only match the signature if the two are the same text.
        final String data = body.toString();
        final String keyId = text(aki);
        // The signed text is ak + "&data=" + data; a null ak counts as "".
        final String sign = HttpCrypto.sign(ak, "data", data);
        // Each host is tried in turn from the one that last answered; a host that gives no HTTP
        // answer (dead, or not a URL) is passed over.
        final HttpResponse[] reply = new HttpResponse[1];
        hostManager.selectHost(new HostManager.HostChecker() {
            @Override
            public boolean check(String host, Map<String, List<String>> headers) {
                reply[0] = send(name, host, headers, data, keyId, sign);
                // Any HTTP status, even 500, counts as an answer and ends the search; send gives
                // -1 only when an IOException was thrown.
                return reply[0].getHttpCode() != -1;
            }
        }, false);
        // reply[0] is null only when the checker never ran. If hosts were tried and all failed, it
        // holds the last failure, with httpCode -1.
        if (reply[0] == null) {
            Log.e(TAG, name + ": no usable host");
            HttpResponse hr = new HttpResponse(-1, null);
            hr.code = -1;
            hr.msg = "no usable host";
            return hr;
        }
        return reply[0];
    }

    private HttpResponse send(String name, String host, Map<String, List<String>> headers, String data, String aki, String sign) {
        // The slash is added only when missing, so "host" and "host/" both lead to host/sdk/name.
        String url = host + (host.endsWith("/") ? "" : "/") + "sdk/" + name;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // A dead host can hold the caller for up to 10 s to connect plus 15 s to read before
            // the next host is tried.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                for (String value : entry.getValue()) {
                    connection.addRequestProperty(entry.getKey(), value);
                }
            }
            // setRequestProperty replaces any header of the same name that came from the host's
            // headers.
            connection.setRequestProperty("X-Aki", aki);
            connection.setRequestProperty("X-Sign", sign);

            byte[] out = data.getBytes(StandardCharsets.UTF_8);
            // The length is counted in UTF-8 bytes, not characters, which is what Content-Length
            // needs for non-ASCII text.
            connection.setFixedLengthStreamingMode(out.length);
            OutputStream os = connection.getOutputStream();
            try {
                os.write(out);
            } finally {
                os.close();
            }

            int httpCode = connection.getResponseCode();
            // HttpURLConnection throws on getInputStream for statuses of 400 and up, so the error
            // stream is read instead; it can be null, giving "".
            InputStream is = httpCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String reply = is != null ? readBody(is) : "";
            JSONObject json = null;
            if (!TextUtils.isEmpty(reply)) {
                try {
                    json = new JSONObject(reply);
                } catch (JSONException e) {
                    Log.e(TAG, name + ": reply is not JSON");
                }
            }
            HttpResponse hr = new HttpResponse(httpCode, json);
            if (json != null) {
                hr.code = json.optInt("code", -9999);
                hr.msg = json.optString("msg");
                // For a non-zero code, ErrorResponse's code and tip replace the raw code and msg.
                if (hr.code != 0) {
                    ErrorResponse error = new ErrorResponse();
                    error.parseError(json);
                    hr.code = error.code;
                    hr.msg = error.tip;
                }
            } else {
                // A body that is empty or not JSON still keeps its real HTTP code, so post treats
                // the host as having answered.
                hr.code = -9999;
                hr.msg = "http " + httpCode + " without a JSON body";
            }
            Log.d(TAG, name + " -> http " + httpCode + ", code " + hr.code);
            return hr;
        } catch (IOException e) {
            Log.e(TAG, name + " failed: " + e);
            HttpResponse hr = new HttpResponse(-1, null);
            hr.code = -1;
            // String.valueOf turns a null exception message into "null".
            hr.msg = String.valueOf(e.getMessage());
            return hr;
        } finally {
            if (connection != null) {
                // Disconnect runs on every path, including after an IOException.
                connection.disconnect();
            }
        }
    }

    private static String readBody(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Reads to end of stream in 4 KB chunks and decodes once at the end, so a UTF-8
            // character split across two chunks stays intact.
            while ((n = is.read(buffer)) != -1) {
                bos.write(buffer, 0, n);
            }
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            is.close();
        }
    }

    /**
     * ANDROID_ID when the device has one, otherwise a UUID kept in the SDK's preferences.
     */
    private synchronized String getDeviceId(Context context) {
        // Once set, the cached id is returned for the life of this instance, whatever context
        // later calls pass.
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }
        if (context == null) {
            // "" is returned without caching, so a later call that has a context can still work
            // out the real id.
            return "";
        }
        String id = null;
        try {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            Log.d(TAG, "no android id: " + e);
        }
        if (TextUtils.isEmpty(id)) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            id = prefs.getString(PREFS_DEVICE_ID, null);
            if (TextUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString();
                // Stored so the same id comes back after restarts, as long as these preferences
                // survive.
                prefs.edit().putString(PREFS_DEVICE_ID, id).apply();
            }
        }
        deviceId = id;
        return id;
    }

    private static String text(String value) {
        // Maps null to "", so config values never go into the body as null.
        return value == null ? "" : value;
    }
}
