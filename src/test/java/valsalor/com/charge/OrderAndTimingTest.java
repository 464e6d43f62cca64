/*
 * Tests of the order list filter tabs, a double load of orders, and setting and cancelling a timed
 * charge, plus the cases where the timer pages get replies they cannot read. The tests use
 * ChargeCase helpers to seed trades and terminals in the fake server and to open pages, dialogs
 * and views. Each test then checks the results through list adapters, toasts and the server's
 * tables.
 */
package valsalor.com.charge;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.concurrent.CountDownLatch;

import valsalor.com.activity.FunctionHomeActivity;
import valsalor.com.activity.MainActivity;
import valsalor.com.util.AppConfig;
import valsalor.com.util.DateUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrderAndTimingTest extends ChargeCase {

    /**
     * rows clicks a filter tab and then counts the rows of the single order list, so it relies on
     * the tab click replacing the adapter at once.
     */
    private static int rows(android.app.Activity a, int tab) {
        click(a.findViewById(tab));
        return ((ListView) a.findViewById(R.id.listview_message)).getAdapter().getCount();
    }

    @Test
    public void ordersTabListsEachStateAndAnUnpaidRowGoesToPayment() {
        login("1");
        terminal("2");
        trade("0", 60, "0");
        JSONObject unpaid = trade("1", 600, "5.00");
        trade("10", 60, "0.00");
        trade("1", 60, "3.00").put("paid", "1");
        trade("1", 60, "4.00").fluentPut("paid", "1").put("reviewed", "1");
        AppConfig.checkOnResume = false;
        FunctionHomeActivity home = start(FunctionHomeActivity.class, null);
        ((RadioButton) home.findViewById(R.id.order_btn)).setChecked(true);
        waitUntil(() -> home.findViewById(R.id.listview_message) != null
                && ((ListView) home.findViewById(R.id.listview_message)).getAdapter().getCount() == 1);
        assertEquals(1, rows(home, R.id.bn_jxz));
        assertEquals(1, rows(home, R.id.bn_dpj));
        assertEquals(1, rows(home, R.id.bn_ywc));
        // Five trades were seeded, but the all tab lists four, so one of them is left out of every
        // list.
        assertEquals(4, rows(home, R.id.bn_all));
        assertEquals(1, rows(home, R.id.bn_dfk));
        ListView list = home.findViewById(R.id.listview_message);
        // The last tab clicked was bn_dfk, so row 0 is the unpaid 5.00 trade. Clicking it starts
        // the payment page and fills finishInfo with that trade's transid and cost.
        click(list.getAdapter().getView(0, null, list));
        assertEquals("订单支付", shadowOf(home).getNextStartedActivity().getStringExtra("chargingFunDetail"));
        assertEquals(unpaid.getString("transid"), AppConfig.finishInfo.get("transid"));
        assertEquals("5.00", AppConfig.finishInfo.get("cost"));
    }

    @Test
    public void ordersLoadedTwiceAtOnceAreListedOnce() {
        login("1");
        // The getorder reply is held behind the returned latch. The pause and resume below start a
        // second load while the first is still pending, and both replies together must still list
        // the order only once.
        CountDownLatch resumed = hold("getorder", "[{\"orderNo\":\"T0\",\"fee\":\"5.00\",\"payState\":1}]");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("chargingFunDetail", "订 单 管 理")).setup();
        c.pause().resume();
        resumed.countDown();
        waitUntil(() -> server.calls.stream().filter(call -> "getorder".equals(call.get("name"))).count() == 2);
        settle(300);
        assertEquals(1, ((ListView) c.get().findViewById(R.id.listview_message)).getAdapter().getCount());
        // This controller was built here rather than through open, so the test tears it down
        // itself.
        c.pause().stop().destroy();
    }

    @Test
    public void timedChargeIsSetWithinItsWindowListedAndCancelled() {
        login("1");
        MainActivity main = open("定 时 充 电");
        String first = text(main, R.id.charging_start_time_text);
        click(main.findViewById(R.id.charging_start_time));
        Dialog picker = dialog();
        NumberPicker wheel = find(picker.getWindow().getDecorView(), NumberPicker.class);
        wheel.setValue(wheel.getMaxValue());
        click(find(picker.getWindow().getDecorView(), Button.class));
        String last = DateUtils.format(DateUtils.addDays(DateUtils.parse(first, "yyyy-MM-dd HH:mm"), 2), "yyyy-MM-dd HH:mm");
        assertEquals(last, text(main, R.id.charging_start_time_text));
        // Comparing strings works here because the format is zero-padded with the largest unit
        // first. The check shows the first offered start is later than now.
        assertTrue(first.compareTo(DateUtils.format(new Date(), "yyyy-MM-dd HH:mm")) > 0);
        click(main.findViewById(R.id.bn_submit));
        waitUntil(() -> "设置定时充电成功,可到定时任务中查看详情".equals(toast()));
        assertTrue(main.isFinishing());
        // The timer saved on the server for terminal 101 carries the picked start time.
        assertEquals(last, server.find("timerCharges", "terminalId", "101").getString("startTime"));

        MainActivity tasks = open("定 时 任 务");
        ListView list = tasks.findViewById(R.id.timing_listView);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        click(list.getAdapter().getView(0, null, list).findViewById(R.id.timing_item_cancel));
        waitUntil(() -> "取消定时任务成功".equals(toast()));
        // After a cancel, the server's timer row has state 2, and the task page closes.
        assertEquals(2, server.find("timerCharges", "terminalId", "101").getIntValue("state"));
        assertTrue(tasks.isFinishing());
    }

    @Test
    public void unreadableTaskRepliesSayTheRequestFailed() {
        login("1");
        // A pending timer row (state 0) is seeded straight into the server table, so the task list
        // has one row to cancel.
        server.table("timerCharges").add(new JSONObject().fluentPut("id", "1").fluentPut("userId", "1")
                .fluentPut("terminalId", "101").fluentPut("state", 0).fluentPut("startTime", "2030-01-01 10:00"));
        server.on("cancelChargeTrans", (p, f) -> "not json");
        MainActivity tasks = open("定 时 任 务");
        ListView list = tasks.findViewById(R.id.timing_listView);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        click(list.getAdapter().getView(0, null, list).findViewById(R.id.timing_item_cancel));
        waitUntil(() -> "请求失败，请稍后重试".equals(toast()));
        // Unlike a successful cancel, an unreadable reply leaves the task page open.
        assertFalse(tasks.isFinishing());

        ShadowToast.reset();
        // This time the task list request itself returns non-JSON, and opening the page shows the
        // same failure toast.
        server.on("queryUserAllChargeTrans", (p, f) -> "not json");
        open("定 时 任 务");
        waitUntil(() -> "请求失败，请稍后重试".equals(toast()));
    }

    @Test
    public void timedChargeRefusedWithAnUnfinishedOrderAndNoTasksSaysSo() {
        login("1");
        MainActivity tasks = open("定 时 任 务");
        // With no timers, the task page says so in a toast.
        waitUntil(() -> "暂无定时任务".equals(toast()));
        trade("1", 60, "2.00");
        MainActivity main = open("定 时 充 电");
        click(main.findViewById(R.id.bn_submit));
        waitUntil(() -> "有未完成的订单，不允许充电".equals(toast()));
        // The refused submit leaves no timer row on the server.
        assertEquals(0, server.table("timerCharges").size());
    }
}
