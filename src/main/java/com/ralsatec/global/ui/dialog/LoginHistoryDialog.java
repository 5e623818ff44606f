/*
 * Builds one clickable row per account returned by CommonUtils.getHistoryUserList. Each row shows
 * an icon and a label chosen from the account's loginType and carries the AccountInfo as its view
 * tag. onClick reads the tag back, and loginWithAccount picks one of four routes:
 * LoginManager.loginWithChannel for third-party channels, loginWithUsername for tourist or SUID
 * accounts with a kept password, a fresh tourist login through ThirdController with
 * touristListener, or the IndexDialog chooser. The loading overlay is shown before each login
 * route and is hidden in the callbacks of the username and tourist routes.
 */
package com.ralsatec.global.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsatec.global.OnResultListener;
import com.ralsatec.global.R;
import com.ralsatec.global.bean.AccountInfo;
import com.ralsatec.global.manager.LoginManager;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.ThirdController;
import com.ralsatec.global.third.domain.LoginResult;
import com.ralsatec.global.third.interfaces.OnLoginListener;
import com.ralsatec.global.ui.dialog.manger.BaseDialog;
import com.ralsatec.global.ui.dialog.navigator.DialogNavigator;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.ResUtils;

import java.util.ArrayList;

/**
 * Switch account: lists the accounts that logged in on this device before. Tapping one logs in
 * with it again; the last row opens the full login chooser instead.
 */
public class LoginHistoryDialog extends BaseDialog {

    /**
     * Login types that are not channels (ThirdChannel.create returns null for them).
     */
    public static final int LOGIN_TYPE_SUID = 6;
    /**
     * Type codes 6 and 9 are tested before ThirdChannel.create in getIconRes and getLabelRes, so
     * they get their own icon and label whatever create returns for them.
     */
    public static final int LOGIN_TYPE_ACCOUNT = 9;

    public FrameLayout closeLayout;
    public LinearLayout historyListLayout;
    public TextView otherAccountButton;

    /**
     * A tourist account without a kept password logs in again through the device's tourist login.
     */
    public final OnLoginListener touristListener = new OnLoginListener() {
        @Override
        public void onLoginCancel(ThirdChannel channel) {
            hideLoading();
            showToast(getResString(R.string.hg_str_login_cancle));
        }

        @Override
        public void onLoginFailed(ThirdChannel channel, String msg) {
            hideLoading();
            showToast(msg);
        }

        @Override
        public void onLoginSucceed(ThirdChannel channel, LoginResult result) {
            hideLoading();
            // Inside this anonymous class, this is the listener and not the dialog, so
            // CommonUtils.touristCheck receives touristListener itself. The overlay is already
            // hidden before the check runs.
            CommonUtils.touristCheck(activity, channel, result, this);
        }
    };

    public LoginHistoryDialog(Activity activity) {
        super(activity);
    }

    @Override
    public int getLayoutId() {
        return R.layout.hg_sdk_dialog_login_history;
    }

    @Override
    public void initViews() {
        TextView title = (TextView) findViewById(R.id.tv_title);
        title.setText(getResString(R.string.hg_sdk_history_title));

        closeLayout = (FrameLayout) findViewById(R.id.img_close);
        closeLayout.setOnClickListener(this);

        otherAccountButton = (TextView) findViewById(R.id.txt_other_account);
        otherAccountButton.setOnClickListener(this);

        historyListLayout = (LinearLayout) findViewById(R.id.ll_history_list);
        // A null or empty list adds no rows, leaving only the other-account entry to act on.
        ArrayList<AccountInfo> accounts = CommonUtils.getHistoryUserList(activity);
        if (accounts != null) {
            for (AccountInfo account : accounts) {
                addAccountRow(account);
            }
        }
    }

    public final void addAccountRow(AccountInfo account) {
        // Inflated against historyListLayout without attaching, so the row keeps the layout params
        // from its own XML root; addView below attaches it in list order.
        View row = LayoutInflater.from(activity).inflate(ResUtils.id(activity, R.layout.hg_sdk_item_login_history), historyListLayout, false);

        ImageView icon = (ImageView) row.findViewById(R.id.img_history_icon);
        icon.setImageResource(ResUtils.id(activity, getIconRes(account.loginType)));

        TextView uidText = (TextView) row.findViewById(R.id.txt_history_uid);
        // getString with an argument formats the string resource, filling it with the account's
        // suid.
        uidText.setText(activity.getString(ResUtils.id(activity, R.string.hg_sdk_history_uid), account.suid));

        TextView typeText = (TextView) row.findViewById(R.id.txt_history_type);
        typeText.setText(getResString(getLabelRes(account.loginType)));

        // onClick finds the account through the tag.
        row.setTag(account);
        row.setOnClickListener(this);
        historyListLayout.addView(row);
    }

    /**
     * Checks the two non-channel codes first, then maps the channel; a null channel or one not
     * listed falls back to the account icon. For example, loginType 6 returns the SUID icon
     * without ThirdChannel.create being called.
     */
    public final int getIconRes(int loginType) {
        if (loginType == LOGIN_TYPE_SUID) {
            return R.drawable.hg_sdk_icon_suid;
        }
        if (loginType == LOGIN_TYPE_ACCOUNT) {
            return R.drawable.hg_sdk_icon_account;
        }
        ThirdChannel channel = ThirdChannel.create(loginType);
        if (channel == null) {
            return R.drawable.hg_sdk_icon_account;
        }
        switch (channel) {
            case TOURIST:
                return R.drawable.hg_sdk_icon_tourist;
            case GOOGLE:
                return R.drawable.hg_sdk_icon_google;
            case FB:
                return R.drawable.hg_sdk_icon_facebook;
            case TWITTER:
                return R.drawable.hg_sdk_icon_twitter;
            case EMAIL_LOGIN:
                return R.drawable.hg_sdk_icon_email_login;
            case GAMEWITH:
                return R.drawable.hg_sdk_icon_gamewith;
            case LINE:
                return R.drawable.hg_sdk_icon_line;
            case HMS_LOGIN:
                return R.drawable.hg_sdk_icon_login_hms;
            case OPPO_LOGIN:
                return R.drawable.hg_sdk_icon_login_oppo;
            default:
                return R.drawable.hg_sdk_icon_account;
        }
    }

    /**
     * Uses the same lookup order as getIconRes, but a null or unlisted channel falls back to the
     * unknown-type label. Such rows therefore show the generic account icon with an unknown label.
     */
    public final int getLabelRes(int loginType) {
        if (loginType == LOGIN_TYPE_SUID) {
            return R.string.hg_str_relation_suid_login;
        }
        if (loginType == LOGIN_TYPE_ACCOUNT) {
            return R.string.hg_str_account;
        }
        ThirdChannel channel = ThirdChannel.create(loginType);
        if (channel == null) {
            return R.string.hg_sdk_history_unknown_type;
        }
        switch (channel) {
            case TOURIST:
                return R.string.hg_str_tourist;
            case GOOGLE:
                return R.string.hg_str_google;
            case FB:
                return R.string.hg_str_facebook;
            case TWITTER:
                return R.string.hg_str_twitter;
            case EMAIL_LOGIN:
                return R.string.hg_str_email;
            case GAMEWITH:
                return R.string.hg_str_gamewith;
            case LINE:
                return R.string.hg_str_line;
            case HMS_LOGIN:
                return R.string.hg_str_hms;
            case OPPO_LOGIN:
                return R.string.hg_str_oppo;
            default:
                return R.string.hg_sdk_history_unknown_type;
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == closeLayout) {
            dismiss();
        } else if (v == otherAccountButton) {
            openLoginChooser();
        } else if (v.getTag() instanceof AccountInfo) {
            loginWithAccount((AccountInfo) v.getTag());
        }
    }

    public final void loginWithAccount(AccountInfo account) {
        ThirdChannel channel = ThirdChannel.create(account.loginType);
        // Only a non-empty switchAccount counts as a kept password; null and empty strings are
        // both false under TextUtils.isEmpty.
        boolean hasPassword = !TextUtils.isEmpty(account.switchAccount);

        // Branch order matters: any non-tourist channel takes the channel route even when
        // switchAccount is set, and only tourist or type 6 accounts reach the password check. For
        // example, a TOURIST row with a saved switchAccount takes the second branch, the same row
        // without one takes the third, and a type 9 row with no channel opens the chooser.
        if (channel != null && channel != ThirdChannel.TOURIST) {
            // Third-party account: the saved token is tried first, then the channel's sign-in.
            // Email login opens its own dialog, so no loading view covers it.
            if (channel != ThirdChannel.EMAIL_LOGIN) {
                showLoading();
            }
            // No callback is passed here, so nothing in this class hides the overlay on this
            // route. Dismissing the dialog does, since onDestroy calls hideLoading.
            LoginManager.loginWithChannel(activity, account.loginType);
        } else if ((channel == ThirdChannel.TOURIST || account.loginType == LOGIN_TYPE_SUID) && hasPassword) {
            showLoading();
            LoginManager.loginWithUsername(activity, account.suid, account.switchAccount, new OnResultListener() {
                @Override
                public void onResult(Intent intent) {
                    hideLoading();
                    // The overlay is hidden before the result intent is handed on with the literal
                    // "suid".
                    CommonUtils.onLoginBack(activity, intent, "suid");
                }
            });
        } else if (channel == ThirdChannel.TOURIST) {
            showLoading();
            ThirdController.loginThird(activity, ThirdChannel.TOURIST, touristListener);
        } else {
            // An account-name login or a UID without a kept password cannot log in from here:
            // the user picks the way again.
            openLoginChooser();
        }
    }

    /**
     * Reached from the other-account row and as the last fallback of loginWithAccount; this method
     * itself does not dismiss the history dialog.
     */
    public final void openLoginChooser() {
        DialogNavigator.ParamsBuilder<String, Object> params = DialogNavigator.newParams();
        params.put("key_overlay", true);
        // A logged-in user switching accounts may go back out of the chooser.
        params.put("dialog_back", true);
        DialogNavigator.showDialog(activity, IndexDialog.class, params, true);
    }

    @Override
    public void setupLayoutParams() {
        super.setupLayoutParams();
        // Fixed size on both axes. On a 1080 by 1920 pixel screen at density 3, width is min(1440,
        // 864) = 864 and height is min(960, 1632) = 960 pixels.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getDialogWidth(), getDialogHeight());
        params.gravity = Gravity.CENTER;
        findViewById(R.id.layout_root).setLayoutParams(params);
    }
}
