/*
 * STAND-IN, not a real SDK: it stands in for the Google, Facebook, Twitter, LINE, HMS, OPPO and
 * GameWith sign-in SDKs, which need their services and accounts. It signs in one local identity
 * per provider: the open id is made once and kept in SharedPreferences, the token is a fresh
 * random value at every sign-in. The answer comes back on the main looper, like the result of a
 * sign-in screen. A test can make the next sign-in cancel or fail with setNextOutcome.
 */
package com.ralsatec.standin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public final class SignInStandIn {

    public interface Callback {
        void onSuccess(String openId, String token);

        void onCancel();

        void onFailed(String msg);
    }

    public static final String OUTCOME_CANCEL = "cancel";
    public static final String OUTCOME_FAIL = "fail";

    private static final String TAG = "SignInStandIn";
    private static final String PREFS_NAME = "standin_sign_in";
    private static final List<String> PROVIDERS = Arrays.asList(
            "google", "facebook", "twitter", "line", "hms", "oppo", "gamewith");
    private static final SecureRandom RANDOM = new SecureRandom();

    private static String nextOutcome;

    private SignInStandIn() {
    }

    /**
     * Test hook: "cancel" or "fail" for the next sign-in only; null (the default) signs in.
     */
    public static synchronized void setNextOutcome(String outcome) {
        nextOutcome = outcome;
    }

    private static synchronized String takeOutcome() {
        String outcome = nextOutcome;
        nextOutcome = null;
        return outcome;
    }

    public static boolean supports(String provider) {
        return PROVIDERS.contains(provider);
    }

    public static void signIn(Activity activity, final String provider, final Callback callback) {
        final String outcome = takeOutcome();
        final Context context = activity.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!supports(provider)) {
                    callback.onFailed("unknown sign-in provider: " + provider);
                } else if (OUTCOME_CANCEL.equals(outcome)) {
                    Log.d(TAG, provider + " sign-in cancelled");
                    callback.onCancel();
                } else if (OUTCOME_FAIL.equals(outcome)) {
                    Log.d(TAG, provider + " sign-in failed");
                    callback.onFailed(provider + " sign-in failed");
                } else {
                    String openId = openIdOf(context, provider);
                    Log.d(TAG, provider + " signed in as " + openId);
                    callback.onSuccess(openId, newToken());
                }
            }
        });
    }

    private static String openIdOf(Context context, String provider) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String key = provider + ".openid";
        String openId = prefs.getString(key, null);
        if (openId == null) {
            openId = provider + "-" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key, openId).apply();
        }
        return openId;
    }

    private static String newToken() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
