/*
 * Exercises the account centre for a logged-in tourist. Each test starts the game, logs in as a
 * tourist, wraps the game's switch-account listener to record results, and opens the centre
 * through HgActivity. The tests then bind providers and an email, set a password and log in with
 * it, switch accounts and delete the account. They check the centre's texts, the dialogs that
 * follow and what the game is told. StandInServer supplies the login types and can fail the next
 * bind, and the @After hook puts the login types back.
 */
package com.belnetia.cy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.ralsatec.bean.UserInfo;
import com.ralsatec.global.CustomWebActivity;
import com.ralsatec.global.HgActivity;
import com.ralsatec.global.bean.LoginWay;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.manager.LoginTypeManager;
import com.ralsatec.global.ui.dialog.AccountBindDialog;
import com.ralsatec.global.ui.dialog.AlreadyRelatedDialog;
import com.ralsatec.global.ui.dialog.LoginDialog;
import com.ralsatec.global.ui.dialog.RelationFailedDialog;
import com.ralsatec.global.ui.dialog.RelationTipDialog;
import com.ralsatec.global.ui.dialog.email.EmailResetPwdDialog;
import com.ralsatec.global.ui.dialog.email.EmailSendVerifyCodeDialog;
import com.ralsatec.listener.ISwitchAccountListener;
import com.ralsatec.standin.host.StandInServer;
import com.ralsatec.utils.SdkManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class AccountCentreTest extends AppTest {

    private HgActivity host;
    private String uid;
    /**
     * Holds uids from successful switches, plus "failed <error>" and "cancel" entries, in the
     * order the listener heard them.
     */
    private final List<String> switched = new ArrayList<>();

    /** Logs in as a tourist, records the game's switch-account calls, opens the centre. */
    private AlreadyRelatedDialog touristOpensCentre() {
        startGame();
        tap(button(latestDialog(), main.getString(R.string.hg_str_tourist)));
        waitFor("tourist login", () -> gameUrl() != null);
        // Read right after login so later checks can compare the centre's UID text and the switch
        // results against it.
        uid = SdkManager.getInstance().getUserInfo().getUid();
        final ISwitchAccountListener game = sdk().getSwitchAccountListener();
        sdk().setSwitchAccountListener(new ISwitchAccountListener() {
            // Successes still reach the game's own listener, so the game reacts as usual; failures
            // and cancels are only recorded.
            public void onSuccess(UserInfo user) { switched.add(user.getUid()); game.onSuccess(user); }
            public void onFailed(String error) { switched.add("failed " + error); }
            public void onCancel() { switched.add("cancel"); }
        });
        return openCentre();
    }

    private AlreadyRelatedDialog openCentre() {
        HgActivity.launch(main, 1);
        AlreadyRelatedDialog centre = (AlreadyRelatedDialog) next(main);
        // Waiting for the UID text makes sure the centre has loaded the account before a test
        // reads its bind labels.
        waitFor("bind state", () -> centre.uidText.getText().toString().equals("UID : " + uid));
        return centre;
    }

    /** Starts the activity asked for, as Android would; returns its dialog. */
    private android.app.Dialog next(Activity from) {
        // Robolectric only records started activities, so the next Intent from the given Activity
        // is built into a new HgActivity here. host tracks it so later steps can start from the
        // centre.
        host = Robolectric.buildActivity(HgActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        return latestDialog();
    }

    @Test
    public void bindingAProviderMarksItBoundAndHidesTheTouristWay() throws Exception {
        AlreadyRelatedDialog centre = touristOpensCentre();
        // The server leaves the tourist way to the device's record of a bind (as fetched on a fresh start).
        loginTypes(new JSONObject().put("showTouristButton", 0));
        assertEquals("前往綁定", centre.googleRelationStatus.getText().toString());
        assertEquals("設定密碼", centre.accountStatus.getText().toString());

        tap(centre.googleRelationStatus);
        waitFor("bound", () -> latestDialog() != null && latestDialog().getClass() == RelationTipDialog.class);
        tap(button(latestDialog(), "確定"));
        centre = openCentre();
        assertEquals("已綁定", centre.googleRelationStatus.getText().toString());
        // Bound, but still without a password.
        assertEquals("設定密碼", centre.accountStatus.getText().toString());

        tap(centre.switchAccountButton);
        LoginDialog login = (LoginDialog) next(host);
        // With a provider bound and the device deciding the tourist way, the switch-account screen
        // lists no tourist way.
        for (LoginWay way : login.loginWays) {
            assertFalse(way.getName().equals(login.touristLabel));
        }
    }

    @Test
    public void anEmailLoginBoundFromTheCentreShowsAsBound() {
        AlreadyRelatedDialog centre = touristOpensCentre();
        tap(centre.emailRelationStatus);
        EmailSendVerifyCodeDialog send = (EmailSendVerifyCodeDialog) latestDialog();
        mailCode(send, "bound@example.com");
        tap(button(send, "下一步"));
        waitFor("password step", () -> latestDialog() instanceof EmailResetPwdDialog);
        passwordTwice((EmailResetPwdDialog) latestDialog(), "secret1");
        waitFor("bound", () -> latestDialog() instanceof RelationTipDialog);
        // The email bind reaches the server as exactly one third_bind request.
        assertEquals(1, StandInServer.requests("third_bind").size());
        tap(button(latestDialog(), "確定"));
        centre = openCentre();
        assertEquals("bound@example.com", centre.emailRelationText.getText().toString());
        assertEquals("已綁定", centre.emailRelationStatus.getText().toString());
    }

    @Test
    public void aFailedBindShowsRelationFailedDialogAndTheCentreStays() {
        AlreadyRelatedDialog centre = touristOpensCentre();
        // The next third_bind answers with code 5 and this message, so tapping the fb row fails.
        StandInServer.failNext("third_bind", 5, "此帳號已綁定其他遊戲帳號");
        tap(centre.fbRelationStatus);
        waitFor("failed", () -> latestDialog() instanceof RelationFailedDialog);
        button(latestDialog(), "此帳號已綁定其他遊戲帳號");
        assertEquals("綁定失敗", centre.fbRelationStatus.getText().toString());
        tap(button(latestDialog(), "確定"));
        assertTrue(centre.isShowing());
    }

    @Test
    public void aPasswordSetInTheCentreLogsInWithTheSuid() {
        AlreadyRelatedDialog centre = touristOpensCentre();
        tap(centre.uidCopyIcon);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(uid, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        tap(centre.accountStatus);
        AccountBindDialog set = (AccountBindDialog) latestDialog();
        set.firstPwdInput.setText("abc12345");
        // Mismatched passwords keep confirm disabled; the test taps confirm only after the
        // passwords match.
        set.secondPwdInput.setText("abc1234");
        assertFalse(set.confirmButton.isEnabled());
        set.secondPwdInput.setText("abc12345");
        tap(set.confirmButton);
        waitFor("password set", () -> !set.isShowing());
        tap(centre.closeIcon);
        centre = openCentre();
        assertEquals("修改密碼", centre.accountStatus.getText().toString());

        tap(centre.switchAccountButton);
        tap(button(next(host), "UID 帳號"));
        AlertDialog input = (AlertDialog) latestDialog();
        List<EditText> fields = new ArrayList<>();
        // The UID dialog's EditTexts are collected in view order: the first takes the uid, the
        // second the password.
        edits(input.getWindow().getDecorView(), fields);
        fields.get(0).setText(uid);
        fields.get(1).setText("abc1234");
        tap(input.getButton(DialogInterface.BUTTON_POSITIVE));
        // A wrong password is refused with a toast and leaves the dialog open for the second try.
        waitFor("refused", () -> "密碼錯誤".equals(ShadowToast.getTextOfLatestToast()));
        fields.get(1).setText("abc12345");
        tap(input.getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor("switched", () -> !switched.isEmpty());
        // Logging in to the same uid is still reported as a switch, since SdkManager counts any
        // login over an unkicked user as one.
        assertEquals(uid, switched.get(0));
    }

    @Test
    public void switchingAccountReturnsToTheLoginScreenAndTellsTheGame() {
        AlreadyRelatedDialog centre = touristOpensCentre();
        String game = gameUrl();
        tap(centre.switchAccountButton);
        tap(button(next(host), "Google"));
        waitFor("switched", () -> !switched.isEmpty());
        // Google gives a new uid, which becomes the SDK's current user while the game's URL stays
        // the same.
        assertFalse(uid.equals(switched.get(0)));
        assertEquals(switched.get(0), SdkManager.getInstance().getUserInfo().getUid());
        assertEquals(game, gameUrl());
        idle(100);
        assertTrue(host.isFinishing());
    }

    @Test
    public void deletingTheAccountOnItsPageClosesTheCentre() throws Exception {
        AlreadyRelatedDialog centre = touristOpensCentre();
        HgActivity centreHost = host;
        tap(centre.deleteAccountButton);
        // The delete button opens a web page for a result, so the test starts that activity itself
        // and reads the page's WebView.
        Intent page = shadowOf(centreHost).getNextStartedActivityForResult().intent;
        CustomWebActivity web = Robolectric.buildActivity(CustomWebActivity.class, page).setup().get();
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        // The page's JavaScript bridge is registered under "HgWeb", and its deleteAccount is
        // called by reflection on whatever object the WebView holds.
        Object hgWeb = shadowOf(view).getJavascriptInterface("HgWeb");
        hgWeb.getClass().getMethod("deleteAccount").invoke(hgWeb); // the page's button
        waitFor("deleted", web::isFinishing);
        // Robolectric does not pass results between activities, so the page's result code is
        // handed to the centre host by hand.
        shadowOf(centreHost).receiveResult(page, shadowOf(web).getResultCode(), null);
        idle(50);
        assertFalse(centre.isShowing());
        assertTrue(centreHost.isFinishing());
    }

    @After
    public void defaultLoginTypes() {
        // Skipped when main is null, since loginTypes needs it to request the types.
        if (main != null) {
            loginTypes(null);
        }
    }

    private void loginTypes(JSONObject flags) {
        StandInServer.setLoginTypes(flags);
        LoginTypeManager.requestLoginTypes(main, null);
        // Null flags restore the default, which shows the tourist button, and any flags object is
        // expected to hide it. So the wait is for isShowTouristButton to equal flags == null.
        waitFor("login types", () -> Global.getInstance().isShowTouristButton() == (flags == null));
    }

    /**
     * Depth-first walk that appends EditTexts in child order, the order the UID dialog test relies
     * on.
     */
    private static void edits(View view, List<EditText> out) {
        if (view instanceof EditText) {
            out.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                edits(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
