/*
 * Covers starting a charge from the order page, each reason a start is refused, stopping a running
 * charge and paying for it, and the failures when the terminal state is unreadable or the pile is
 * offline. Each test logs user 1 in, puts terminal 101 into a state, sometimes adds a trade row,
 * then opens MainActivity on a page title and drives it by clicks. submit clicks the submit button
 * and waits for the named toast; endDialog waits for the alert shown once a stop finishes. Results
 * are checked in the views, in MainActivity.currFragTag, and in the server's rows and recorded
 * calls.
 */
package valsalor.com.charge;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import valsalor.com.activity.MainActivity;
import valsalor.com.util.ApiClient;
import valsalor.com.util.AppConfig;
import valsalor.com.util.NumberUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ChargingTest extends ChargeCase {

    /**
     * Waits for the toast instead of asserting at once, because the checks behind it run through
     * server requests.
     */
    private void submit(MainActivity main, String expectedToast) {
        click(main.findViewById(R.id.bn_submit));
        waitUntil(() -> expectedToast.equals(toast()));
    }

    private AlertDialog endDialog() {
        // Both checks are needed: the latest dialog may be of another kind or not yet showing.
        waitUntil(() -> dialog() instanceof AlertDialog && dialog().isShowing());
        return (AlertDialog) dialog();
    }

    @Test
    public void startOpensTheDetailsWithTheClockRunningAndTheServersFigures() {
        login("1");
        terminal("1");
        MainActivity main = open("订 单 编 辑");
        assertEquals("泉城广场充电站", text(main, R.id.station_name));
        // radio_money with input 5 is sent as chargeType "1" and inputValue "5" in the startcharge
        // call.
        click(main.findViewById(R.id.radio_money));
        ((EditText) main.findViewById(R.id.charging_contact)).setText("5");
        submit(main, "启动充电成功");
        assertEquals("1", lastCall("startcharge").get("chargeType"));
        assertEquals("5", lastCall("startcharge").get("inputValue"));
        assertEquals("2", terminal("2").getString("state"));
        // After a successful start the page switches to the charging details fragment.
        waitUntil(() -> "充 电 详 情".equals(MainActivity.currFragTag));
        assertEquals("1号桩", text(main, R.id.charging_terminal));
        // The clock text is zero-padded, so a string comparison against "00:00:01" tests that at
        // least one second has passed.
        waitUntil(() -> text(main, R.id.charging_time).compareTo("00:00:01") >= 0);
        waitUntil(() -> NumberUtil.parseFloat(text(main, R.id.charging_money), 0f) > 0f);
        assertTrue(main.findViewById(R.id.charging_stop_btn).isEnabled());
    }

    @Test
    public void eachRefusalShowsItsMessage() {
        login("1");
        terminal("1");
        MainActivity main = open("订 单 编 辑");
        // radio_num with an empty input is refused before any other check.
        click(main.findViewById(R.id.radio_num));
        submit(main, "请输入对应数量！");
        click(main.findViewById(R.id.radio_full));
        // The refusals are tested in turn, each condition undone before the next one: unpaid
        // trade, deposit, terminal state, offline, then an existing trade.
        AppConfig.tradeCompleted = false;
        submit(main, "您有未支付完成的交易，不允许充电！");
        AppConfig.tradeCompleted = true;
        server.find("users", "id", "1").put("deposit", "49.5");
        // 49.5 is below the 50 deposit the message names; setting it to 50 lets the next checks
        // run.
        submit(main, "您需缴纳50元押金,才能进行充电");
        server.find("users", "id", "1").put("deposit", "50");
        // Each terminal state has its own message; state "1" is the one the successful start uses.
        String[][] states = {{"0", "请插枪！"}, {"2", "正在充电，请换枪！"}, {"3", "充电抢故障，请换枪！"}};
        for (String[] s : states) {
            terminal(s[0]);
            submit(main, s[1]);
        }
        // txState "1" marks the terminal offline, and "0" clears it.
        terminal("1").put("txState", "1");
        submit(main, "终端离线，无法充电");
        terminal("1").put("txState", "0");
        // With a trade in state "1" already on the terminal, the start is answered with the
        // failure message.
        trade("1", 60, "1.20");
        submit(main, "启动充电失败");
        // With the server stopped, the balance request fails first.
        server.stop();
        submit(main, "获取账户余额失败");
        // No refusal moves the page off the order editor.
        assertEquals("订 单 编 辑", MainActivity.currFragTag);
    }

    @Test
    public void stopThenPayFromTheWalletEndsPaid() {
        login("1");
        terminal("2");
        // A running trade, state "0", started 600 seconds ago with cost "0", so the clock reads
        // 00:10: and the stop fills in the cost.
        JSONObject trade = trade("0", 600, "0");
        AppConfig.entrySource = "search";
        AppConfig.needStart = true;
        MainActivity main = open("充 电 详 情");
        waitUntil(() -> text(main, R.id.charging_time).startsWith("00:10:"));
        assertTrue(main.findViewById(R.id.charging_stop_btn).isEnabled());
        click(main.findViewById(R.id.charging_stop_btn));
        AlertDialog end = endDialog();
        assertEquals("停止充电成功，正在获取订单信息", toast());
        assertEquals("1", terminal("1").getString("state"));
        String cost = trade.getString("cost");
        // The stop writes the cost into this same trade row object; after ten minutes it is at
        // least 12.
        assertTrue(Double.parseDouble(cost) >= 12);
        click(end.getButton(DialogInterface.BUTTON_POSITIVE));
        waitUntil(() -> "订单支付".equals(MainActivity.currFragTag));
        // The payment page shows that cost with 元 appended.
        assertEquals(cost + "元", text(main, R.id.order_pay_cost));
        click(main.findViewById(R.id.order_pay_btn));
        waitUntil(() -> "支付成功".equals(toast()));
        assertEquals("1", trade.getString("paid"));
        // The balance drops from 100 by the cost; the 0.001 margin allows for double rounding.
        assertEquals(100 - Double.parseDouble(cost), server.find("users", "id", "1").getDoubleValue("balance"), 0.001);
        // A second dialog, not the end dialog, confirms the payment, and its positive button
        // finishes the activity.
        waitUntil(() -> dialog() instanceof AlertDialog && dialog() != end && dialog().isShowing());
        click(((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(main.isFinishing());

        // the payment is the newest bill, a 消费 with the order's number
        MainActivity bills = open("账单");
        ListView list = bills.findViewById(R.id.bill_listView);
        // Three bills are expected; row 0 is opened because the payment is the newest.
        waitUntil(() -> list.getAdapter().getCount() == 3);
        list.performItemClick(null, 0, 0);
        // The detail views exist only after the click switches fragments.
        waitUntil(() -> bills.findViewById(R.id.bill_order_no) != null);
        assertEquals("消费", text(bills, R.id.bill_type));
        assertEquals(cost + "元", text(bills, R.id.bill_money));
        assertEquals(trade.getString("transid"), text(bills, R.id.bill_order_no));
    }

    @Test
    public void zeroCostNeedsNoPaymentAndShortBalanceIsRefused() {
        login("1");
        // Power "0" on the terminal keeps the cost at zero.
        terminal("2").put("power", "0");
        trade("0", 60, "0");
        AppConfig.entrySource = "search";
        AppConfig.needStart = true;
        MainActivity main = open("充 电 详 情");
        waitUntil(() -> main.findViewById(R.id.charging_stop_btn).isEnabled());
        click(main.findViewById(R.id.charging_stop_btn));
        AlertDialog end = endDialog();
        // For a zero cost the dialog's negative button has no text, and the positive button closes
        // the page without a payment step.
        assertEquals(0, end.getButton(DialogInterface.BUTTON_NEGATIVE).length());
        click(end.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(main.isFinishing());

        JSONObject unpaid = trade("1", 60, "150.00");
        // The payment page reads the order from AppConfig.finishInfo, so the transid and cost are
        // placed there before it opens.
        AppConfig.finishInfo.put("transid", unpaid.getString("transid"));
        AppConfig.finishInfo.put("cost", "150.00");
        MainActivity pay = open("订单支付");
        click(pay.findViewById(R.id.order_pay_btn));
        // 150.00 is more than the 100 balance, so the payment is refused and the trade gets no
        // paid key.
        waitUntil(() -> "余额不足，请先充值".equals(toast()));
        assertFalse(unpaid.containsKey("paid"));
        server.stop();
        click(pay.findViewById(R.id.order_pay_btn));
        // ApiClient.errorMessage is the toast text shown for a failed request.
        waitUntil(() -> ApiClient.errorMessage.equals(toast()));
        assertEquals("订单支付", MainActivity.currFragTag);
    }

    @Test
    public void anUnreadableTerminalStateFailsTheStartAndTheStop() {
        login("1");
        terminal("1");
        // The terminalstate endpoint answers with text that is not JSON, which fails both the
        // start and the stop.
        server.on("terminalstate", (p, f) -> "not json");
        submit(open("订 单 编 辑"), "获取终端状态失败,请重试");
        // The start gives up before startcharge is ever called.
        assertEquals(null, lastCall("startcharge"));

        // Clears earlier toasts so the wait below matches the stop's toast, not the start's.
        ShadowToast.reset();
        AppConfig.startInfo.put("terminalName", "1号桩");
        AppConfig.entrySource = "charging";
        AppConfig.needStart = true;
        MainActivity main = open("充 电 详 情");
        click(main.findViewById(R.id.charging_stop_btn));
        waitUntil(() -> "获取终端状态失败,请重试".equals(toast()));
    }

    @Test
    public void offlinePileIsToldAndItsStopRefused() {
        login("1");
        terminal("2").put("txState", "1");
        trade("0", 60, "0");
        AppConfig.startInfo.put("terminalName", "1号桩");
        AppConfig.chargeInfo.put("terminalId", "101");// as the start's last status left it
        AppConfig.entrySource = "charging";
        AppConfig.needStart = true;
        MainActivity main = open("充 电 详 情");
        // showedToast looks at every toast shown, not only the latest one.
        waitUntil(() -> ShadowToast.showedToast("桩离线,无法获取充电信息"));
        click(main.findViewById(R.id.charging_stop_btn));
        waitUntil(() -> ShadowToast.showedToast("终端离线，停止失败"));
        // The stop asks terminalstate about the terminalId taken from chargeInfo.
        assertEquals("101", lastCall("terminalstate").get("terminalId"));
        // The trade stays in state "0", so the refused stop changes nothing on the server.
        assertEquals("0", server.find("trades", "terminalId", "101").getString("trade_state"));
    }
}
