/*
 * Checks SDK init and the host handling beneath it. The first tests make StandInServer answer init
 * with given extras. They then look for the result in the sy_game and frameLib.RalsaTec logs, in
 * the login screen or in the access key. Some tests change private fields by reflection to swap
 * the host list or turn on the cached init reply. The last three drive HostManager directly:
 * probing a listed set, replacing hosts from a signed list served by a local HttpServer, and
 * selecting a host with a check that accepts or refuses each one.
 */
package com.belnetia.cy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.ralsatec.bean.SdkInfo;
import com.ralsatec.bean.UserInfo;
import com.ralsatec.global.ui.dialog.LoginDialog;
import com.ralsatec.http.HostManager;
import com.ralsatec.http.HttpCrypto;
import com.ralsatec.http.HttpRequester;
import com.ralsatec.http.SdkHttpApi;
import com.ralsatec.listener.ISdkListener;
import com.ralsatec.standin.host.StandInServer;
import com.ralsatec.utils.AppInitializer;
import com.ralsatec.utils.HostConstants;
import com.ralsatec.utils.SdkManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InitTest extends AppTest {

    private static final String BASE = StandInServer.BASE;

    @Test
    public void initTakesTheServersKeysAndAgreementsThenAsksForLogin() {
        startGame();
        waitFor("login screen", () -> latestDialog() instanceof LoginDialog);
        String aki = SdkManager.getInstance().getAccessKeyId();
        // The key must be one issued by the server, not the default key.
        assertTrue(aki, aki.startsWith("aki-") && !aki.equals(StandInServer.DEFAULT_AKI));
        // The agreement URL from the init reply is kept in preferences with its query.
        assertEquals(BASE + "pages/privacy?productId=1001&cid=1", main.getSharedPreferences("ralsatec_agreements", 0)
                .getString("priAgrUrl", ""));
    }

    @Test
    public void initFailuresReachTheGameWithTheServersMessageAndALaterInitSucceeds() throws Exception {
        StandInServer.setInitExtra(new JSONObject("{code:7,msg:'伺服器維護中'}"));
        // Built without startGame because init is meant to fail here, and startGame would wait for
        // init onSuccess.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(button(latestDialog(), "同意"));
        waitFor("init failure", () -> logged("sy_game", "init onFailed:code:7,msg:伺服器維護中"));

        // an "error" object replaces the code and the message
        StandInServer.setInitExtra(new JSONObject("{code:7,msg:'x',error:{code:9,tip:'請稍後再試'}}"));
        sdk().init(main);
        waitFor("error object", () -> logged("sy_game", "init onFailed:code:9,msg:請稍後再試"));

        // login switch on (swStatus 0): the game's login after init is refused with the tip
        StandInServer.setInitExtra(new JSONObject("{control:{login:{swStatus:0,swTip:'暫停登入'}}}"));
        sdk().init(main);
        waitFor("init success", () -> logged("sy_game", "init onSuccess"));
        // The refusal appears in the SDK's log, and no LoginDialog opens.
        waitFor("login refused", () -> logged("frameLib.RalsaTec", "login forbidden: 暫停登入"));
        assertFalse(latestDialog() instanceof LoginDialog);
    }

    @Test
    public void aCallerWhoJoinsJustAsARunTellsItsListenersStillHearsTheResult() {
        // A second init starts from inside the first run's success callback. The test passes only
        // if that second caller also gets onSuccess, so a run must not drop callers that join
        // while it tells its listeners.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        // A CopyOnWriteArrayList because the second thread writes it and the test thread reads it.
        List<String> heard = new CopyOnWriteArrayList<>();
        SdkHttpApi.getInstance().init(main, new ISdkListener() {
            public void onSuccess(SdkInfo sdkInfo) {
                // a second caller arrives while this run is telling its listeners
                Thread second = new Thread(() -> SdkHttpApi.getInstance().init(main, new ISdkListener() {
                    public void onSuccess(SdkInfo info) {
                        heard.add("success");
                    }

                    public void onFailed(int code, String msg) {
                        heard.add("failed");
                    }
                }));
                second.start();
                try {
                    // The 1 s limit keeps the callback from blocking forever if the second call
                    // waits on the first.
                    second.join(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            public void onFailed(int code, String msg) {
            }
        });
        waitFor("the second caller's result", () -> heard.contains("success"));
    }

    @Test
    public void code1001OnInitRefreshesTheAccessKey() throws Exception {
        StandInServer.setInitExtra(new JSONObject("{code:1001,msg:'簽名無效'}"));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Read before agreeing, since agreeing starts init and brings the 1001 reply.
        String before = SdkManager.getInstance().getAccessKeyId();
        tap(button(latestDialog(), "同意"));
        // A key request to the server plus a changed key with the aki- prefix shows the refresh
        // happened.
        waitFor("new key", () -> !StandInServer.requests("key").isEmpty()
                && SdkManager.getInstance().getAccessKeyId().startsWith("aki-")
                && !SdkManager.getInstance().getAccessKeyId().equals(before));
    }

    @Test
    public void code1002OnAUserCallDropsTheUserAndTheGameLogsInAgain() {
        startGame();
        waitFor("login screen", () -> latestDialog() instanceof LoginDialog);
        Dialog first = latestDialog();
        // Installs a user whose token the server answers with code 1002.
        SdkManager.getInstance().setUserInfo(new UserInfo("10000001", "10000001", "stale-token"));
        // The listener is null; the result is seen through the new login screen instead.
        SdkHttpApi.getInstance().queryIdentifyStatus(main, "10000001", "stale-token", null);
        // A different LoginDialog instance from the first shows the game asked for login again.
        waitFor("login again", () -> latestDialog() != first && latestDialog() instanceof LoginDialog);
        assertFalse(SdkManager.getInstance().isLoggedIn());
    }

    @Test
    public void aCachedInitReplyCarriesInitWhenTheServerFails() throws Exception {
        // Turns on init_cache by writing into AppInitializer's private settings object before init
        // runs.
        Field settings = AppInitializer.class.getDeclaredField("settings");
        settings.setAccessible(true);
        ((JSONObject) settings.get(AppInitializer.getInstance())).put("init_cache", true);
        startGame();
        waitFor("login screen", () -> latestDialog() instanceof LoginDialog);

        StandInServer.setInitExtra(new JSONObject("{code:7,msg:'伺服器維護中'}"));
        sdk().init(main);
        // After an earlier success, the failure appears only in the SDK's log, and the game's
        // listener never hears onFailed.
        waitFor("server failure", () -> logged("frameLib.RalsaTec", "init failed after success, code:7"));
        assertFalse(logged("sy_game", "init onFailed"));
    }

    @Test
    public void aHostThatIsNotAUrlOrIsDeadIsPassedOverAndTheGameStillLogsIn() throws Exception {
        Field client = SdkHttpApi.class.getDeclaredField("httpClient");
        Field manager = HttpRequester.class.getDeclaredField("hostManager");
        client.setAccessible(true);
        manager.setAccessible(true);
        // Reaches the live host list inside SdkHttpApi's requester; it is edited in place, so the
        // requester sees the change.
        List<String> hosts = ((HostManager) manager.get(client.get(SdkHttpApi.getInstance()))).getHosts();
        List<String> configured = new ArrayList<>(hosts);
        hosts.clear();
        // A host with no scheme, a host on port 1, then BASE; the guest login works only if the
        // first two are passed over.
        hosts.addAll(Arrays.asList("127.0.0.1:18730/", "http://127.0.0.1:1/", BASE));
        try {
            startGame();
            waitFor("login screen", () -> latestDialog() instanceof LoginDialog);
            tap(button(latestDialog(), "遊客登入"));
            waitFor("game url", () -> gameUrl() != null);
        } finally {
            // The configured hosts go back in so later tests in the same process use them.
            hosts.clear();
            hosts.addAll(configured);
        }
    }

    @Test
    public void probingTheListedHostsKeepsTheOneThatAnswers() {
        StandInServer.setHostList("http://127.0.0.1:1/", BASE);
        // Points the encoded list URL at the server, whose list was set just above.
        HostConstants.encodedHostListUrl = BASE + "hostlist.txt";
        HostManager hosts = new HostManager();
        hosts.probeHosts();
        // Only BASE answers, so after probing it is the sole host left, and the list was fetched
        // once.
        waitFor("ranking", () -> hosts.getHosts().equals(Collections.singletonList(BASE)));
        assertEquals(1, StandInServer.requests("hostlist").size());
    }

    @Test
    public void aHostListThatReplacesTheHostsKeepsTheOnesItHadAlready() throws Exception {
        HostManager hosts = new HostManager();
        hosts.initHosts();
        // initHosts yields just BASE, and ranking with a time for BASE alone leaves the list
        // unchanged.
        assertEquals(Collections.singletonList(BASE), hosts.getHosts());
        hosts.rankHosts(Collections.singletonMap(BASE, 5L));
        assertEquals(Collections.singletonList(BASE), hosts.getHosts());

        // the signed list: sign&data, data being the Base64 of {"list":[{"url":..}]}
        String data = Base64.getEncoder().encodeToString(("{\"list\":[{\"url\":\"" + BASE + "\"}]}").getBytes(StandardCharsets.UTF_8));
        // The body is HttpCrypto's signature of data, then "&", then data itself.
        byte[] body = (HttpCrypto.sign("", "data", data) + "&" + data).getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which is read back below for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            HostConstants.hostListUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/hosts?t=";
            hosts.fetchRemoteHosts(null, false);
            // The remote list names only BASE, so BASE is still there once, with no duplicate.
            assertEquals(Collections.singletonList(BASE), hosts.getHosts());
        } finally {
            // Reset in finally so later HostManager instances do not fetch from the stopped
            // server.
            HostConstants.hostListUrl = "";
            server.stop(0);
        }
    }

    @Test
    public void theHostThatAnsweredIsTheCurrentOneAndACyclicSelectionThatFindsNoneEnds() throws Exception {
        HostManager hosts = new HostManager();
        hosts.getHosts().addAll(Arrays.asList("http://127.0.0.1:1/", BASE));
        // The check accepts only BASE, so selection passes over the port-1 host and makes BASE
        // current.
        assertTrue(hosts.selectHost((host, headers) -> host.equals(BASE), false));
        assertEquals(BASE, hosts.getCurrentHost());

        // Starts true so that false can only come from selectHost.
        boolean[] selected = {true};
        // With cyclic on and a check that refuses every host, selectHost must still return false.
        // It runs on a daemon thread with a 5 s join, so a loop that never ends fails the test
        // instead of hanging the run.
        Thread cyclic = new Thread(() -> selected[0] = hosts.selectHost((host, headers) -> false, true));
        cyclic.setDaemon(true);
        cyclic.start();
        cyclic.join(5000);
        assertFalse(cyclic.isAlive());
        assertFalse(selected[0]);
    }
}
