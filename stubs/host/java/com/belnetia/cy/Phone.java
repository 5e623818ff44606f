/*
 * Stand-in for the phone: starts the server stand-in (before Robolectric creates the application, so
 * the app's automatic init reaches it), launches the manifest's launcher activity the way Android does,
 * follows every activity the app starts (pausing / stopping the one below, resuming it when the top one
 * finishes), runs the main looper in short steps while background HTTP threads answer, until nothing
 * changes for about 2 s (or 20 s passed), echoes the log, then draws the front activities' windows with
 * their showing dialogs on top into target/phone.png and exits. It taps nothing.
 * Run: mvn -q test -Dtest=Phone -Dsurefire.failIfNoSpecifiedTests=false
 * (The class name lacks "Test", so the default test run skips it.)
 */
package com.belnetia.cy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.ralsatec.standin.host.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
@LooperMode(LooperMode.Mode.PAUSED)
public class Phone {

    private static final long STEP_MS = 50, SLEEP_MS = 20, QUIET_MS = 2000, LIMIT_MS = 20000;
    private static final String SHOT = "target/phone.png";
    private static final int RESUMED = 0, PAUSED = 1, STOPPED = 2;

    /** The task's activities, bottom first, and the lifecycle state each one is in. */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<Activity, Integer> states = new HashMap<>();
    private int toasts;

    // Robolectric runs @BeforeClass inside the sandbox before it creates the application, so the
    // server is up when SdkApplication's automatic init sends its first request.
    @BeforeClass
    public static void powerOn() {
        ShadowLog.stream = System.out;
        StandInServer.start();
    }

    @AfterClass
    public static void powerOff() {
        StandInServer.stop();
    }

    @Test
    public void run() throws Throwable {
        StandInServer.start();
        ShadowLog.stream = System.out;
        Throwable crash = null;
        try {
            launch(launcherIntent());
            long start = System.currentTimeMillis(), quietSince = start;
            String last = state();
            while (System.currentTimeMillis() - start < LIMIT_MS && System.currentTimeMillis() - quietSince < QUIET_MS) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
                follow();
                Thread.sleep(SLEEP_MS);
                String now = state();
                if (!now.equals(last)) {
                    System.out.println("PHONE: " + now);
                    last = now;
                    quietSince = System.currentTimeMillis();
                }
            }
            boolean settled = System.currentTimeMillis() - quietSince >= QUIET_MS;
            System.out.println("PHONE: " + (settled ? "settled" : "still changing, stopped") + " after "
                    + (System.currentTimeMillis() - start) + " ms: " + last);
        } catch (Throwable t) {
            crash = t;
            System.out.println("PHONE: the app crashed: " + t);
        }
        try {
            screenshot();
        } finally {
            StandInServer.stop();
        }
        if (crash != null) {
            throw crash;
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** What the launcher sends: the manifest's MAIN / LAUNCHER activity in a new task. */
    private static Intent launcherIntent() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(app(), SplashActivity.class.getName());
        }
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    }

    /** Opens an activity of this app on top: the one below pauses, and stops unless the new one is see-through. */
    private void launch(Intent intent) throws ClassNotFoundException {
        ComponentName component = intent.getComponent();
        if (component == null) {
            component = intent.resolveActivity(app().getPackageManager());
        }
        if (component == null || !component.getPackageName().equals(app().getPackageName())) {
            System.out.println("PHONE: no activity of this app for " + intent + " (not opened)");
            return;
        }
        Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> below = top();
        if (below != null && states.get(below.get()) == RESUMED) {
            below.pause();
            states.put(below.get(), PAUSED);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        stack.add(controller);
        states.put(controller.get(), RESUMED);
        System.out.println("PHONE: started " + type.getName());
        if (below != null && states.get(below.get()) == PAUSED && !seeThrough(controller.get())) {
            below.stop();
            states.put(below.get(), STOPPED);
        }
    }

    /** Opens what the app started and closes what it finished, resuming whatever comes to the top. */
    private void follow() throws ClassNotFoundException {
        for (Intent next; (next = shadowOf(app()).getNextStartedActivity()) != null; ) {
            launch(next);
        }
        boolean topGone = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing()) {
                topGone |= i == stack.size() - 1;
                stack.remove(i);
                int state = states.remove(c.get());
                if (state == RESUMED) c.pause();
                if (state != STOPPED) c.stop();
                c.destroy();
                System.out.println("PHONE: finished " + c.get().getClass().getName());
            }
        }
        ActivityController<? extends Activity> top = top();
        if (topGone && top != null && states.get(top.get()) != RESUMED) {
            if (states.get(top.get()) == STOPPED) top.restart();
            top.resume();
            states.put(top.get(), RESUMED);
        }
    }

    private ActivityController<? extends Activity> top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    private static boolean seeThrough(Activity activity) {
        TypedArray a = activity.getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.windowIsTranslucent, android.R.attr.windowIsFloating});
        try {
            return a.getBoolean(0, false) || a.getBoolean(1, false);
        } finally {
            a.recycle();
        }
    }

    private static List<Dialog> showingDialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && !showing.contains(d)) showing.add(d);
        }
        return showing;
    }

    /** The activities, their showing dialogs and the server traffic; the phone settles when this stays the same. */
    private String state() {
        StringBuilder sb = new StringBuilder("activities [");
        for (ActivityController<? extends Activity> c : stack) {
            sb.append(' ').append(c.get().getClass().getSimpleName());
        }
        sb.append(" ] dialogs [");
        for (Dialog d : showingDialogs()) {
            sb.append(' ').append(d.getClass().getSimpleName()).append('@').append(Integer.toHexString(System.identityHashCode(d)));
        }
        sb.append(" ] requests ").append(StandInServer.requestCount());
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("PHONE: toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
        }
        return sb.append(" toasts ").append(toasts).toString();
    }

    private static Activity owner(Dialog dialog) {
        if (dialog.getOwnerActivity() != null) return dialog.getOwnerActivity();
        Context c = dialog.getContext();
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        return c instanceof Activity ? (Activity) c : null;
    }

    /** Draws from the topmost opaque activity up, each activity's window followed by its dialogs. */
    private void screenshot() throws Exception {
        DisplayMetrics dm = app().getResources().getDisplayMetrics();
        int w = dm.widthPixels, h = dm.heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        int from = 0;
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (!seeThrough(stack.get(i).get())) {
                from = i;
                break;
            }
        }
        List<Dialog> dialogs = showingDialogs();
        List<Window> windows = new ArrayList<>();
        for (int i = from; i < stack.size(); i++) {
            Activity activity = stack.get(i).get();
            windows.add(activity.getWindow());
            for (Dialog d : dialogs) {
                if (owner(d) == activity) windows.add(d.getWindow());
            }
        }
        for (Dialog d : dialogs) {   // dialogs on an application context belong to no activity
            if (owner(d) == null) windows.add(d.getWindow());
        }
        int dimmer = -1;   // like the window manager, dim only behind the topmost window that asks for it
        for (int i = 0; i < windows.size(); i++) {
            if ((windows.get(i).getAttributes().flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) dimmer = i;
        }
        for (int i = 0; i < windows.size(); i++) {
            if (i == dimmer) {
                canvas.drawColor(Color.argb(Math.round(windows.get(i).getAttributes().dimAmount * 255), 0, 0, 0));
            }
            drawWindow(canvas, windows.get(i), w, h);
        }
        File file = new File(SHOT);
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PHONE: screenshot " + SHOT + " (" + w + "x" + h + ", " + file.getAbsolutePath() + ")");
    }

    /** Lays the window's decor out as the window manager would (size, gravity, offset) and draws it. */
    private static void drawWindow(Canvas canvas, Window window, int w, int h) {
        View decor = window.getDecorView();
        WindowManager.LayoutParams lp = window.getAttributes();
        decor.measure(spec(lp.width, w), spec(lp.height, h));
        decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
        Rect frame = new Rect();
        int gravity = lp.gravity == 0 ? Gravity.CENTER : lp.gravity;
        Gravity.apply(gravity, decor.getMeasuredWidth(), decor.getMeasuredHeight(), new Rect(0, 0, w, h), lp.x, lp.y, frame);
        canvas.save();
        canvas.translate(frame.left, frame.top);
        decor.draw(canvas);
        canvas.restore();
    }

    private static int spec(int size, int screen) {
        if (size == ViewGroup.LayoutParams.MATCH_PARENT) return View.MeasureSpec.makeMeasureSpec(screen, View.MeasureSpec.EXACTLY);
        if (size > 0) return View.MeasureSpec.makeMeasureSpec(Math.min(size, screen), View.MeasureSpec.EXACTLY);
        return View.MeasureSpec.makeMeasureSpec(screen, View.MeasureSpec.AT_MOST);
    }
}
