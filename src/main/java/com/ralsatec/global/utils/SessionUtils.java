package com.ralsatec.global.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.ralsatec.global.bean.AccountInfo;
import com.ralsatec.global.constants.ConfigKeys;
import com.ralsatec.global.domain.LoginResult2;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.ui.dialog.LoginHistoryDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 登录历史: the accounts this device logged in with, newest first, kept in SharedStore under
 * "loginSwitchAccount".
 */
public class SessionUtils {

    public static final String KEY_ACCOUNTS = "loginSwitchAccount";

    /** ConfigUtil key of the synced login-type list (comma separated). */
    public static final String KEY_LOGIN_LIST = "hgLoginList";

    @SuppressWarnings("unchecked")
    static ArrayList<AccountInfo> loadAccounts(Context context) {
        Object stored = SharedStore.getInstance(context).get(KEY_ACCOUNTS);
        if (stored instanceof ArrayList) {
            return (ArrayList<AccountInfo>) stored;
        }
        return new ArrayList<>();
    }

    static void storeAccounts(Context context, ArrayList<AccountInfo> accounts) {
        SharedStore.getInstance(context).put(KEY_ACCOUNTS, accounts);
    }

    /**
     * Adds or updates the account of this login result and puts it at the front of the history,
     * which makes it the last account.
     */
    public static void saveLoginResult(Context context, LoginResult2 result) {
        if (context == null || result == null || TextUtils.isEmpty(result.getSuid())) {
            return;
        }
        ArrayList<AccountInfo> accounts = loadAccounts(context);
        AccountInfo old = null;
        for (int i = 0; i < accounts.size(); i++) {
            if (result.getSuid().equals(accounts.get(i).suid)) {
                old = accounts.remove(i);
                break;
            }
        }

        int type = result.getUserType();
        String tokenKey = ConfigUtil.THIRD_TOKEN_PREFIX + type;
        String thirdToken = ConfigUtil.readConfigFromSharedPreferences(context, tokenKey);

        AccountInfo account = new AccountInfo();
        account.suid = result.getSuid();
        account.loginType = type;
        account.userType = type;
        // A third-party account logs in again with its own token; the others keep the session token.
        account.accessToken = TextUtils.isEmpty(thirdToken) ? result.getAccessToken() : thirdToken;
        account.openId = ConfigUtil.readConfigFromSharedPreferences(context, tokenKey + "openid");
        account.extra = ConfigUtil.readConfigFromSharedPreferences(context, tokenKey + "extra");
        String password = storedPassword(context, type);
        if (old != null && !TextUtils.isEmpty(old.switchAccount)) {
            account.switchAccount = old.switchAccount;
        }
        if (!TextUtils.isEmpty(password)) {
            account.switchAccount = password;
        }
        accounts.add(0, account);
        storeAccounts(context, accounts);
    }

    private static String storedPassword(Context context, int type) {
        if (type == LoginHistoryDialog.LOGIN_TYPE_ACCOUNT) {
            return ConfigUtil.readConfigFromSharedPreferences(context, ConfigKeys.ACCOUNT_PASSWORD);
        } else if (type == LoginHistoryDialog.LOGIN_TYPE_SUID) {
            return ConfigUtil.readConfigFromSharedPreferences(context, ConfigKeys.SUID_PASSWORD);
        } else if (type == ThirdChannel.EMAIL_LOGIN.getValueInt()) {
            return ConfigUtil.readConfigFromSharedPreferences(context, ConfigKeys.EMAIL_PASSWORD);
        }
        return "";
    }

    /**
     * @return the last account that logged in, or null
     */
    public static AccountInfo getCachedAccount(Context context) {
        ArrayList<AccountInfo> accounts = loadAccounts(context);
        return accounts.isEmpty() ? null : accounts.get(0);
    }

    /**
     * @return the history entry of the current suid; without one, an entry made from the current
     * login result (not stored); null when nobody is logged in
     */
    public static AccountInfo getCurrentAccount(Activity activity) {
        LoginResult2 result = Global.getInstance().getLoginResult();
        String suid = result != null ? result.getSuid()
                : ConfigUtil.getLoginSuid(activity, Global.getInstance().getGameId());
        if (TextUtils.isEmpty(suid)) {
            return null;
        }
        for (AccountInfo account : loadAccounts(activity)) {
            if (suid.equals(account.suid)) {
                return account;
            }
        }
        if (result == null) {
            return null;
        }
        AccountInfo account = new AccountInfo();
        account.suid = suid;
        account.loginType = result.getUserType();
        account.userType = result.getUserType();
        account.accessToken = result.getAccessToken();
        return account;
    }

    /**
     * @return the login types of the history, newest first, each once
     */
    public static List<Integer> getLoginList() {
        List<Integer> types = new ArrayList<>();
        Context context = CommonUtils.getAppContext();
        if (context == null) {
            return types;
        }
        for (AccountInfo account : loadAccounts(context)) {
            if (!types.contains(account.loginType)) {
                types.add(account.loginType);
            }
        }
        return types;
    }

    public static void syncLoginList(Activity activity) {
        CommonUtils.keepAppContext(activity);
        List<Integer> types = getLoginList();
        ConfigUtil.writeConfig2SharedPreferences(activity, KEY_LOGIN_LIST, TextUtils.join(",", types));
    }
}
