/*
 * Drives email sign-up, password reset and code checks through the SDK's dialogs. Each test starts
 * the game, opens the email login from the login screen and uses mailCode to pass the image code
 * and type the mailed code. StandInServer's recorded requests then show what the dialogs sent.
 * register leaves the new account logged in, and the reset test logs out of it before reopening
 * the login.
 */
package com.belnetia.cy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralsatec.global.R;
import com.ralsatec.global.ui.dialog.LoginDialog;
import com.ralsatec.global.ui.dialog.email.EmailLoginDialog;
import com.ralsatec.global.ui.dialog.email.EmailResetPwdDialog;
import com.ralsatec.global.ui.dialog.email.EmailSendVerifyCodeDialog;
import com.ralsatec.standin.host.StandInServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class EmailTest extends AppTest {

    private static final String MAIL = "new.player@example.com";

    @Test
    public void aNewAddressRegistersAndIsLoggedIntoTheGame() throws Exception {
        register("secret1");
        // The uid from the first login request is the one the game page URL must end with.
        String uid = StandInServer.requests("login").get(0).getString("uid");
        waitFor("the game page", () -> gameUrl() != null && gameUrl().endsWith("uid=" + uid));
        assertEquals(MAIL, StandInServer.requests("email_login").get(0).getString("email"));
        // No value in the hg_config preferences equals the password, so it is not kept there as
        // plain text.
        assertFalse(main.getSharedPreferences("hg_config", 0).getAll().containsValue("secret1"));
    }

    @Test
    public void forgotPasswordSetsANewOneThatLogsIn() throws Exception {
        register("secret1");
        waitFor("the game page", () -> gameUrl() != null);
        String uid = StandInServer.requests("login").get(0).getString("uid");
        // Logs out and idles so openEmailLogin can bring the login screen up again.
        sdk().logout(main);
        idle(300);
        EmailLoginDialog login = openEmailLogin();
        tap(button(login, "忘記密碼？"));
        EmailSendVerifyCodeDialog send = (EmailSendVerifyCodeDialog) latestDialog();
        mailCode(send, MAIL);
        tap(button(send, "下一步"));
        waitFor("password step", () -> latestDialog() instanceof EmailResetPwdDialog);
        EmailResetPwdDialog reset = (EmailResetPwdDialog) latestDialog();
        // Padded with spaces; the assertion below expects the server to receive it trimmed.
        passwordTwice(reset, " newpass2 ");
        waitFor("back to the login", () -> !reset.isShowing() && !send.isShowing());
        assertEquals("newpass2", StandInServer.requests("email_reset_password").get(0).getString("password"));

        main.webView.loadUrl("about:blank");
        type(login, R.id.et_email_login_address, MAIL);
        type(login, R.id.et_email_login_psd, "secret1");
        tap(button(login, "登入"));
        // Two email_login requests mean the old password was sent; the dialog still showing after
        // settling means it was refused.
        waitFor("old password refused", () -> StandInServer.requests("email_login").size() == 2);
        settle();
        assertTrue(login.isShowing());
        type(login, R.id.et_email_login_psd, "newpass2");
        tap(button(login, "登入"));
        waitFor("logged in login", () -> StandInServer.requests("login").size() == 2);
        // The same uid as the first login shows the reset changed the existing account instead of
        // making a new one.
        assertEquals(uid, StandInServer.requests("login").get(1).getString("uid"));
    }

    @Test
    public void aWrongMailedCodeIsRefusedAndABadAddressCannotAskForOne() {
        startGame();
        tap(button(openEmailLogin(), "註冊新帳號"));
        EmailSendVerifyCodeDialog send = (EmailSendVerifyCodeDialog) latestDialog();
        // Both a malformed and an empty address keep the count-down view disabled, so no code can
        // be asked for.
        type(send, R.id.et_email, "not-an-address");
        assertFalse(send.countDownView.isEnabled());
        type(send, R.id.et_email, "");
        assertFalse(send.countDownView.isEnabled());

        mailCode(send, MAIL);
        String code = StandInServer.lastMailCode(MAIL);
        // Picks a six-digit code certain to differ from the mailed one: 111111 when the mailed
        // code is 000000, otherwise 000000.
        type(send, R.id.et_verify_code, code.equals("000000") ? "111111" : "000000");
        tap(button(send, "下一步"));
        waitFor("verify", () -> StandInServer.requests("email_verify_code").size() == 1);
        settle();
        // The send dialog stays open, a toast names the error, and no email_register request was
        // made, so the wrong code stopped registration.
        assertTrue(send.isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("驗證碼錯誤"));
        assertTrue(StandInServer.requests("email_register").isEmpty());
    }

    private void register(String password) {
        startGame();
        tap(button(openEmailLogin(), "註冊新帳號"));
        EmailSendVerifyCodeDialog send = (EmailSendVerifyCodeDialog) latestDialog();
        // The flow relies on the agreement box starting checked, since it is never tapped.
        assertTrue(send.agreeCheckBox.isChecked());
        mailCode(send, MAIL);
        tap(button(send, "下一步"));
        waitFor("password step", () -> latestDialog() instanceof EmailResetPwdDialog);
        passwordTwice((EmailResetPwdDialog) latestDialog(), password);
        waitFor("game login", () -> !StandInServer.requests("login").isEmpty());
    }

    private EmailLoginDialog openEmailLogin() {
        // The SDK is asked for login only if the latest dialog is not already a LoginDialog, so
        // the screen that startGame reached is reused.
        if (!(latestDialog() instanceof LoginDialog)) {
            sdk().login(main);
        }
        waitFor("login screen", () -> latestDialog() instanceof LoginDialog && latestDialog().isShowing());
        tap(button(latestDialog(), "信箱登入"));
        waitFor("email login", () -> latestDialog() instanceof EmailLoginDialog);
        return (EmailLoginDialog) latestDialog();
    }
}
