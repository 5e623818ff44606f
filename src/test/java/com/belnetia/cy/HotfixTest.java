/*
 * Covers download, plugin-info and marketing-event calls on a running game, plus deep-link data
 * read from the intent that started the activity. Download tests register a Recorder on HotfixSdk,
 * start a task against a path on StandInServer, wait for a success or failed event and then
 * unregister the recorder. The plugin-info test sends two versions and compares the replies. The
 * event tests read AttributionStandIn's list and the log, and reset the disabled-event set in a
 * finally block.
 */
package com.belnetia.cy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ralsatec.HotfixSdk;
import com.ralsatec.MarketSdk;
import com.ralsatec.listener.ICommonListener;
import com.ralsatec.listener.IDownloadListener;
import com.ralsatec.standin.AttributionStandIn;
import com.ralsatec.standin.host.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HotfixTest extends AppTest {

    /** Hears every download event as "event taskId detail". */
    private static class Recorder implements IDownloadListener {
        /**
         * Each event joins its parts with spaces, so a success event reads "success id path" and
         * the path can be cut out by the length of its prefix.
         */
        final List<String> events = new ArrayList<>();
        public void onDownloadCancel(String id) { events.add("cancel " + id); }
        public void onDownloadSuccess(String id, String path) { events.add("success " + id + " " + path); }
        public void onStart(String id) { events.add("start " + id); }
        public void onDownloading(String id, long cur, long total) { events.add("progress " + id + " " + cur + "/" + total); }
        public void onDownloadFailed(String id, String error) { events.add("failed " + id + " " + error); }

        /**
         * Returns "" when nothing has arrived yet, so waitFor conditions can call startsWith
         * before the first event.
         */
        String last() {
            return events.isEmpty() ? "" : events.get(events.size() - 1);
        }
    }

    private final Recorder recorder = new Recorder();
    /**
     * Aliases the recorder's list, so clearing one clears the other.
     */
    private final List<String> events = recorder.events;

    @Test
    public void downloadsAFileWithProgressThenStopsReportingOnceUnregistered() {
        startGame();
        HotfixSdk.getInstance().registerDownloadListener(recorder);
        HotfixSdk.getInstance().startTask(main, "p1", StandInServer.BASE + "files/patch.bin");
        // Waits on either outcome, so a failed download ends the wait and fails the asserts below
        // instead of timing out.
        waitFor("download end", () -> recorder.last().startsWith("success") || recorder.last().startsWith("failed"));

        assertEquals("start p1", events.get(0));
        long seen = 0;
        // Each event between the first (start) and the last must be a progress event with a
        // strictly rising count. A line of any other form survives replaceAll unchanged and
        // parseLong throws. For example, 16384 then 32768 passes, while a repeated 32768 fails.
        for (String e : events.subList(1, events.size() - 1)) {
            long current = Long.parseLong(e.replaceAll("progress p1 (\\d+)/65536", "$1"));
            assertTrue(events.toString(), current > seen);
            seen = current;
        }
        // More than three events means at least two progress reports between start and success.
        assertTrue(events.toString(), events.size() > 3);
        File file = new File(recorder.last().substring("success p1 ".length()));
        // The file lands under filesDir/downloads with the URL's last segment as its name, and its
        // length matches the 65536 total in the progress events.
        assertEquals(new File(main.getFilesDir(), "downloads/patch.bin"), file);
        assertEquals(65536, file.length());

        // After unregistering, a second download heard by another recorder must leave the first
        // recorder's cleared list empty.
        HotfixSdk.getInstance().unRegisterDownloadListener(recorder);
        events.clear();
        Recorder other = new Recorder();
        HotfixSdk.getInstance().registerDownloadListener(other);
        HotfixSdk.getInstance().startTask(main, "p2", StandInServer.BASE + "files/patch.bin");
        waitFor("second download", () -> other.last().startsWith("success p2"));
        HotfixSdk.getInstance().unRegisterDownloadListener(other);
        assertTrue(events.toString(), events.isEmpty());
    }

    @Test
    public void anUnknownFileFailsAndLeavesNoFile() {
        startGame();
        HotfixSdk.getInstance().registerDownloadListener(recorder);
        try {
            HotfixSdk.getInstance().startTask(main, "x", StandInServer.BASE + "files/none.bin");
            waitFor("failure", () -> recorder.last().startsWith("failed"));
        } finally {
            HotfixSdk.getInstance().unRegisterDownloadListener(recorder);
        }
        // Exactly two events: a 404 reply reports failure with no progress event.
        assertEquals("[start x, failed x http code 404]", events.toString());
        // A failed download leaves no file behind under downloads.
        assertFalse(new File(main.getFilesDir(), "downloads/none.bin").exists());
    }

    @Test
    public void pluginInfoAnswersANewerPatchAndReportsTheServersRefusalWhenNoneIs() {
        startGame();
        final List<String> got = new ArrayList<>();
        ICommonListener listener = new ICommonListener() {
            public void onSuccess(int code, String msg) { got.add("ok " + msg); }
            public void onFailed(int code, String msg) { got.add("failed " + code + " " + msg); }
        };
        HashMap<String, Object> params = new HashMap<>();
        // Version 0 is older than the patch, so the reply carries its info, and the URL appears
        // with the slash escaped as in JSON text.
        params.put("pluginVersion", 0);
        HotfixSdk.getInstance().getPluginInfo(main, params, listener);
        waitFor("plugin info", () -> !got.isEmpty());
        assertTrue(got.get(0), got.get(0).startsWith("ok ") && got.get(0).contains("files\\/patch.bin"));

        params.put("pluginVersion", 1); // the patch's own version: nothing newer
        HotfixSdk.getInstance().getPluginInfo(main, params, listener);
        waitFor("refusal", () -> got.size() == 2);
        assertEquals("failed 6 沒有較新的補丁", got.get(1));
        // The second plugin_info request carried the version given in params.
        assertEquals(1, StandInServer.requests("plugin_info").get(1).optInt("pluginVersion"));
    }

    @Test
    public void anEventReachesAttributionWithItsValuesAndADisabledOneDoesNot() {
        startGame();
        Bundle values = new Bundle();
        values.putString("role", "r9");
        MarketSdk.getInstance().sendEvent(MarketSdk.MARKET_LOGIN_SUCCESS, values);
        // The event reaches attribution under its own key, and the log line shows its bundle
        // values.
        assertTrue(AttributionStandIn.loggedEvents().contains("appsflyer:market_login_success"));
        assertTrue(logged("standin.Attribution", "event appsflyer:market_login_success {role=r9}"));

        Bundle disabled = new Bundle();
        // The disabled set is keyed by event name.
        disabled.putString(MarketSdk.MARKET_PAY_SUCCESS, "");
        MarketSdk.getInstance().setDisableEvent(disabled);
        try {
            int before = AttributionStandIn.loggedEvents().size();
            MarketSdk.getInstance().sendEvent(MarketSdk.MARKET_PAY_SUCCESS, values);
            // A disabled event adds nothing to the list; a different event sent afterwards still
            // does, at index before.
            assertEquals(before, AttributionStandIn.loggedEvents().size());
            MarketSdk.getInstance().sendEvent(MarketSdk.MARKET_PAY_FAILED, null);
            assertEquals("appsflyer:market_pay_failed", AttributionStandIn.loggedEvents().get(before));
        } finally {
            // Cleared in finally so the disabled set on the shared singleton does not leak into
            // later tests.
            MarketSdk.getInstance().setDisableEvent(null);
        }
    }

    @Test
    public void deepLinkValuesComeFromTheLinkThatOpenedTheGame() {
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://127.0.0.1:18730/onelink/?deep_link_value=shop&deep_link_sub1=s1&other=x"));
        // Built with the link intent and without startGame, so no protocol step runs.
        main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        Bundle data = MarketSdk.getInstance().getAppsflyerOneLinkData(main);
        // Only the deep_link_ parameters are kept; other=x is dropped.
        assertEquals("[deep_link_sub1, deep_link_value]", new java.util.TreeSet<>(data.keySet()).toString());
        assertEquals("shop", data.getString(MarketSdk.DEEP_LINK_VALUE));
        assertEquals("s1", data.getString(MarketSdk.DEEP_LINK_SUB1));
    }
}
