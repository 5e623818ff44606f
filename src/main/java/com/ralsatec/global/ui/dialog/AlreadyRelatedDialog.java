/*
 * Shows the account-link center for the logged-in user, with one row per sign-in channel that
 * reports whether that channel is bound to the current account and offers to bind it when it is
 * not. When the dialog is shown it posts the session access token to the bind-query endpoint and
 * fills every row from the reply. Taps on unbound third-party rows start a channel login; the
 * result comes back through the OnLoginListener callbacks and is then sent to the third-party bind
 * endpoint. The click handler, onResume and the callbacks share pending-login state, so the
 * loading indicator is hidden even when a login flow returns without any callback. This class
 * records bind outcomes in Global as 0 for success, -1 for a cancel and -2 for a login or bind
 * failure.
 */
package com.ralsatec.global.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsatec.global.CustomWebActivity;
import com.ralsatec.global.HgActivity;
import com.ralsatec.global.R;
import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.bean.AccountInfo;
import com.ralsatec.global.common.BindMessage;
import com.ralsatec.global.constants.ApiConstants;
import com.ralsatec.global.constants.Constants;
import com.ralsatec.global.domain.BindQueryResult;
import com.ralsatec.global.domain.LoginResult2;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.httplibrary.ResponseCallback;
import com.ralsatec.global.ui.dialog.navigator.DialogNavigator;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.ThirdController;
import com.ralsatec.global.third.domain.LoginResult;
import com.ralsatec.global.third.interfaces.OnLoginListener;
import com.ralsatec.global.ui.dialog.email.EmailSendVerifyCodeDialog;
import com.ralsatec.global.ui.dialog.manger.BaseDialog;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.ConfigUtil;
import com.ralsatec.global.utils.HttpUtils;
import com.ralsatec.global.utils.Logger;
import com.ralsatec.global.utils.ResUtils;
import com.ralsatec.global.utils.SessionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for its own views and as the OnLoginListener for every third-party
 * login it starts.
 */
public class AlreadyRelatedDialog extends BaseDialog implements OnLoginListener {

    public TextView uidText;

    public TextView mailRelationText;
    public TextView fbRelationText;
    public TextView googleRelationText;

    public TextView suidText;
    public TextView mailRelationStatus;
    public TextView fbRelationStatus;
    public TextView googleRelationStatus;

    public TextView accountStatus;
    public TextView switchAccountButton;
    public ImageView closeIcon;
    public ImageView uidCopyIcon;
    public ImageView googleImage;
    public ImageView fbImage;
    public TextView lineRelationText;
    public TextView twitterRelationText;
    public TextView hmsRelationText;
    public TextView oppoRelationText;
    public TextView gamewithRelationText;
    public TextView emailRelationText;
    public TextView lineRelationStatus;
    public TextView twitterRelationStatus;
    public TextView hmsRelationStatus;
    public TextView oppoRelationStatus;
    public TextView gamewithRelationStatus;
    public TextView emailRelationStatus;
    public ImageView twitterImage;
    public ImageView lineImage;
    public ImageView hmsImage;
    public ImageView oppoImage;
    public ImageView gamewithImage;
    public ImageView emailImage;
    public TextView deleteAccountButton;

    /**
     * Set from the "type" argument, or -1 when that argument is absent. It is only compared with
     * HgActivity.TYPE_ACCOUNT_CENTER, to choose how the switch-account button proceeds.
     */
    public int loginType;

    /**
     * The status view most recently marked as failed. showBindFailed restores it before marking
     * another, so its failure text never lingers on an old row.
     */
    public TextView bindFailedText;

    //记录邮箱绑定状态
    public String failReason = "";
    /**
     * Set to true by a channel-row tap. It is cleared by the first onResume or login callback that
     * follows, so onResume arms the fallback at most once per tap.
     */
    public boolean waitingForLogin = false;
    /**
     * Fallback that onResume posts with a 1000 ms delay. It only hides the loading indicator.
     * Every login callback and cancelPendingLogin remove it, so it does not run after a real
     * result has arrived.
     */
    public Runnable checkLoginTask = new Runnable() {
        @Override
        public void run() {
            hideLoading();
        }
    };

    public AlreadyRelatedDialog(Activity activity) {
        super(activity);
    }

    @Override
    public int getLayoutId() {
        return R.layout.hg_sdk_dialog_already_relate;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.d("onActivityResult..requestCode:" + requestCode);
        // 567890: request code of the account deletion page
        if (requestCode == 567890 && resultCode == Activity.RESULT_OK) {
            // Only an OK result from the page opened by deleteAccountButton reaches this point.
            // Any other request code, or a cancelled result, leaves the dialog open.
            DialogNavigator.close(activity);
        }
    }

    @Override
    public void onBackPressed() {
        // Cleared before the superclass handles back, so the delayed fallback cannot fire on a
        // dialog that is closing.
        cancelPendingLogin();
        super.onBackPressed();
    }

    /**
     * Drops the fallback armed for a third-party login, so nothing fires after the dialog goes.
     */
    public final void cancelPendingLogin() {
        waitingForLogin = false;
        handler.removeCallbacks(checkLoginTask);
    }

    @Override
    public void parseArguments(Map<String, Object> map) {
        super.parseArguments(map);
        loginType = getIntParam("type", -1).intValue();
    }

    /**
     * Fetches the bind state for the given token and redraws every row in the success callback. On
     * failure only the loading indicator is hidden, so the rows keep whatever text they already
     * had.
     */
    public final void queryBindInfo(String token) {
        showLoading();
        HashMap<String, Object> params = new HashMap<>();
        params.put("accessToken", token);

        ResponseCallback<BindQueryResult> callback = new ResponseCallback<BindQueryResult>() {
            @Override
            public BindQueryResult getResponseResultObject() {
                return new BindQueryResult();
            }

            @Override
            public void onSuccess(BindQueryResult data, boolean isFromCache) {

                hideLoading();

                // The header becomes "UID : " followed by the suid from the global login result,
                // not from the query reply.
                String suid = Global.getInstance().getLoginResult().getSuid();
                uidText.setText("UID : " + suid);
                AccountInfo accountInfo = getCurrentUserInfo();
                // The delete-account link is made visible only when a logout URL is configured.
                // Nothing in this class hides it again.
                if (!TextUtils.isEmpty(Global.getInstance().getLogoutUrl())) {
                    deleteAccountButton.setVisibility(View.VISIBLE);
                }

                // Stored for the mail-row click. A reason of "1" opens EmailBindDialog, and any
                // other value is shown to the user as a toast.
                failReason = data.getMailBindReason();
                // A mail bound flag of 1 shows the address together with the change-bound action;
                // otherwise the row shows the generic mail label and go-to-bind. Unlike the
                // third-party rows, the mail row gets its click listener in both cases.
                if (data.getMailBound() == 1) {
                    //EMAIL已绑定
                    mailRelationText.setText(data.getMailAddress());
                    mailRelationStatus.setText(getResString(R.string.ht_str_change_bound));
                } else {
                    mailRelationText.setText(getResString(R.string.hg_str_mail));
                    showNotBound(mailRelationStatus);
                }
                //先给EMAIL绑定区设置监听
                mailRelationStatus.setOnClickListener(AlreadyRelatedDialog.this);

                // Each third-party block below follows one pattern. A bound flag of 1 shows the
                // server's account name in the bound colour, and shows "current login" plus the
                // marker image when the saved account's userType equals that channel. Any other
                // flag shows the default label, go-to-bind and a click listener. Example: Google
                // bound while userType is GOOGLE makes googleImage visible.
                if (data.getFbBound() == 1) {
                    fbRelationText.setText(data.getFbName());
                    //fb already bound
                    CommonUtils.setHideTourist();
                    // accountInfo comes from SessionUtils rather than from the query reply, so the
                    // current-login marker follows the account saved in the session.
                    if (accountInfo.userType == ThirdChannel.FB.getValueInt()) {
                        fbImage.setVisibility(View.VISIBLE);
                        showBound(fbRelationStatus, getResString(R.string.hg_sdk_current_login));
                    } else {
                        showBound(fbRelationStatus, getResString(R.string.hg_sdk_has_binded));
                    }
                } else {
                    // Listeners are attached only in this not-bound branch. A bound row gets no
                    // listener from this method, so tapping it does nothing unless a listener was
                    // set on an earlier run.
                    fbRelationText.setText(getResString(R.string.hg_str_facebook));
                    //先给FB绑定区设置监听
                    fbRelationStatus.setOnClickListener(AlreadyRelatedDialog.this);
                    showNotBound(fbRelationStatus);
                }

                if (data.getGoogleBound() == 1) {
                    //google already bound
                    googleRelationText.setText(data.getGoogleName());
                    CommonUtils.setHideTourist();
                    if (accountInfo.userType == ThirdChannel.GOOGLE.getValueInt()) {
                        googleImage.setVisibility(View.VISIBLE);
                        showBound(googleRelationStatus, getResString(R.string.hg_sdk_current_login));
                    } else {
                        showBound(googleRelationStatus, getResString(R.string.hg_sdk_has_binded));
                    }
                } else {
                    googleRelationText.setText(getResString(R.string.hg_str_google));
                    //先给GOOGLE绑定区设置监听
                    googleRelationStatus.setOnClickListener(AlreadyRelatedDialog.this);
                    showNotBound(googleRelationStatus);
                }

                if (data.getLineBound() == 1) {
                    lineRelationText.setText(data.getLineName());
                    CommonUtils.setHideTourist();
                    if (accountInfo.userType == ThirdChannel.LINE.getValueInt()) {
                        lineImage.setVisibility(View.VISIBLE);
                        showBound(lineRelationStatus, getResString(R.string.hg_sdk_current_login));
                    } else {
                        showBound(lineRelationStatus, getResString(R.string.hg_sdk_has_binded));
                    }
                } else {
                    lineRelationText.setText(getResString(R.string.hg_str_line));
                    lineRelationStatus.setOnClickListener(AlreadyRelatedDialog.this);
                    showNotBound(lineRelationStatus);
                }

                if (data.getTwitterBound() == 1) {
                    twitterRelationText.setText(data.getTwitterName());
                    CommonUtils.setHideTourist();
                    if (accountInfo.userType == ThirdChannel.TWITTER.getValueInt()) {
                        twitterImage.setVisibility(View.VISIBLE);
                        showBound(twitterRelationStatus, getResString(R.string.hg_sdk_current_login));
                    } else {
                        showBound(twitterRelationStatus, getResString(R.string.hg_sdk_has_binded));
                    }
                } else {
                    twitterRelationText.setText(getResString(R.string.hg_str_twitter));
                    twitterRelationStatus.setOnClickListener(AlreadyRelatedDialog.this);
                    showNotBound(twitterRelationStatus);
                }

                if (data.getHmsBound() == 1) {
                    hmsRelationText.setText(data.getHmsName());
                    CommonUtils.setHideTourist();
                    if (accountInfo.userType == ThirdChannel.HMS_LOGIN.getValueInt()) {
                        hmsImage.setVisibility(View.VISIBLE);
                        showBound(hmsRelationStatus, getResString(R.string.hg_sdk_current_login));
                    } else {
                        showBound(hmsRelationStatus, getResString(R.string.hg_sdk_has_binded));
                    }
                } else {
                    hmsRelationText.setText(getResString(R.string.hg_str_hms));
                    hmsRelationStatus.setOnClickListener(AlreadyRelatedDialog.this);
                    showNotBound(hmsRelationStatus);
                }

                if (data.getOppoBound() == 1) {
                    oppoRelationText.setText(data.getOppoName());
                    CommonUtils.setHideTourist();
                    if (accountInfo.userType == ThirdChannel.OPPO_LOGIN.getValueInt()) {
                        oppoImage.setVisibility(View.VISIBLE);
                        showBound(oppoRelationStatus, getResString(R.string.hg_sdk_current_login));
                    } else {
                        showBound(oppoRelationStatus, getResString(R.string.hg_sdk_has_binded));
                    }
                } else {
                    oppoRelationText.setText(getResString(R.string.hg_str_oppo));
                    oppoRelationStatus.setOnClickListener(AlreadyRelatedDialog.this);
                    showNotBound(oppoRelationStatus);
                }

                if (data.getGamewithBound() == 1) {
                    gamewithRelationText.setText(data.getGamewithName());
                    CommonUtils.setHideTourist();
                    if (accountInfo.userType == ThirdChannel.GAMEWITH.getValueInt()) {
                        gamewithImage.setVisibility(View.VISIBLE);
                        showBound(gamewithRelationStatus, getResString(R.string.hg_sdk_current_login));
                    } else {
                        showBound(gamewithRelationStatus, getResString(R.string.hg_sdk_has_binded));
                    }
                } else {
                    gamewithRelationText.setText(getResString(R.string.hg_str_gamewith));
                    gamewithRelationStatus.setOnClickListener(AlreadyRelatedDialog.this);
                    showNotBound(gamewithRelationStatus);
                }

                // Email-login binding is separate from the mail row above. It has its own bound
                // flag and name, and when not bound a tap opens the verify-code dialog rather than
                // EmailBindDialog.
                if (data.getEmailLoginBound() == 1) {
                    emailRelationText.setText(data.getEmailLoginName());
                    CommonUtils.setHideTourist();
                    if (accountInfo.userType == ThirdChannel.EMAIL_LOGIN.getValueInt()) {
                        emailImage.setVisibility(View.VISIBLE);
                        showBound(emailRelationStatus, getResString(R.string.hg_sdk_current_login));
                    } else {
                        showBound(emailRelationStatus, getResString(R.string.hg_sdk_has_binded));
                    }
                } else {
                    emailRelationText.setText(getResString(R.string.hg_str_email));
                    emailRelationStatus.setOnClickListener(AlreadyRelatedDialog.this);
                    showNotBound(emailRelationStatus);
                }

                // A pwdStatus of 1 shows the suid with the modify-password action. Any other value
                // treats the account as a tourist and offers to set a password. In both cases a
                // tap on the row opens AccountBindDialog.
                if (Global.getInstance().getLoginResult().getPwdStatus() == 1) {
                    //SUID Already bound
                    suidText.setText(suid);
                    showBound(accountStatus, getResString(R.string.hg_str_suid_modify_psd));
                } else {
                    //SUID is tourist
                    suidText.setText(getResString(R.string.hg_str_relation_suid_login));
                    accountStatus.setText(getResString(R.string.hg_sdk_account_center_set_pwd));
                }
                // This runs after both branches, so it overrides the bound colour that showBound
                // set above; the SUID row always ends up in the not-bound colour whatever the
                // bind status.
                accountStatus.setTextColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_not_bind_text_color)));
                accountStatus.setOnClickListener(AlreadyRelatedDialog.this);
            }

            @Override
            public void onFailure(int code, String error) {
                hideLoading();
            }
        };

        // The loading indicator shown at the start stays up until onSuccess or onFailure hides it.
        HttpUtils.request(activity, ApiConstants.ApiPath.QUERY_BIND.getPath(), params, callback);
    }

    /**
     * Reads the saved account on every call instead of caching it, so each query compares against
     * whatever account is stored at that moment.
     */
    public final AccountInfo getCurrentUserInfo() {
        return SessionUtils.getCurrentAccount(activity);
    }

    @Override
    public void onShow() {
        super.onShow();
        // No query is made without a login result, so the rows stay as initViews left them.
        if (Global.getInstance().getLoginResult() != null) {
            queryBindInfo(Global.getInstance().getLoginResult().getAccessToken());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A channel tap may take the user to another screen to log in. On return with no callback
        // yet, the flag is cleared so only one fallback is armed, and the loading indicator hides
        // after one second unless a login callback removes the task first.
        if (waitingForLogin) {
            waitingForLogin = false;
            // dismiss the loading indicator if no login callback arrives
            handler.postDelayed(checkLoginTask, 1000L);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == closeIcon) {
            dismiss();
        } else if (v == switchAccountButton) {
            //切换账号，需要判断之前是否有登录历史账号选择框
            if (loginType == HgActivity.TYPE_ACCOUNT_CENTER) {
                // When the dialog was opened with the account-center type, it closes and
                // HgActivity is relaunched in switch-account mode instead of a dialog being
                // stacked on top.
                dismiss();
                HgActivity.launch(activity, HgActivity.TYPE_SWITCH_ACCOUNT);
            } else {
                // A null or empty history list falls back to IndexDialog; otherwise
                // LoginHistoryDialog opens so the user can pick a previous account. Either dialog
                // opens as an overlay.
                ArrayList<AccountInfo> historyList = CommonUtils.getHistoryUserList(activity);
                Class<?> cls;
                if (historyList != null && historyList.size() > 0) {
                    cls = LoginHistoryDialog.class;
                } else {
                    cls = IndexDialog.class;
                }
                DialogNavigator.ParamsBuilder<String, Object> builder = DialogNavigator.newParams();
                builder.put("key_overlay", true);
                DialogNavigator.showDialog(activity, cls, builder, true);
            }
        } else if (v == mailRelationStatus) {
            // The log text marks accountType 0 as a tourist. Mail binding is refused with a toast
            // before failReason is even checked.
            if (Global.getInstance().getLoginResult().accountType == 0) {
                Log.i("AlreadyRelatedDialog", "tourists can not bind mail.");
                CommonUtils.showToast(activity, BindMessage.TOURISTS_BIND_FAILED.getMessage(activity), Toast.LENGTH_SHORT);
            } else if (failReason.equals("1")) {
                Log.i("AlreadyRelatedDialog", "start to bind mail.");
                DialogNavigator.ParamsBuilder<String, Object> emailBindBuilder = DialogNavigator.newParams();
                emailBindBuilder.put("key_overlay", true);
                emailBindBuilder.put(Constants.IS_VISITOR_BIND_MAIL_ATTEMPT, false);
                DialogNavigator.showDialog(activity, EmailBindDialog.class, emailBindBuilder);
            } else {
                Log.i("AlreadyRelatedDialog", "reason:" + failReason);
                CommonUtils.showToast(activity, failReason, Toast.LENGTH_SHORT);
            }
        } else if (v == fbRelationStatus) {
            // Every third-party row runs the same three steps. It marks a login as pending so
            // onResume can arm the fallback, shows loading, then starts the channel login with
            // this dialog as listener. Only Facebook passes getHostActivity() instead of activity.
            waitingForLogin = true;
            showLoading();
            ThirdController.loginThird(getHostActivity(), ThirdChannel.FB, this);
        } else if (v == googleRelationStatus) {
            waitingForLogin = true;
            showLoading();
            ThirdController.loginThird(activity, ThirdChannel.GOOGLE, this);
        } else if (v == twitterRelationStatus) {
            waitingForLogin = true;
            showLoading();
            ThirdController.loginThird(activity, ThirdChannel.TWITTER, this);
        } else if (v == lineRelationStatus) {
            waitingForLogin = true;
            showLoading();
            ThirdController.loginThird(activity, ThirdChannel.LINE, this);
        } else if (v == hmsRelationStatus) {
            waitingForLogin = true;
            showLoading();
            ThirdController.loginThird(activity, ThirdChannel.HMS_LOGIN, this);
        } else if (v == oppoRelationStatus) {
            waitingForLogin = true;
            showLoading();
            ThirdController.loginThird(activity, ThirdChannel.OPPO_LOGIN, this);
        } else if (v == gamewithRelationStatus) {
            waitingForLogin = true;
            showLoading();
            ThirdController.loginThird(activity, ThirdChannel.GAMEWITH, this);
        } else if (v == emailRelationStatus) {
            // The email-login row sets the same pending flag but opens EmailSendVerifyCodeDialog
            // with func_type 2 instead of starting a third-party login. It passes this dialog to
            // that dialog as the bind_listener argument.
            waitingForLogin = true;
            showLoading();
            DialogNavigator.ParamsBuilder<String, Object> emailBindBuilder = DialogNavigator.newParams();
            emailBindBuilder.put("key_overlay", true);
            emailBindBuilder.put("bind_listener", this); //第三方绑定监听
            emailBindBuilder.put("func_type", 2);
            DialogNavigator.showDialog(activity, EmailSendVerifyCodeDialog.class, emailBindBuilder, false);
        } else if (v == accountStatus) {
            DialogNavigator.ParamsBuilder<String, Object> builder = createParams();
            builder.put("key_overlay", true);
            DialogNavigator.showDialog(activity, AccountBindDialog.class, builder);
        } else if (v == deleteAccountButton) {
            // An analytics event is logged before the web page opens. Request code 567890 routes
            // that page's result back to onActivityResult.
            DataAnalyzeUtils.buriedPoint(activity, "g_click_close_account", "0", "", "");
            Intent intent = new Intent(activity, CustomWebActivity.class);
            activity.startActivityForResult(intent, 567890);
        } else if (v == uidCopyIcon) {
            // Copies whatever uidText currently shows, so after a query the copied text includes
            // the "UID : " prefix.
            copyUid(uidText.getText().toString());
        }
    }

    /**
     * Writes the bind-failed text and colour into a row, after first restoring the previously
     * failed row to go-to-bind. Example: a Google failure that follows a Facebook failure leaves
     * fbRelationStatus at go-to-bind and googleRelationStatus showing the failure.
     */
    public final void showBindFailed(TextView textView) {
        textView.setText(BindMessage.BIND_FAILED.getMessage(activity));
        textView.setTextColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_bind_failed_text_color)));
        if (bindFailedText != null) {
            showNotBound(bindFailedText);
        }
        bindFailedText = textView;
    }

    /**
     * The text comes from the caller, such as current login, already bound or modify password,
     * whereas showNotBound always writes the go-to-bind string. Both methods resolve colour ids
     * through ResUtils.id before getColor.
     */
    public final void showBound(TextView textView, String text) {
        textView.setText(text);
        textView.setTextColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_has_bind_text_color)));
    }

    public final void showNotBound(TextView textView) {
        textView.setText(getResString(R.string.hg_sdk_go_to_bind));
        textView.setTextColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_not_bind_text_color)));
    }

    /**
     * Each third-party row is hidden unless both its Global show flag is on and the channel
     * reports isSupport(). The mail and SUID rows depend only on their Global flag. Hidden rows
     * still have their views looked up, and queryBindInfo still fills them.
     */
    @Override
    public void initViews() {
        closeIcon = (ImageView) findViewById(R.id.img_close);
        closeIcon.setOnClickListener(this);
        uidCopyIcon = (ImageView) findViewById(R.id.img_uid_copy);
        uidCopyIcon.setOnClickListener(this);
        uidText = (TextView) findViewById(R.id.txt_uid);
        switchAccountButton = (TextView) findViewById(R.id.txt_switch_account);
        switchAccountButton.setBackground(CommonUtils.createRoundDrawable(activity, "#666666", "#00000000", 30.0F));
        switchAccountButton.setOnClickListener(this);

        googleImage = (ImageView) findViewById(R.id.google_img_current);
        fbImage = (ImageView) findViewById(R.id.fb_img_current);
        twitterImage = (ImageView) findViewById(R.id.twitter_img_current);
        lineImage = (ImageView) findViewById(R.id.line_img_current);
        hmsImage = (ImageView) findViewById(R.id.hms_img_current);
        oppoImage = (ImageView) findViewById(R.id.oppo_img_current);
        gamewithImage = (ImageView) findViewById(R.id.gamewith_img_current);
        emailImage = (ImageView) findViewById(R.id.email_login_img_current);
        ImageView accountImage = (ImageView) findViewById(R.id.account_img_current);

        LinearLayout bindLayout = (LinearLayout) findViewById(R.id.layout_bind);
        bindLayout.setBackground(CommonUtils.createRoundDrawable(activity, "#00000000", "#F4F6F8", 15.0F));

        mailRelationText = (TextView) findViewById(R.id.txt_isRelation_mail);
        LinearLayout relateMailLayout = (LinearLayout) findViewById(R.id.layout_relate_mail);
        if (!Global.getInstance().isShowMailBindCenter()) {
            relateMailLayout.setVisibility(View.GONE);
        }
        mailRelationStatus = (TextView) findViewById(R.id.txt_relation_mail_status);

        fbRelationText = (TextView) findViewById(R.id.txt_isRelation_fb);
        LinearLayout relateFBLayout = (LinearLayout) findViewById(R.id.layout_relate_fb);
        if (!Global.getInstance().isShowFb() || !ThirdChannel.FB.isSupport()) {
            relateFBLayout.setVisibility(View.GONE);
        }
        fbRelationStatus = (TextView) findViewById(R.id.txt_relation_fb_status);

        googleRelationText = (TextView) findViewById(R.id.txt_isRelation_google);
        LinearLayout relateGoogleLayout = (LinearLayout) findViewById(R.id.layout_relate_google);
        if (!Global.getInstance().isShowGp() || !ThirdChannel.GOOGLE.isSupport()) {
            relateGoogleLayout.setVisibility(View.GONE);
        }
        googleRelationStatus = (TextView) findViewById(R.id.txt_relation_google_status);

        lineRelationText = (TextView) findViewById(R.id.txt_isRelation_line);
        LinearLayout relateLineLayout = (LinearLayout) findViewById(R.id.layout_relate_line);
        if (!Global.getInstance().isShowLine() || !ThirdChannel.LINE.isSupport()) {
            relateLineLayout.setVisibility(View.GONE);
        }
        lineRelationStatus = (TextView) findViewById(R.id.txt_relation_line_status);

        twitterRelationText = (TextView) findViewById(R.id.txt_isRelation_twitter);
        LinearLayout relateTwitterLayout = (LinearLayout) findViewById(R.id.layout_relate_twitter);
        if (!Global.getInstance().isShowTwitter() || !ThirdChannel.TWITTER.isSupport()) {
            relateTwitterLayout.setVisibility(View.GONE);
        }
        twitterRelationStatus = (TextView) findViewById(R.id.txt_relation_twitter_status);

        hmsRelationText = (TextView) findViewById(R.id.txt_isRelation_hms);
        LinearLayout relateHuaweiLayout = (LinearLayout) findViewById(R.id.layout_relate_hms);
        if (!Global.getInstance().isShowHmsLogin() || !ThirdChannel.HMS_LOGIN.isSupport()) {
            relateHuaweiLayout.setVisibility(View.GONE);
        }
        hmsRelationStatus = (TextView) findViewById(R.id.txt_relation_hms_status);

        oppoRelationText = (TextView) findViewById(R.id.txt_isRelation_oppo);
        LinearLayout relateOPPOLayout = (LinearLayout) findViewById(R.id.layout_relate_oppo);
        if (!Global.getInstance().isShowOPPOLogin() || !ThirdChannel.OPPO_LOGIN.isSupport()) {
            relateOPPOLayout.setVisibility(View.GONE);
        }
        oppoRelationStatus = (TextView) findViewById(R.id.txt_relation_oppo_status);

        gamewithRelationText = (TextView) findViewById(R.id.txt_isRelation_gamewith);
        LinearLayout relateGamewithLayout = (LinearLayout) findViewById(R.id.layout_relate_gamewith);
        if (!Global.getInstance().isShowGameWith() || !ThirdChannel.GAMEWITH.isSupport()) {
            relateGamewithLayout.setVisibility(View.GONE);
        }
        gamewithRelationStatus = (TextView) findViewById(R.id.txt_relation_gamewith_status);

        emailRelationText = (TextView) findViewById(R.id.txt_isRelation_email_login);
        LinearLayout relateEmailLoginLayout = (LinearLayout) findViewById(R.id.layout_relate_email_login);
        if (!Global.getInstance().isShowEmailLogin() || !ThirdChannel.EMAIL_LOGIN.isSupport()) {
            relateEmailLoginLayout.setVisibility(View.GONE);
        }
        emailRelationStatus = (TextView) findViewById(R.id.txt_relation_email_login_status);

        suidText = (TextView) findViewById(R.id.txt_isRelation_gamecenter);
        LinearLayout relateSUIDLayout = (LinearLayout) findViewById(R.id.layout_relate_suid);
        if (!Global.getInstance().isShowUname()) {
            relateSUIDLayout.setVisibility(View.GONE);
        }
        accountStatus = (TextView) findViewById(R.id.txt_relation_account_status);

        deleteAccountButton = (TextView) findViewById(R.id.txt_delete_account);
        // Paint.UNDERLINE_TEXT_FLAG underlines the delete link.
        deleteAccountButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        deleteAccountButton.setOnClickListener(this);
    }

    @Override
    public void setupLayoutParams() {
        super.setupLayoutParams();
        int width = getDialogWidth();
        // The height is the base dialog height scaled by 1.077 and truncated to int; for example,
        // 600 becomes 646.2 and then 646. The root layout is then centred with that size.
        int height = (int) (getDialogHeight() * 1.077);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.gravity = Gravity.CENTER;
        findViewById(R.id.layout_root).setLayoutParams(params);
    }

    /**
     * Cancels the fallback, then binds the third-party result to the current session's token. The
     * loading indicator stays up until the bind request answers.
     */
    @Override
    public void onLoginSucceed(ThirdChannel channel, LoginResult result) {

        waitingForLogin = false;
        handler.removeCallbacks(checkLoginTask);
        bindThirdAccount(channel, Global.getInstance().getLoginResult().getAccessToken(), result);
    }

    /**
     * Hides loading, marks the channel's row as failed and records -1 with no message.
     */
    @Override
    public void onLoginCancel(ThirdChannel channel) {
        waitingForLogin = false;
        handler.removeCallbacks(checkLoginTask);
        hideLoading();
        showToast(getResString(R.string.hg_str_login_cancle));
        resetChannelStatus(channel);
        Global.getInstance().saveBindResult(-1, null, channel.getValueInt());
    }

    /**
     * Handles a failure like a cancel, except that it shows the error text and records -2 together
     * with that text.
     */
    @Override
    public void onLoginFailed(ThirdChannel channel, String error) {

        waitingForLogin = false;
        handler.removeCallbacks(checkLoginTask);
        hideLoading();
        showToast(error);
        resetChannelStatus(channel);
        Global.getInstance().saveBindResult(-2, error, channel.getValueInt());
    }

    /**
     * Sends the session token together with the channel's token as cToken and its open id as cUid.
     * The channel's extra map is sent as a JSON string. An entry that JSONObject rejects is
     * printed and skipped, so the remaining entries are still sent, and an empty map sends "{}".
     */
    public final void bindThirdAccount(final ThirdChannel type, final String accessToken, final LoginResult result) {

        JSONObject extraJson = new JSONObject();
        Map<String, Object> extra = result.getExtra();
        for (Map.Entry<String, Object> entry : extra.entrySet()) {
            try {
                extraJson.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        HashMap<String, Object> params = new HashMap<>();
        // userType carries the channel's integer value, the same value that queryBindInfo compares
        // against the saved account's userType.
        params.put("userType", type.getValueInt());
        params.put("accessToken", accessToken);
        params.put("cToken", result.getAccessToken());
        params.put("cUid", result.getOpenId());
        params.put("extra", extraJson.toString());

        ResponseCallback<LoginResult2> callback = new ResponseCallback<LoginResult2>() {
            @Override
            public LoginResult2 getResponseResultObject() {
                return new LoginResult2();
            }

            @Override
            public void onSuccess(LoginResult2 data, boolean isFromCache) {

                CommonUtils.emailSpecial(type, data, result);

                // The third-party result is attached to the reply before updateLoginResult, so the
                // stored login result carries it along with the same extra JSON that was sent.
                data.setThirdLoginResult(result);
                Global.getInstance().updateLoginResult(data, extraJson.toString());

                hideLoading();

                //clear data
                ConfigUtil.clear(activity, Global.getInstance().getGameId());

                DialogNavigator.ParamsBuilder<String, Object> builder = createParams();
                builder.put("key_overlay", true);
                DialogNavigator.showDialog(activity, RelationTipDialog.class, builder, true);
                CommonUtils.setHideTourist();
                // The tourist cache is removed using the suid from the bind reply, not the suid
                // shown in the header.
                CommonUtils.removeTouristCacheAfterBind(activity, data.getSuid());

                // 绑定成功 记录
                Global.getInstance().saveBindResult(0, data.getMsg(), type.getValueInt());
            }

            @Override
            public void onFailure(int code, String error) {
                hideLoading();

                //bind failed
                resetChannelStatus(type);

                // The server's error text goes to RelationFailedDialog as error_msg, and the same
                // text is recorded with code -2.
                DialogNavigator.ParamsBuilder<String, Object> builder = createParams();
                builder.put("key_overlay", true);
                builder.put("error_msg", error);
                DialogNavigator.showDialog(activity, RelationFailedDialog.class, builder);
                // 绑定失败 记录
                Global.getInstance().saveBindResult(-2, error, type.getValueInt());
            }
        };

        // Sends the bind request to the THIRD_BIND path. Only the callbacks above hide the loading
        // indicator that the row tap showed.
        HttpUtils.request(activity, ApiConstants.ApiPath.THIRD_BIND.getPath(), params, callback);
    }

    /**
     * Maps a channel to its status view by comparing integer values, and a channel matching none
     * of the eight falls through to accountStatus. The chosen view is put into the bind-failed
     * state through showBindFailed; for example, LINE marks lineRelationStatus as failed.
     */
    public final void resetChannelStatus(ThirdChannel channel) {

        showBindFailed(channel.getValueInt() == ThirdChannel.FB.getValueInt() ? fbRelationStatus : channel.getValueInt() == ThirdChannel.GOOGLE.getValueInt() ?
                googleRelationStatus : channel.getValueInt() == ThirdChannel.LINE.getValueInt() ? lineRelationStatus : channel.getValueInt() == ThirdChannel.TWITTER.getValueInt()
                ? twitterRelationStatus : channel.getValueInt() == ThirdChannel.HMS_LOGIN.getValueInt() ? hmsRelationStatus :
                channel.getValueInt() == ThirdChannel.OPPO_LOGIN.getValueInt() ? oppoRelationStatus :
                        channel.getValueInt() == ThirdChannel.GAMEWITH.getValueInt() ? gamewithRelationStatus : channel.getValueInt() == ThirdChannel.EMAIL_LOGIN.getValueInt() ? emailRelationStatus : accountStatus);
    }
}
