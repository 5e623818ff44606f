/*
 * Logs in through individual login ways and checks which uid reaches the game page and what
 * survives a restart. restart ends MainActivity through its lifecycle, logs the SDK singleton out
 * and builds a fresh activity, so only data saved on the device carries over. way waits until the
 * dialog has its ways before looking up a label. loggedInUid waits for a page address with a uid
 * and returns the text after it. submit fills the input dialog's text fields in view order and
 * then taps its login button.
 */
package com.belnetia.cy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.Instrumentation;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ralsatec.global.ui.dialog.LoginDialog;
import com.ralsatec.global.ui.dialog.LoginHistoryDialog;
import com.ralsatec.global.ui.dialog.navigator.DialogNavigator;
import com.ralsatec.global.utils.SessionUtils;
import com.ralsatec.standin.host.StandInServer;
import com.ralsatec.utils.SdkManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class LoginWaysTest extends AppTest {

    @Test
    public void googleRegistersANewAccountThenLogsTheSameOneInAgain() {
        startGame();
        String uid = loginWith("Google");
        sdk().logout(main);
        // Without this, the previous game address could already satisfy loggedInUid's wait and
        // return the old uid.
        main.webView.loadUrl("about:blank"); // the game leaves its page
        sdk().login(main);
        assertEquals(uid, loginWith("Google"));
        // One third_login request per sign-in, and both sign-ins gave the same uid.
        assertEquals(2, StandInServer.requests("third_login").size());
        // Only the first sign-in found the account unregistered (Global state 2).
        assertEquals(1, ShadowLog.getLogsForTag("hgsdk.Global").stream()
                .filter(item -> item.msg.contains("state:2")).count());
    }

    @Test
    public void accountAndPasswordLogsIn() {
        String suid = StandInServer.addUser("secret1");
        startGame();
        tap(way("帳號密碼"));
        submit(suid, "secret1");
        assertEquals(suid, loggedInUid());
        // the password is kept nowhere on the device
        assertFalse(main.getSharedPreferences("hg_config", 0).getAll().containsValue("secret1"));
        assertTrue(TextUtils.isEmpty(SessionUtils.getCachedAccount(main).switchAccount));
    }

    @Test
    public void suidShowsTheServersMessageForAWrongPasswordAndLogsInAgainWithOneTapAfterARestart() {
        String suid = StandInServer.addUser("secret2");
        startGame();
        tap(way("UID 帳號"));
        Dialog input = submit(suid, "nope");
        waitFor("the server's message", () -> "密碼錯誤".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong password leaves the input dialog open for a second try.
        assertTrue(input.isShowing());
        submit(suid, "secret2");
        assertEquals(suid, loggedInUid());

        // A UID account has no silent login: the login screen comes at once, and the history logs it in.
        restart();
        waitFor("the login screen", () -> latestDialog() instanceof LoginDialog && latestDialog().isShowing());
        // The absence of this line shows the login screen was not held back waiting for a silent
        // login.
        assertFalse(logged("frameLib.SdkManager", "pre login wait timeout"));
        DialogNavigator.showDialog(main, LoginHistoryDialog.class, DialogNavigator.newParams(), true);
        // The entry's label is a text view two levels inside its row, so its grandparent is what
        // gets tapped.
        tap((View) button(latestDialog(), "UID：" + suid).getParent().getParent());
        assertEquals(suid, loggedInUid());
    }

    @Test
    public void aRestartedAppLogsTheLastUserInWithoutTheLoginScreenUntilTheServerRefusesIt() {
        startGame();
        String uid = loginWith("Facebook");
        restart();
        assertEquals(uid, loggedInUid());
        // No dialog at all means the saved login went through without the login screen.
        assertFalse(DialogNavigator.hasDialog(main));

        StandInServer.failNext("third_login", 1002, "登入已失效");
        restart();
        waitFor("the login screen", () -> latestDialog() instanceof LoginDialog && latestDialog().isShowing());
    }

    /** The game is closed and started again; what the device saved stays. */
    private void restart() {
        Instrumentation phone = ShadowInstrumentation.getInstrumentation();
        main.finish();
        phone.callActivityOnPause(main);
        phone.callActivityOnStop(main);
        phone.callActivityOnDestroy(main);
        // The SDK instance outlives the activity, so its user is cleared here as a process end
        // would clear it. Saved preferences are left alone.
        SdkManager.getInstance().logout(main);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String loginWith(String label) {
        tap(way(label));
        return loggedInUid();
    }

    private View way(String label) {
        waitFor("the login ways", () -> latestDialog() instanceof LoginDialog
                && ((LoginDialog) latestDialog()).loginWays != null);
        return button(latestDialog(), label);
    }

    private String loggedInUid() {
        waitFor("login success", () -> gameUrl() != null && gameUrl().contains("uid="));
        // Everything after the first "uid=" counts as the uid. For ".../?a=index&uid=73", the
        // index of "uid=" plus its 4 characters points at "73".
        return gameUrl().substring(gameUrl().indexOf("uid=") + 4);
    }

    /** Types name and password into the input dialog and taps its login button. */
    private Dialog submit(String name, String password) {
        Dialog input = latestDialog();
        fill(input.getWindow().getDecorView(), name, password);
        tap(button(input, "登入"));
        return input;
    }

    /**
     * Walks the view tree depth first, gives each EditText the first remaining value, and returns
     * how many values were used. For (name, password), the first field takes the name, n becomes
     * 1, and the next field gets a slice holding only the password. The n < values.length guard
     * stops the walk once every value is used, so later fields stay as they are.
     */
    private static int fill(View view, String... values) {
        if (view instanceof EditText) {
            ((EditText) view).setText(values[0]);
            return 1;
        }
        int n = 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount() && n < values.length; i++) {
            n += fill(((ViewGroup) view).getChildAt(i), java.util.Arrays.copyOfRange(values, n, values.length));
        }
        return n;
    }
}
