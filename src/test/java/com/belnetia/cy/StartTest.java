/*
 * Follows the app's start from the splash screen to the game activity, where a protocol dialog
 * must be answered before init runs. Agreeing starts init and then shows the login screen;
 * refusing finishes the activity.
 */
package com.belnetia.cy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ralsatec.dialog.TipsDialog;
import com.ralsatec.global.ui.dialog.LoginDialog;
import com.ralsatec.standin.host.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

    @Test
    public void splashOpensTheGameWhichAsksForTheProtocolThenInits() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("splash end", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The null check turns a missing intent into an assertion failure rather than an
        // exception.
        assertEquals(MainActivity.class.getName(), next == null ? null : next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        waitFor("splash report", () -> !StandInServer.requests("splash_end").isEmpty());

        // The game activity is built from the intent the splash started.
        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(latestDialog() instanceof TipsDialog);
        // Init has not run while the protocol is still unanswered.
        assertFalse(logged("sy_game", "init onSuccess"));
        tap(button(latestDialog(), "同意"));
        waitFor("init and the login screen", () -> latestDialog() instanceof LoginDialog);
        assertTrue(logged("sy_game", "init onSuccess"));
    }

    @Test
    public void refusingTheProtocolClosesTheGame() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(button(latestDialog(), "拒絕"));
        assertTrue(main.isFinishing());
    }
}
