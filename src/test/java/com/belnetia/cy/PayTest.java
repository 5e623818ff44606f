/*
 * Follows a purchase from the page's JavaScriptJSApi.googlepay call, through the order and
 * pay_confirm requests, to the pay listener. It then checks the server's view of the order with
 * queryPayResult. Each listener callback becomes one string in results. googlepay runs the bridge
 * call, waits for the first string and removes it, so consecutive calls each read their own
 * outcome. BillingStandIn.setPaidForTest decides whether the purchase counts as paid, and
 * StandInServer.failNext scripts the next order, confirm or init reply.
 */
package com.belnetia.cy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ralsatec.http.SdkHttpApi;
import com.ralsatec.listener.IPayListener;
import com.ralsatec.listener.ISinglePayListener;
import com.ralsatec.standin.BillingStandIn;
import com.ralsatec.standin.host.StandInServer;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PayTest extends AppTest {

    /**
     * Written by SDK callbacks, which need not run on the test thread, while waitFor polls it.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();

    private final IPayListener payListener = new IPayListener() {
        public void onSuccess(String ufOrderId, String cpOrderId, String goodsId) {
            results.add("success " + ufOrderId + " " + cpOrderId + " " + goodsId);
        }

        public void onFailed(String cpOrderId, String error) {
            results.add("failed " + cpOrderId + " " + error);
        }

        public void onCancel(String cpOrderId) {
            results.add("cancel " + cpOrderId);
        }
    };

    private final ISinglePayListener queryListener = new ISinglePayListener() {
        public void onSuccess(String orderId, String pid, String key) {
            // The key is reduced to whether it is empty, so the expected string does not depend on
            // its value.
            results.add("paid " + orderId + " " + pid + " " + !key.isEmpty());
        }

        public void onFailed(String orderId, String pid, int reason) {
            results.add("unpaid " + orderId + " " + pid + " " + reason);
        }
    };

    private void loginAsTourist() {
        startGame();
        tap(button(latestDialog(), main.getString(R.string.hg_str_tourist)));
        waitFor("the game page", () -> gameUrl() != null);
        sdk().setPayListener(payListener);
    }

    /** The page's JSAPI.googlepay, on a thread of its own as a WebView bridge runs. */
    private void bridge(String sku, String cpOrderId) throws Exception {
        // join only waits for the bridge method to return; the pay result arrives later and is
        // awaited separately. "ext-1" is the extra value the order request must carry.
        Thread bridge = new Thread(() -> main.new JavaScriptJSApi().googlepay(sku, cpOrderId, "ext-1", "r1", "s1", "5"));
        bridge.start();
        bridge.join();
    }

    private String googlepay(String sku, String cpOrderId) throws Exception {
        bridge(sku, cpOrderId);
        waitFor("pay result", () -> !results.isEmpty());
        return results.remove(0);
    }

    @Test
    public void thePageBuysWhatTheStoreLeavesUnpaidAndHearsCancel() throws Exception {
        loginAsTourist();
        // With nothing marked paid, the order is placed but no confirm is sent, and the listener
        // hears cancel.
        assertEquals("cancel cp-1", googlepay("gem60", "cp-1"));
        JSONObject order = StandInServer.requests("order").get(0);
        assertEquals("gem60", order.getString("goodsId"));
        assertEquals("ext-1", order.getString("extra"));
        assertTrue(StandInServer.requests("pay_confirm").isEmpty());

        SdkHttpApi.getInstance().queryPayResult(main, "cp-1", "gem60", queryListener);
        waitFor("order status", () -> !results.isEmpty());
        // Reason 2 is what the status query reports for this unpaid order.
        assertEquals("unpaid cp-1 gem60 2", results.get(0));
    }

    @Test
    public void aPaidPurchaseSucceedsOnlyOnceTheServerTookTheOrderAndTheConfirm() throws Exception {
        loginAsTourist();
        BillingStandIn.setPaidForTest(true);
        StandInServer.failNext("order", 3, "商品已下架");
        assertEquals("failed cp-2 商品已下架", googlepay("gem60", "cp-2"));
        StandInServer.failNext("pay_confirm", 3, "收據無效");
        assertEquals("failed cp-2 收據無效", googlepay("gem60", "cp-2"));

        String result = googlepay("gem60", "cp-2");
        // Index 1 is the second confirm request. The first attempt failed at the order and sent
        // none, the second attempt's confirm was refused, and this entry comes from the third
        // attempt.
        String ufOrderId = StandInServer.requests("pay_confirm").get(1).getString("ufOrderId");
        assertTrue(ufOrderId, ufOrderId.startsWith("UF"));
        assertEquals("success " + ufOrderId + " cp-2 gem60", result);

        SdkHttpApi.getInstance().queryPayResult(main, ufOrderId, "gem60", queryListener);
        waitFor("order status", () -> !results.isEmpty());
        assertEquals("paid " + ufOrderId + " gem60 true", results.get(0));
    }

    @Test
    public void withNobodyLoggedInThePageIsRefusedBeforeAnyRequest() throws Exception {
        startGame();
        sdk().setPayListener(payListener);
        bridge("gem60", "cp-3");
        // Gives any request time to appear before asserting that none was made and no callback
        // ran.
        idle(500);
        assertTrue(StandInServer.requests("order").isEmpty());
        assertTrue(results.isEmpty());
    }

    @Test
    public void payForbiddenByTheServerFailsWithItsTip() throws Exception {
        // A pay switch of 0 in the init reply blocks paying before any order is placed, and its
        // tip becomes the failure text.
        StandInServer.setInitExtra(new JSONObject("{\"control\":{\"pay\":{\"swStatus\":0,\"swTip\":\"暫停儲值\"}}}"));
        loginAsTourist();
        assertEquals("failed cp-4 暫停儲值", googlepay("gem60", "cp-4"));
        assertTrue(StandInServer.requests("order").isEmpty());
    }

    @Test
    public void identityRulesFailWithTheServersMessageOrVerifyAndRepay() throws Exception {
        loginAsTourist();
        BillingStandIn.setPaidForTest(true);
        StandInServer.failNext("order", new JSONObject("{\"idStat\":1,\"cIdStat\":1,\"idStatMsg\":\"未成年\"}"));
        // With cIdStat also set, the server's message is passed on inside the code:3 text instead
        // of bringing up an identity prompt.
        assertEquals("failed cp-5 code:3,msg:未成年", googlepay("gem60", "cp-5"));

        StandInServer.failNext("order", new JSONObject("{\"idStat\":1}"));
        bridge("gem60", "cp-6");
        waitFor("identity dialog", () -> latestDialog() instanceof AlertDialog && latestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) latestDialog();
        List<EditText> inputs = new ArrayList<>();
        // The inputs are collected in layout order: the first takes the name and the second the
        // identity number.
        inputs(dialog.getWindow().getDecorView(), inputs);
        inputs.get(0).setText("王小明");
        inputs.get(1).setText("11010119900307123X");
        tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        waitFor("pay result", () -> !results.isEmpty());
        String repaid = results.remove(0);
        assertTrue(repaid, repaid.startsWith("success UF") && repaid.endsWith(" cp-6 gem60"));
        assertEquals(1, StandInServer.requests("check_id_card").size());
        List<JSONObject> orders = StandInServer.requests("order");
        // One order for cp-5 and two for cp-6; the last one was placed after the identity check
        // passed.
        assertEquals(3, orders.size());
        assertEquals("cp-6", orders.get(2).getString("cpOrderId"));

        // the repay's order is the newest for cp-6, and the one that was paid
        SdkHttpApi.getInstance().queryPayResult(main, "cp-6", "gem60", queryListener);
        waitFor("order status", () -> !results.isEmpty());
        assertEquals("paid cp-6 gem60 true", results.get(0));
    }

    /**
     * Depth first, so fields land in the list in the order they appear in the layout.
     */
    private static void inputs(View view, List<EditText> found) {
        if (view instanceof EditText) {
            found.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                inputs(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }
}
