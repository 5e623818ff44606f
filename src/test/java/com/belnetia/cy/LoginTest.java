/*
 * Drives the login dialog inside the game activity and checks what each way of leaving it
 * produces. Every test opens the screen through startGame and waits for a LoginDialog. Most tests
 * also wait for its list of ways to turn visible before tapping. Outcomes are read from the game
 * page's address, the requests StandInServer recorded, the latest toast and tagged log lines.
 * Failures are scripted with StandInServer.failNext before the screen opens, so the next matching
 * request gets that reply.
 */
package com.belnetia.cy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ralsatec.global.global.GlobalState;
import com.ralsatec.global.ui.dialog.HelpSupportDialog;
import com.ralsatec.global.ui.dialog.LoginDialog;
import com.ralsatec.standin.host.StandInServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class LoginTest extends AppTest {

    /** Login types are fetched once a process: forget them, as a new start of the app would. */
    @Before
    public void freshProcess() throws Exception {
        // FLAGS is a static field that is not public, so it is read by reflection with a null
        // receiver. The set is cleared in place, so GlobalState keeps the same instance.
        Field flags = GlobalState.class.getDeclaredField("FLAGS");
        flags.setAccessible(true);
        ((Set<?>) flags.get(null)).clear();
    }

    /**
     * Returns the dialog only after it has become the latest dialog, so the cast relies on that
     * wait. Its list of ways may still be loading.
     */
    private LoginDialog loginScreen() {
        startGame();
        waitFor("login screen", () -> latestDialog() instanceof LoginDialog);
        return (LoginDialog) latestDialog();
    }

    /**
     * Used before any way is tapped, because the list layout stays hidden while login types load
     * or fail.
     */
    private void waitForWays(LoginDialog login) {
        waitFor("login ways", () -> login.loginListLayout.getVisibility() == View.VISIBLE);
    }

    /**
     * Reads the uid from the newest recorded login request, the one the tap just caused. optString
     * gives an empty string if the field is absent, and an empty request list makes get throw.
     */
    private String serverUid() {
        List<JSONObject> logins = StandInServer.requests("login");
        return logins.get(logins.size() - 1).optString("uid");
    }

    @Test
    public void touristLoginOpensTheGameWithTheServersUid() {
        LoginDialog login = loginScreen();
        waitForWays(login);
        tap(button(login, "遊客登入"));
        waitFor("game url", () -> gameUrl() != null);
        // The page address doubles as the failure message. With a uid of 42, the page must end in
        // "?a=index&uid=42".
        assertTrue(gameUrl(), gameUrl().endsWith("?a=index&uid=" + serverUid()));
        assertFalse(login.isShowing());
        // Shows that the uid the SDK verified is the same one the game page received.
        assertTrue(logged("frameLib.SdkManager", "login verified uid:" + serverUid()));
    }

    @Test
    public void theGamePageKeepsItsBridgeToItsOwnHttpsPagesAndABadCertificateCancelsTheLoad() {
        LoginDialog login = loginScreen();
        waitForWays(login);
        tap(button(login, "遊客登入"));
        waitFor("game url", () -> gameUrl() != null);
        WebViewClient client = shadowOf(main.webView).getWebViewClient();
        String host = Uri.parse(gameUrl()).getHost();
        // false keeps an https page on the game's own host inside the WebView. Plain http on that
        // host, and any other host, are taken over with true. Together with mixed content never
        // being allowed, the page stays on https of its host.
        assertFalse(client.shouldOverrideUrlLoading(main.webView, "https://" + host + "/next"));
        assertTrue(client.shouldOverrideUrlLoading(main.webView, "http://" + host + "/next"));
        assertTrue(client.shouldOverrideUrlLoading(main.webView, "https://other.example/"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, main.webView.getSettings().getMixedContentMode());

        List<String> calls = new ArrayList<>();
        // The handler only records which of its methods runs. The error argument is null, so the
        // client must act without reading it.
        client.onReceivedSslError(main.webView, new SslErrorHandler() {
            public void proceed() {
                calls.add("proceed");
            }

            public void cancel() {
                calls.add("cancel");
            }
        }, null);
        AlertDialog warning = (AlertDialog) latestDialog();
        // With the positive button hidden, the warning offers no way to proceed past a bad
        // certificate.
        assertEquals(View.GONE, warning.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        tap(warning.getButton(AlertDialog.BUTTON_NEGATIVE));
        // A single cancel entry shows the load was dropped and proceed never ran.
        assertEquals("[cancel]", calls.toString());
    }

    @Test
    public void theUserAgreementLinkOpensThePageTheServerGaveAtInit() {
        LoginDialog login = loginScreen();
        waitForWays(login);
        TextView line = login.findViewById(R.id.txt_user_agreement);
        Spanned text = (Spanned) line.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(line);
        Intent page = shadowOf(login.getHostActivity()).getNextStartedActivity();
        // The address joins StandInServer.BASE with the page path and the productId and cid values
        // that init returned.
        assertEquals(StandInServer.BASE + "pages/user?productId=1001&cid=1", page.getDataString());
    }

    @Test
    public void aTouristReplyShowsTheTouristTipAndStillLogsIn() throws Exception {
        // The login reply carries idStat 2, which brings up the tourist tip, yet the login still
        // completes.
        StandInServer.failNext("login", new JSONObject().put("idStat", 2));
        LoginDialog login = loginScreen();
        waitForWays(login);
        tap(button(login, "遊客登入"));
        waitFor("game url", () -> gameUrl() != null);
        assertTrue(gameUrl().endsWith("uid=" + serverUid()));
        assertTrue(logged("frameLib.ttd", "tourist tip shown, is:2"));
        // button is called only to find the tip's label in the latest dialog. Its return value is
        // not used.
        button(latestDialog(), "遊客提示");
    }

    @Test
    public void aFailedTouristLoginStaysOnTheScreenAndTheClickGuardHoldsARetry() {
        StandInServer.failNext("tourist_login", 1, "遊客登入暫停");
        LoginDialog login = loginScreen();
        waitForWays(login);
        long first = System.currentTimeMillis();
        tap(button(login, "遊客登入"));
        waitFor("failure", () -> "遊客登入暫停".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(login.isShowing());
        // Taps go through again only 3.5 s after the last one that did.
        waitFor("a retry let through", () -> {
            // performClick is repeated on every poll, and taps inside the 3.5 s window are
            // dropped. The wait ends once one of them reaches the server as the second
            // tourist_login.
            button(login, "遊客登入").performClick();
            return StandInServer.requests("tourist_login").size() == 2;
        });
        // The first tap got through at or after this time, so the second request can only appear
        // 3500 ms or more later.
        assertTrue(System.currentTimeMillis() - first >= 3500);
        waitFor("game url", () -> gameUrl() != null);
        assertTrue(gameUrl().endsWith("uid=" + serverUid()));
        // Still two after the login, so no later polled click caused a further request.
        assertEquals(2, StandInServer.requests("tourist_login").size());
    }

    @Test
    public void loginTypesFailingOrServerDownShowTheRetryScreenAndRetryShowsTheEnabledWays() throws Exception {
        StandInServer.failNext("login_types", 500, "維護中");
        LoginDialog login = loginScreen();
        waitFor("retry screen", () -> login.continueButton.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, login.loginListLayout.getVisibility());
        assertEquals("重新載入", login.continueButton.getText().toString());
        // With the server stopped, the reload gets no reply at all. The finally block restarts it
        // even if an assertion fails, because the rest of this test and later tests need it.
        StandInServer.stop();
        try {
            tap(login.continueButton);
            waitFor("server down", () -> logged("hgsdk.analytics", "req_code=-1"));
            assertEquals(View.VISIBLE, login.continueButton.getVisibility());
            assertEquals(View.GONE, login.loginListLayout.getVisibility());
        } finally {
            StandInServer.start();
        }

        // Setting every optional way and the help switch to 0 leaves only the four built-in ways,
        // in the order asserted below.
        StandInServer.setLoginTypes(new JSONObject().put("showGp", 0).put("showFb", 0).put("showTwitter", 0)
                .put("showLine", 0).put("showGameWith", 0).put("showHmsLogin", 0).put("showOPPOLogin", 0)
                .put("showHelpDialog", 0));
        tap(login.continueButton);
        waitForWays(login);
        List<String> ways = new ArrayList<>();
        ViewGroup row = login.findViewById(com.ralsatec.global.R.id.ll_login_way);
        for (int i = 0; i < row.getChildCount(); i++) {
            ways.add(((TextView) row.getChildAt(i)).getText().toString());
        }
        assertEquals("[信箱登入, UID 帳號, 帳號密碼, 遊客登入]", ways.toString());
        assertEquals(View.GONE, login.helpButton.getVisibility());
    }

    @Test
    public void backAsksToLogInHelpOpensOverTheScreenAndCloseAfterASlowLoadCancels() {
        StandInServer.failNext("login_types", 500, "維護中");
        LoginDialog login = loginScreen();
        // Back is refused with a toast while nobody is logged in, and the dialog stays open.
        login.onBackPressed();
        assertEquals("請先登入", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isShowing());
        waitFor("close button", () -> login.backButton.getVisibility() == View.VISIBLE);
        waitFor("retry screen", () -> login.continueButton.getVisibility() == View.VISIBLE);

        tap(login.continueButton);
        waitForWays(login);
        tap(login.helpButton);
        assertTrue(latestDialog() instanceof HelpSupportDialog);
        tap(((HelpSupportDialog) latestDialog()).closeLayout);
        assertTrue(login.isShowing());

        // Closing the screen reports state -1 to the game, so no page address is ever set.
        tap(login.backButton);
        assertFalse(login.isShowing());
        waitFor("login cancel", () -> logged("frameLib.SdkManager", "login result state:-1"));
        assertEquals(null, gameUrl());
    }
}
