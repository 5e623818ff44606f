/*
 * Runs MainActivity under Robolectric in a landscape configuration against StandInServer, acting
 * on the SDK's dialogs as a player would. The server is started once per class before the
 * application exists, and it is reset before each test. After each test the paid state is cleared,
 * pending replies are drained and any opened game logs out. Tests call startGame to reach the
 * login screen, then move through dialogs with button, type and tap, using waitFor and settle to
 * let the main looper and background replies catch up. Every helper that looks for a dialog reads
 * ShadowDialog's latest one, so it acts on whatever opened last.
 */
package com.belnetia.cy;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralsatec.RalsaTec;
import com.ralsatec.global.R;
import com.ralsatec.global.ui.dialog.email.EmailResetPwdDialog;
import com.ralsatec.global.ui.dialog.email.EmailSendVerifyCodeDialog;
import com.ralsatec.global.ui.dialog.email.ImgVerityCodeDialog;
import com.ralsatec.standin.BillingStandIn;
import com.ralsatec.standin.host.StandInServer;
import com.ralsatec.utils.SdkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Drives the app as its user would: the server stand-in, MainActivity, the looper and the shown dialogs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public abstract class AppTest {

    /**
     * Set by startGame or by a test that builds the activity itself; leave logs out only when it
     * is non-null.
     */
    protected MainActivity main;

    // Runs before Robolectric creates the application, so its automatic init reaches the server.
    @BeforeClass
    public static void server() {
        StandInServer.start();
    }

    @Before
    public void resetServer() {
        // Runs before each test so state kept in StandInServer by one test does not carry into the
        // next.
        StandInServer.reset();
    }

    @After
    public void leave() {
        // The order matters: the paid state is cleared and in-flight replies are drained before
        // logout, then the looper runs 300 ms so the logout's own work ends before the next test.
        BillingStandIn.setPaidForTest(false);
        settle();
        if (main != null) {
            SdkManager.getInstance().logout(main);
        }
        idle(300);
    }

    /** Opens the game screen, agrees the protocol and waits until init has brought up the login screen. */
    protected MainActivity startGame() {
        // setup() runs create, start and resume, so the activity is on screen before the protocol
        // dialog is looked for.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // as a player, who agrees only after the automatic init has ended
        settle();
        // The latest dialog is expected to be the protocol dialog; button fails the test if it has
        // no visible 同意 text.
        tap(button(latestDialog(), "同意"));
        waitFor("init success", () -> logged("sy_game", "init onSuccess"));
        return main;
    }

    /** Runs the looper until no request has reached the server for a quarter second, so replies on their way have landed. */
    protected void settle() {
        // The loop ends when a full pass of ten 50 ms idles adds no request, or after 5 s of wall
        // time. seen starts at -1 so the first pass always runs: with counts 3, then 5, then 5 at
        // the checks, two passes run.
        long end = System.currentTimeMillis() + 5000;
        for (int seen = -1; seen != StandInServer.requestCount() && System.currentTimeMillis() < end; ) {
            seen = StandInServer.requestCount();
            for (int i = 0; i < 10; i++) {
                idle(50);
            }
        }
    }

    /**
     * Fails with "timed out waiting for" plus what after 15 s of wall time. The condition is
     * checked first, so one that is already true passes without idling.
     */
    protected void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle(50);
        }
    }

    protected void idle(long ms) {
        // Advances the paused main looper by ms of virtual time, then sleeps 20 ms of real time so
        // threads off the looper get time to post their results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * True if any message logged under tag contains text as a substring, so a message logged at
     * any earlier point in the test matches.
     */
    protected static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This may be a dialog already dismissed, so callers check isShowing where that matters.
     */
    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The visible TextView (button or row) of the dialog whose text is that label. */
    protected static TextView button(Dialog dialog, String label) {
        // The search starts at the decor view, so titles and rows match as well as buttons; the
        // first match in depth-first order wins.
        TextView found = find(dialog.getWindow().getDecorView(), label);
        assertTrue("no \"" + label + "\" in " + dialog.getClass().getSimpleName(), found != null);
        return found;
    }

    private static TextView find(View view, String label) {
        // A hidden view prunes its whole subtree, so labels inside invisible or gone containers
        // are never found.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The text is trimmed before comparing, so a label padded with spaces still matches.
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(label)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected void tap(View view) {
        // performClick runs the click listener directly without touch dispatch; the 50 ms idle
        // lets work posted by the click run.
        view.performClick();
        idle(50);
    }

    protected String gameUrl() {
        // Null until the WebView has loaded a URL.
        return shadowOf(main.webView).getLastLoadedUrl();
    }

    protected static RalsaTec sdk() {
        return RalsaTec.getInstance();
    }

    /** Image code, then the mailed code typed into the dialog. */
    protected void mailCode(EmailSendVerifyCodeDialog send, String email) {
        // The address is typed first, and the count-down view must then be enabled. Tapping it
        // opens the image-code dialog, whose shown code is copied into its own input and
        // confirmed. The method waits for both the mailed code and the started count-down before
        // typing the code, so nothing is typed before the reply lands.
        type(send, R.id.et_email, email);
        assertTrue(send.countDownView.isEnabled());
        tap(send.countDownView);
        waitFor("image code", () -> latestDialog() instanceof ImgVerityCodeDialog);
        ImgVerityCodeDialog image = (ImgVerityCodeDialog) latestDialog();
        type(image, R.id.et_image_code, image.imageCodeText.getText().toString());
        tap(button(image, "確定"));
        waitFor("mail", () -> StandInServer.lastMailCode(email) != null);
        waitFor("count down", () -> !send.countDownView.isEnabled());
        type(send, R.id.et_verify_code, StandInServer.lastMailCode(email));
    }

    /**
     * Both fields get the same text unchanged; any trimming is left to the dialog.
     */
    protected void passwordTwice(EmailResetPwdDialog dialog, String password) {
        type(dialog, R.id.et_pwd1, password);
        type(dialog, R.id.et_pwd2, password);
        tap(button(dialog, "完成"));
    }

    /**
     * The cast fails if the id is not an EditText, and findViewById gives null for an id the
     * dialog lacks.
     */
    protected static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }
}
