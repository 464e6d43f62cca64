/*
 * Robolectric tests for the wallet pages of MainActivity: recharge by Alipay, WeChat or UnionPay,
 * withdrawal, and bills. Each page is opened through `open(title)`, which sets the
 * `chargingFunDetail` extra, and results are checked both on screen and in the server's user
 * balance and recorded calls. The payment SDK entry points `PayTask` and `WXAPIFactory` are
 * switched to a paid answer through static `answerPaid` calls, and reset in `finally` so the
 * unpaid default holds for the other tests. The WeChat flow ends by starting WXPayEntryActivity,
 * which the test then builds from that same intent.
 */
package valsalor.com.charge;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;

import valsalor.com.AppCase;
import valsalor.com.activity.MainActivity;
import valsalor.com.charge.wxapi.WXPayEntryActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WalletTest extends AppCase {

    static MainActivity open(String title) {
        // The title in `chargingFunDetail` decides which page MainActivity opens with.
        return Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MainActivity.class).putExtra("chargingFunDetail", title)).setup().get();
    }

    static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String balance() {
        // The balance is read from the server's user row, so it shows what was actually stored
        // rather than what is displayed.
        return server.find("users", "id", "1").getString("balance");
    }

    private long calls(String name) {
        // Counts only the recorded server calls with this name.
        return server.calls.stream().filter(c -> name.equals(c.get("name"))).count();
    }

    private MainActivity openRecharge() {
        login("1");
        MainActivity a = open("我 的 钱 包");
        // Waiting for the loaded balance ensures the wallet page finished loading before the
        // recharge view is opened.
        waitUntil(() -> "100.00".equals(text(a, R.id.tv_balance)));
        click(a.findViewById(R.id.wallet_recharge));
        // The button only exists once the recharge view has replaced the wallet view.
        waitUntil(() -> a.findViewById(R.id.wallet_recharge_btn) != null);
        return a;
    }

    @Test
    public void alipayRechargeAnsweredUnpaidFailsAndKeepsTheBalance() {
        MainActivity a = openRecharge();
        ((EditText) a.findViewById(R.id.wallet_recharge_money)).setText("10");
        click(a.findViewById(R.id.wallet_recharge_btn));
        waitUntil(() -> "支付失败".equals(toast()));
        // By default the Alipay answer is unpaid, so exactly one order request is made and the
        // balance stays at 100.00.
        assertEquals(1, calls("rechargepayali"));
        assertEquals("100.00", balance());
    }

    @Test
    public void alipayRechargeAnsweredPaidRaisesTheBalanceAndLeaves() {
        MainActivity a = openRecharge();
        ((EditText) a.findViewById(R.id.wallet_recharge_money)).setText("10.5");
        // This is static state, so it is reset in `finally` to keep a failed wait from leaving
        // later tests on a paid answer.
        PayTask.answerPaid(true);
        try {
            click(a.findViewById(R.id.wallet_recharge_btn));
            waitUntil(() -> "支付成功".equals(toast()));
        } finally {
            PayTask.answerPaid(false);
        }
        // 100.00 + 10.5 = 110.50, stored with two decimals.
        assertEquals("110.50", balance());
        waitUntil(() -> a.findViewById(R.id.tv_balance) != null && "110.50".equals(text(a, R.id.tv_balance)));
    }

    @Test
    public void wechatRechargeComesBackToTheEntryActivityWithItsOutcome() {
        MainActivity a = openRecharge();
        // The WeChat channel is chosen before the amount is entered.
        click(a.findViewById(R.id.wallet_recharge_wx));
        ((EditText) a.findViewById(R.id.wallet_recharge_money)).setText("10");
        click(a.findViewById(R.id.wallet_recharge_btn));
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent answer = shadowOf(a).getNextStartedActivity();
        assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
        // Building the entry activity from the started intent runs the payment outcome it carries,
        // here a cancel.
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup().get();
        assertEquals("支付已取消", toast());
        assertTrue(entry.isFinishing());
        assertEquals(1, calls("rechargepaywx"));
        assertEquals("100.00", balance());
        // After a cancel the recharge page stays current and the balance is unchanged.
        assertEquals("充值", MainActivity.currFragTag);
    }

    @Test
    public void wechatRechargeAnsweredPaidRaisesTheBalanceAndLeaves() {
        MainActivity a = openRecharge();
        click(a.findViewById(R.id.wallet_recharge_wx));
        ((EditText) a.findViewById(R.id.wallet_recharge_money)).setText("20");
        // The WeChat answer is given the server's `wxpaynotify` URL and is cleared again in
        // `finally`.
        WXAPIFactory.answerPaid(server.url() + "wxpaynotify");
        try {
            click(a.findViewById(R.id.wallet_recharge_btn));
            waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        } finally {
            WXAPIFactory.answerPaid(null);
        }
        Robolectric.buildActivity(WXPayEntryActivity.class, shadowOf(a).getNextStartedActivity()).setup();
        assertEquals("支付成功", toast());
        // 100.00 + 20 = 120.00.
        assertEquals("120.00", balance());
        waitUntil(() -> a.findViewById(R.id.tv_balance) != null && "120.00".equals(text(a, R.id.tv_balance)));
    }

    @Test
    public void rechargeOrdersAreAskedOffTheMainThreadAndAnUnreadableWechatOrderFails() {
        MainActivity a = openRecharge();
        ((EditText) a.findViewById(R.id.wallet_recharge_money)).setText("10");
        // The latch is counted down only after `click` returns. If the order request ran on the
        // main thread, `click` would wait on it forever.
        CountDownLatch clicked = hold("rechargepayali", "out_trade_no=1");
        click(a.findViewById(R.id.wallet_recharge_btn));
        clicked.countDown();
        waitUntil(() -> "支付失败".equals(toast()));
        click(a.findViewById(R.id.wallet_recharge_wx));
        // The WeChat order answer is not JSON, which must give the payment-request-failed toast.
        CountDownLatch wxClicked = hold("rechargepaywx", "not json");
        click(a.findViewById(R.id.wallet_recharge_btn));
        wxClicked.countDown();
        waitUntil(() -> "支付请求失败".equals(toast()));
    }

    @Test
    public void emptyAmountIsRefusedUnionPayIsUnderMaintenanceAndDecimalsAreTrimmed() {
        MainActivity a = openRecharge();
        click(a.findViewById(R.id.wallet_recharge_btn));
        // An empty amount is refused before any request is made.
        assertEquals("请输入充值金额", toast());
        EditText money = (EditText) a.findViewById(R.id.wallet_recharge_money);
        money.setText("12.3456");
        // Extra decimals are cut, not rounded: "12.3456" becomes "12.34", where rounding would
        // give 12.35.
        assertEquals("12.34", money.getText().toString());
        click(a.findViewById(R.id.wallet_recharge_union));
        click(a.findViewById(R.id.wallet_recharge_btn));
        settle(100);
        assertEquals("银联支付正在维护中，请选择其他支付方式。", toast());
        // UnionPay shows the maintenance toast and sends neither pay request.
        assertEquals(0, calls("rechargepayali") + calls("rechargepaywx"));
    }

    @Test
    public void withdrawalLowersTheBalanceAndWaitsInTheBills() {
        login("1");
        MainActivity a = open("我 的 钱 包");
        waitUntil(() -> "100.00".equals(text(a, R.id.tv_balance)));
        click(a.findViewById(R.id.wallet_dash));
        ((EditText) a.findViewById(R.id.wallet_dash_money)).setText("30");
        click(a.findViewById(R.id.wallet_dash_btn));
        // A withdrawal of 30 from 100.00 leaves 70.00.
        waitUntil(() -> a.findViewById(R.id.tv_balance) != null && "70.00".equals(text(a, R.id.tv_balance)));
        click(a.findViewById(R.id.wallet_history));
        ListView bills = (ListView) a.findViewById(R.id.bill_listView);
        // The user starts with two bills, so the new withdrawal makes three, and it is row 0.
        waitUntil(() -> bills.getAdapter().getCount() == 3);
        View row = bills.getAdapter().getView(0, null, bills);
        assertEquals("提现", ((TextView) row.findViewById(R.id.bill_item_type)).getText().toString());
        assertEquals("等待客服处理", ((TextView) row.findViewById(R.id.bill_item_state)).getText().toString());
        bills.performItemClick(row, 0, 0);
        waitUntil(() -> a.findViewById(R.id.bill_deal_state) != null);
        assertEquals("提现", text(a, R.id.bill_type));
        assertEquals("30.00元", text(a, R.id.bill_money));
        assertEquals("等待客服处理", text(a, R.id.bill_deal_state));
        // A withdrawal still waiting to be handled hides its handling-time line.
        assertEquals(View.GONE, a.findViewById(R.id.bill_deal_time_div).getVisibility());
    }

    @Test
    public void withdrawingMoreThanTheBalanceIsRefused() {
        login("1");
        MainActivity a = open("提现");
        ((EditText) a.findViewById(R.id.wallet_dash_money)).setText("100.01");
        click(a.findViewById(R.id.wallet_dash_btn));
        waitUntil(() -> "余额不足".equals(toast()));
        assertEquals("提现", MainActivity.currFragTag);
        assertEquals("100.00", balance());
    }

    @Test
    public void aRechargeBillShowsItsChannel() {
        login("1");
        MainActivity a = open("账单");
        ListView bills = (ListView) a.findViewById(R.id.bill_listView);
        waitUntil(() -> bills.getAdapter().getCount() == 2);
        bills.performItemClick(null, 1, 1);
        waitUntil(() -> a.findViewById(R.id.bill_account_type) != null);
        assertEquals("充值", text(a, R.id.bill_type));
        assertEquals("120.00元", text(a, R.id.bill_money));
        assertEquals("支付宝", text(a, R.id.bill_account_type));
        // For a recharge bill, the recharge block is shown and the withdrawal block is hidden.
        assertEquals(View.VISIBLE, a.findViewById(R.id.bill_type_recharge_div).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.bill_type_reflect_div).getVisibility());
    }

    @Test
    public void anUnreadableBillDetailShowsTheRequestError() {
        server.on("getAccountHistoryInfo", (p, f) -> "not json");
        login("1");
        MainActivity a = open("账单");
        ListView bills = (ListView) a.findViewById(R.id.bill_listView);
        waitUntil(() -> bills.getAdapter().getCount() == 2);
        bills.performItemClick(null, 0, 0);
        waitUntil(() -> "请求失败，请稍后重试".equals(toast()));
        // A bill detail that is not JSON leaves the bill list as the current page.
        assertEquals("账单", MainActivity.currFragTag);
    }

    @Test
    public void billsWithTheServerDownShowTheRequestError() {
        login("1");
        // The server is stopped only after logging in, so it is the bill request that fails.
        server.stop();
        MainActivity a = open("账单");
        waitUntil(() -> "请求失败，请稍后重试".equals(toast()));
        assertEquals(0, ((ListView) a.findViewById(R.id.bill_listView)).getAdapter().getCount());
    }
}
