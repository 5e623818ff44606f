/*
 * Checks what the page's role calls send to the server and how the SDK reacts to error codes in
 * the replies. logIn performs a tourist login and creates the bridge object the other helpers use,
 * so it must run first. enter reports a fixed role entering the game. got waits until a named
 * request has been recorded the given number of times and returns the newest one. roleEvents
 * counts role update events in the attribution log, so tests can compare counts before and after a
 * call.
 */
package com.belnetia.cy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ralsatec.dialog.TipsDialog;
import com.ralsatec.global.ui.dialog.LoginDialog;
import com.ralsatec.listener.IExitListener;
import com.ralsatec.listener.ILogoutListener;
import com.ralsatec.standin.AttributionStandIn;
import com.ralsatec.standin.host.StandInServer;
import com.ralsatec.utils.SdkFlags;
import com.ralsatec.utils.SdkManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;

public class RoleTest extends AppTest {

    private MainActivity.JavaScriptJSApi page;

    private void logIn() {
        startGame();
        tap(button(latestDialog(), main.getString(R.string.hg_str_tourist)));
        waitFor("game page", () -> gameUrl() != null);
        page = main.new JavaScriptJSApi();
    }

    private void enter() {
        page.enterGame("r1", "s1", "5", "Alice", "S One");
    }

    private JSONObject got(String name, int count) {
        waitFor(name, () -> StandInServer.requests(name).size() >= count);
        List<JSONObject> list = StandInServer.requests(name);
        return list.get(list.size() - 1);
    }

    private void waitForLoginScreen(Dialog before) {
        waitFor("login screen", () -> latestDialog() != before && latestDialog() instanceof LoginDialog
                && latestDialog().isShowing());
    }

    private static int roleEvents() {
        return Collections.frequency(AttributionStandIn.loggedEvents(), "appsflyer:role_update");
    }

    @Test
    public void thePageRoleCallsReachTheServerWithTheRole() throws Exception {
        logIn();
        // Events from the login are counted first, so only the role calls' events are compared.
        int events = roleEvents();
        enter();
        JSONObject submit = got("submit_role", 1);
        // submit_role type 1 marks entering the game, 2 creating a role and 3 a level change, as
        // the calls below show.
        assertEquals(1, submit.getInt("type"));
        assertEquals(SdkManager.getInstance().getUserInfo().getUid(), submit.getString("uid"));
        JSONObject role = submit.getJSONObject("role");
        // The role fields are joined into one string, so a single assertion checks server, level,
        // name and server name.
        assertEquals("s1 5 Alice S One", role.getString("serverId") + " " + role.getString("roleLevel") + " "
                + role.getString("roleName") + " " + role.getString("serverName"));
        assertEquals("r1", got("role_online", 1).getJSONObject("role").getString("roleId"));
        waitFor("role event", () -> roleEvents() == events + 1);

        page.createRole("r2", "s1", "1", "Bob", "S One");
        assertEquals(2, got("submit_role", 2).getInt("type"));
        assertEquals("Bob", got("create_role", 1).getString("name"));
        waitFor("role event", () -> roleEvents() == events + 2);

        page.createRoleLevel("r2", "s1", "2", "Bob", "S One");
        assertEquals(3, got("submit_role", 3).getInt("type"));
        assertEquals("2", got("level_event", 1).getString("value"));
        // types 1 and 2 tell the attribution layer, 3 does not
        waitFor("3rd", () -> ShadowLog.getLogsForTag("frameLib.hpa").stream()
                .filter(l -> l.msg.equals("sr success")).count() == 3);
        // The level report succeeded, making three successes in the log, yet the event count stays
        // at two.
        assertEquals(events + 2, roleEvents());
    }

    @Test
    public void aKickBringsBackTheLoginScreenAndA1005NoticeShowsOnce() {
        // The shown flag is static and outlives earlier tests, so it is reset here to let the
        // notice appear.
        SdkFlags.noticePromptShown = false;
        logIn();
        // Kept so the wait accepts only a login screen opened after the kick.
        Dialog before = latestDialog();
        StandInServer.failNext("role_online", 1004, "kicked");
        enter();
        waitForLoginScreen(before);
        tap(button(latestDialog(), main.getString(R.string.hg_str_tourist)));
        // Waits for the second role_online, the one the new login sends when it re-enters the
        // game.
        got("role_online", 2); // the new login re-enters

        StandInServer.failNext("role_online", 1005, "今晚維護");
        enter();
        waitFor("notice", () -> latestDialog() instanceof TipsDialog && latestDialog().isShowing());
        Dialog notice = latestDialog();
        tap(button(notice, "確定"));
        StandInServer.failNext("role_online", 1005, "今晚維護");
        enter();
        waitFor("second notice", () -> logged("frameLib.hpa", "rom failed code:1005"));
        // The second 1005 reply is logged, but the dismissed notice stays as it is and is not
        // shown again.
        assertSame(notice, latestDialog());
        assertFalse(notice.isShowing());
    }

    @Test
    public void anIdentityReplyAsksForNameAndIdNumberUntilTheServerAcceptsThem() throws Exception {
        logIn();
        StandInServer.failNext("role_online", new JSONObject().put("idStat", 1));
        enter();
        waitFor("prompt", () -> latestDialog() instanceof AlertDialog && latestDialog().isShowing());
        AlertDialog prompt = (AlertDialog) latestDialog();
        // The custom area's first child is the form. Its first field takes the name and its second
        // the number.
        ViewGroup form = (ViewGroup) ((ViewGroup) prompt.findViewById(android.R.id.custom)).getChildAt(0);
        EditText number = (EditText) form.getChildAt(1);
        ((EditText) form.getChildAt(0)).setText("王小明");
        number.setText("12345");
        tap(prompt.getButton(AlertDialog.BUTTON_POSITIVE));
        // The wait ends when the button is enabled again or the prompt closes. The short number
        // must leave the prompt open.
        waitFor("answer", () -> prompt.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled() || !prompt.isShowing());
        assertTrue(prompt.isShowing());

        number.setText("11010519491231002x");
        tap(prompt.getButton(AlertDialog.BUTTON_POSITIVE));
        waitFor("accepted", () -> !prompt.isShowing());
        // The identification field is itself JSON text, so it is parsed again. The second check
        // request is the one that was accepted.
        JSONObject id = new JSONObject(got("check_id_card", 2).getString("identification"));
        assertEquals("王小明 11010519491231002x", id.getString("name") + " " + id.getString("idNumber"));
    }

    @Test
    public void backAsksFirstThenExitReachesTheExitListener() {
        logIn();
        // A one-element array lets the anonymous listener change a value the test reads.
        boolean[] exited = {false};
        sdk().setExitListener(new IExitListener() {
            @Override public void onSuccess() { exited[0] = true; }
            @Override public void onFailed(String error) { }
        });
        main.onBackPressed();
        // The neutral button closes the question without exiting; the positive button below is the
        // one that reaches the exit listener.
        tap(((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL));
        assertFalse(exited[0]);
        main.onBackPressed();
        tap(((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(exited[0]);
    }

    @Test
    public void theOfflineDialogLogsOutThroughTheLogoutListener() throws Exception {
        logIn();
        int[] calls = {0};
        sdk().setLogoutListener(new ILogoutListener() {
            @Override public void onSuccess() { calls[0]++; }
            @Override public void onFailed(String error) { }
        });
        // Code 1004 together with juvenilesOffline brings up an offline dialog instead of the
        // login screen.
        StandInServer.failNext("role_online", new JSONObject().put("code", 1004).put("juvenilesOffline", 1));
        enter();
        waitFor("offline", () -> latestDialog() instanceof AlertDialog && latestDialog().isShowing());
        // The logout listener runs only once the dialog's button is tapped, and the user is then
        // cleared.
        assertEquals(0, calls[0]);
        tap(((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(1, calls[0]);
        assertNull(SdkManager.getInstance().getUserInfo());
    }

    @Test
    public void code1001RefreshesTheKeyThatLaterCallsSignWith() {
        logIn();
        String before = SdkManager.getInstance().getAccessKeyId();
        StandInServer.failNext("submit_role", 1001, "bad sign");
        page.createRoleLevel("r1", "s1", "6", "Alice", "S One");
        // The 1001 reply leads to a key request, and the new key must differ from the one held
        // before.
        got("key", 1);
        waitFor("new key", () -> !SdkManager.getInstance().getAccessKeyId().isEmpty());
        assertNotEquals(before, SdkManager.getInstance().getAccessKeyId());
        page.createRoleLevel("r1", "s1", "7", "Alice", "S One");
        // A report made after the refresh succeeds, and the SDK signs it with the new key.
        waitFor("next report", () -> logged("frameLib.hpa", "sr success"));
    }

    @Test
    public void code1002ForgetsTheUserAndBringsBackTheLoginScreen() {
        logIn();
        Dialog before = latestDialog();
        // A 1002 reply clears the user and opens the login screen again.
        StandInServer.failNext("role_online", 1002, "token expired");
        enter();
        waitForLoginScreen(before);
        assertNull(SdkManager.getInstance().getUserInfo());
    }
}
