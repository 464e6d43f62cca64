/*
 * Tests the booking pages MainActivity hosts: applying to book a charging terminal, the user's
 * bookings sorted into tabs, and a booking's detail with cancellation. openApply fills AppConfig
 * the way a terminal page would before opening the apply page, and book creates bookings straight
 * through ApiClient without the UI. find, pick, collect and dialogText walk the latest dialog's
 * view tree to drive the time picker and read what a dialog says. Expected counts, transids and
 * amounts come from the server's initial bookings plus the one a test adds, which the tests expect
 * as BK7.
 */
package valsalor.com.charge;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import valsalor.com.AppCase;
import valsalor.com.activity.MainActivity;
import valsalor.com.bean.BespeakBean;
import valsalor.com.bean.BespeakSet;
import valsalor.com.util.ApiClient;
import valsalor.com.util.AppConfig;
import valsalor.com.util.DateUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BespeakTest extends AppCase {
    /**
     * One pattern, to the minute, both parses and formats every booking time.
     */
    private static final String FORMAT = "yyyy-MM-dd HH:mm";
    /**
     * The activity most recently opened by open; text reads its fields.
     */
    private MainActivity main;

    private MainActivity open(String title) {
        main = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MainActivity.class).putExtra("chargingFunDetail", title)).setup().get();
        return main;
    }

    /** The booking page as the free terminal 101's page opens it: its params and the booking sets. */
    private void openApply() {
        // The apply page reads these AppConfig values, so all of them are set before it opens.
        login("1");
        AppConfig.terminalId = "101";
        AppConfig.systemId = "S01";
        AppConfig.terminalParams.put("stationName", "泉城广场充电站");
        AppConfig.terminalParams.put("systemName", "S01");
        AppConfig.terminalParams.put("terminalName", "1号桩");
        AppConfig.bespeakSets = new ArrayList<BespeakSet>();
        // The booking sets are fetched synchronously through ApiClient on the test thread and
        // wrapped as BespeakSet objects.
        JSONArray sets = JSON.parseArray(ApiClient.request("getChargeBookSet", new ArrayList<NameValuePair>()));
        for (int i = 0; i < sets.size(); i++) {
            AppConfig.bespeakSets.add(new BespeakSet(sets.getJSONObject(i)));
        }
        open("预 约 申 请");
    }

    private <T extends View> T find(View root, Class<T> type) {
        // Depth-first search that answers the first view of the type, the root included, or null;
        // the loop condition stops at views that are not groups.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Picks the time at the index on the open time picker; answers its first and last times. */
    private String[] pick(int index) {
        // The open time picker is the latest dialog; its first NumberPicker is the wheel and its
        // first Button is clicked to confirm.
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        NumberPicker wheel = find(picker, NumberPicker.class);
        String[] times = wheel.getDisplayedValues();
        // With one-minute steps from index 0, as the start test expects, index 10 is ten minutes
        // after the first offered time.
        wheel.setValue(index);
        click(find(picker, Button.class));
        // The window bounds are read before the click closes the dialog.
        return new String[]{times[0], times[times.length - 1]};
    }

    private String dialogText() {
        // Joins every TextView's text in the latest dialog in tree order, so callers check for a
        // phrase with contains.
        StringBuilder text = new StringBuilder();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        return text.toString();
    }

    private void collect(View view, StringBuilder text) {
        if (view instanceof TextView) {
            text.append(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), text);
        }
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private long calls(String name) {
        return server.calls.stream().filter(c -> name.equals(c.get("name"))).count();
    }

    private static String later(String time, int minutes) {
        // Shifts a formatted time by whole minutes: 10:50 plus 20 gives 11:10, and negative
        // minutes go back.
        return DateUtils.format(DateUtils.addMinutes(DateUtils.parse(time, FORMAT), minutes), FORMAT);
    }

    /** Books terminal 102 for user 1 through the server, starting at the given time. */
    private void book(String start) {
        // A one-hour booking of terminal 102 for user 1, made through addUserChargeBook rather
        // than the apply page.
        ApiClient.request("addUserChargeBook", Arrays.<NameValuePair>asList(new BasicNameValuePair("userId", "1"),
                new BasicNameValuePair("loginId", "13800000001"), new BasicNameValuePair("terminalId", "102"),
                new BasicNameValuePair("startTime", start), new BasicNameValuePair("endTime", later(start, 60))));
    }

    private ListView openList(int tab) {
        // Waits for the first list reply to install an adapter, then switches tabs; the same
        // ListView serves every tab.
        open("我 的 预 约");
        ListView list = (ListView) main.findViewById(R.id.bespeak_listView);
        waitUntil(() -> list.getAdapter() != null);
        click(main.findViewById(tab));
        return list;
    }

    private void openDetail(int tab, int position) {
        ListView list = openList(tab);
        // A null view still reaches the item click listener; the detail has loaded once
        // bespeak_state exists.
        list.performItemClick(null, position, position);
        waitUntil(() -> main.findViewById(R.id.bespeak_state) != null);
    }

    private void confirmCancel() {
        // Cancel asks for confirmation first; only its positive button sends the request.
        click(main.findViewById(R.id.btn_cancel_bespeak));
        assertTrue(dialogText().contains("确定取消该条预约"));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void bookingAFreeTerminalPicksTimesInTheirWindowsAndPollsUntilSubmitted() {
        openApply();
        String defaultStart = text(R.id.charging_start_time_text);
        click(main.findViewById(R.id.charging_start_time));
        // The start window runs from the default start to two hours later; picking index 10 moves
        // the start ten minutes, and the end picker opens at once.
        String[] startWindow = pick(10);
        assertEquals(defaultStart, startWindow[0]);
        assertEquals(later(defaultStart, 120), startWindow[1]);
        String start = later(defaultStart, 10);
        // The end window runs from the chosen start to four hours after it; index 90 ends the
        // booking 90 minutes after start.
        String[] endWindow = pick(90);
        assertEquals(start, endWindow[0]);
        assertEquals(later(start, 240), endWindow[1]);
        assertEquals(start, text(R.id.charging_start_time_text));
        assertEquals(later(start, 90), text(R.id.charging_end_time_text));

        // Submitting checks the terminal, books it and polls the result until the success alert
        // shows.
        click(main.findViewById(R.id.bn_submit));
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(dialogText().contains("预约申请提交成功"));
        // The server marks terminal 101 as state 4 and stores BK7 with state 1 and the chosen
        // start.
        assertEquals("4", server.find("terminals", "id", "101").getString("state"));
        JSONObject booking = server.find("bookings", "transid", "BK7");
        assertEquals("101", booking.getString("terminalId"));
        assertEquals("1", booking.getString("state"));
        assertEquals(start, booking.getString("startTime"));
    }

    /** Picks start and end, then a new start with the end picker dismissed (the old end stays), and submits. */
    private String submit(int start, int end, int newStart) {
        // Dismissing the second end picker keeps the end from the first round, so the new start is
        // compared with that old end.
        click(main.findViewById(R.id.charging_start_time));
        pick(start);
        pick(end);
        click(main.findViewById(R.id.charging_start_time));
        pick(newStart);
        ShadowDialog.getLatestDialog().dismiss();
        click(main.findViewById(R.id.bn_submit));
        return toast();
    }

    @Test
    public void equalReversedAndTooLongTimesAreRefusedWithoutAsking() {
        openApply();
        // In minutes from the default start: 0, 30, 30 puts start on the end; 0, 30, 60 puts start
        // at 60 past an end at 30; 120, 240, 0 gives end 360 and start 0, six hours against the
        // four-hour limit.
        assertEquals("起止时间不能相同!", submit(0, 30, 30));
        assertEquals("开始时间不能大于结束时间!", submit(0, 30, 60));
        assertEquals("超出了预约时间限制!最长能预约4小时", submit(120, 240, 0));
        // All three are refused on the page, so neither terminalstate nor addUserChargeBook
        // reached the server.
        assertEquals(0, calls("terminalstate") + calls("addUserChargeBook"));
    }

    @Test
    public void aTerminalNotFreeOrUnknownIsRefused() {
        // Terminal state 2 brings the charging-in-progress refusal; with the server stopped the
        // terminal lookup fails instead, and neither case books.
        server.find("terminals", "id", "101").put("state", "2");
        openApply();
        click(main.findViewById(R.id.bn_submit));
        waitUntil(() -> "该充电枪正在充电中，无法预约！".equals(toast()));

        server.stop();
        click(main.findViewById(R.id.bn_submit));
        waitUntil(() -> "获取终端信息失败！".equals(toast()));
        assertEquals(0, calls("addUserChargeBook"));
    }

    @Test
    public void unreadableBookingRepliesSayTheRequestFailed() {
        openApply();
        // A non-JSON result poll gives ApiClient.errorMessage; toasts are then reset, because the
        // next failure shows the same text, and the terminal is set back to state 0 before the
        // non-JSON booking reply.
        server.on("getChargeBookResult", (p, f) -> "not json");
        click(main.findViewById(R.id.bn_submit));
        waitUntil(() -> ApiClient.errorMessage.equals(toast()));

        ShadowToast.reset();
        server.find("terminals", "id", "101").put("state", "0");
        server.on("addUserChargeBook", (p, f) -> "not json");
        click(main.findViewById(R.id.bn_submit));
        waitUntil(() -> ApiClient.errorMessage.equals(toast()));
    }

    @Test
    public void myBookingsSortsTheBookingsIntoTheTabsByState() {
        login("1");
        // A start 30 minutes from now keeps the new booking upcoming, so it lands in the
        // bespeak_org_div tab.
        String start = later(DateUtils.format(new Date(), FORMAT), 30);
        book(start);
        ListView list = openList(R.id.bespeak_org_div);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("泉城广场充电站", ((TextView) row.findViewById(R.id.station_name)).getText().toString());
        assertEquals(start + " 至 " + later(start, 60), ((TextView) row.findViewById(R.id.bespeak_time)).getText().toString());
        // Each pair is a tab id and the row count the server's initial bookings give it.
        int[][] tabs = {{R.id.bespeak_no_div, 2}, {R.id.bespeak_use_div, 3}, {R.id.bespeak_out_div, 1}};
        for (int[] tab : tabs) {
            click(main.findViewById(tab[0]));
            assertEquals(tab[1], list.getAdapter().getCount());
        }
        // After the loop the list shows the bespeak_out_div tab, whose first item is BK3.
        assertEquals("BK3", ((BespeakBean) list.getAdapter().getItem(0)).getTransid());
    }

    @Test
    public void listServerDownShowsTheRequestError() {
        login("1");
        server.stop();
        open("我 的 预 约");
        waitUntil(() -> "请求失败，请稍后重试".equals(toast()));
    }

    @Test
    public void cancellingABookingConfirmsPollsAndMovesItToCancelled() {
        login("1");
        book(later(DateUtils.format(new Date(), FORMAT), 30));
        openDetail(R.id.bespeak_org_div, 0);
        assertEquals("泉城广场充电站", text(R.id.station_name));
        assertEquals("2号桩", text(R.id.terminal_name));
        assertEquals("正常预约", text(R.id.bespeak_state));
        // order_info_div stays hidden for a booking that has no charge.
        assertEquals(View.GONE, main.findViewById(R.id.order_info_div).getVisibility());
        confirmCancel();
        waitUntil(() -> "预约取消成功".equals(toast()));
        assertTrue(main.isFinishing());
        // Cancelling puts terminal 102 back to state 0 on the server.
        assertEquals("0", server.find("terminals", "id", "102").getString("state"));

        ListView list = openList(R.id.bespeak_use_div);
        // The cancelled booking joins the bespeak_use_div tab as its fourth item, after the three
        // already there.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("BK7", ((BespeakBean) list.getAdapter().getItem(3)).getTransid());
    }

    @Test
    public void anOverdueBookingWarnsWithItsFeeBeforeCancelling() {
        login("1");
        // A start 30 minutes ago makes the booking overdue, so the first confirm is followed by a
        // fee warning of 5.0 that needs its own confirm; the server then records bookcost 5.
        book(later(DateUtils.format(new Date(), FORMAT), -30));
        openDetail(R.id.bespeak_org_div, 0);
        confirmCancel();
        waitUntil(() -> dialogText().contains("需支付逾期费(5.0元)"));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        waitUntil(() -> "预约取消成功".equals(toast()));
        assertEquals("5", server.find("bookings", "transid", "BK7").getString("bookcost"));
    }

    @Test
    public void aBookingNoLongerLiveOrAServerDownIsNotCancelled() {
        login("1");
        book(later(DateUtils.format(new Date(), FORMAT), 30));
        openDetail(R.id.bespeak_org_div, 0);
        // The detail loaded while the booking was live; setting state 2 behind it makes the server
        // refuse the cancel.
        server.find("bookings", "transid", "BK7").put("state", "2");
        confirmCancel();
        waitUntil(() -> "该条预约的当前状态不允许取消".equals(toast()));

        server.stop();
        confirmCancel();
        waitUntil(() -> "请求失败，请稍后重试".equals(toast()));
        assertFalse(main.isFinishing());
    }

    @Test
    public void unreadableCancelRepliesAreFailures() {
        login("1");
        book(later(DateUtils.format(new Date(), FORMAT), 30));
        openDetail(R.id.bespeak_org_div, 0);
        // A non-JSON result poll gives the cancel-failed toast; the booking is put back to state 1
        // before the next try.
        server.on("getChargeBookResult", (p, f) -> "not json");
        confirmCancel();
        waitUntil(() -> "预约取消失败".equals(toast()));

        server.find("bookings", "transid", "BK7").put("state", "1");
        server.on("cancelChargeBook", (p, f) -> "not json");
        confirmCancel();
        waitUntil(() -> "请求失败，请稍后重试".equals(toast()));

        // Toasts are reset because the overdue-check failure shows the same text as the cancel
        // failure just before; none of the three failures finishes the page.
        ShadowToast.reset();
        server.on("overdueCheck", (p, f) -> "not json");
        confirmCancel();
        waitUntil(() -> "请求失败，请稍后重试".equals(toast()));
        assertFalse(main.isFinishing());
    }

    @Test
    public void chargedAndOverdueBookingsShowTheirAmounts() {
        login("1");
        // The second bespeak_no_div item is charging while overdue by 20 minutes: 15.00 to pay is
        // the 10.00 pre total plus the 5.00 overdue fee.
        openDetail(R.id.bespeak_no_div, 1);
        assertEquals("正在充电(逾期)", text(R.id.bespeak_state));
        assertEquals("12.50元", text(R.id.order_total));
        assertEquals("10.00元", text(R.id.order_pre_total));
        assertEquals("(逾期20分钟)", text(R.id.overdue_time));
        assertEquals("5.00元", text(R.id.overdue_order_total));
        assertEquals("15.00元", text(R.id.order_pay_total));
        assertEquals(View.GONE, main.findViewById(R.id.btn_cancel_bespeak).getVisibility());

        // A booking cancelled after it ran overdue hides the charging section and has only the
        // 5.00 fee to pay.
        openDetail(R.id.bespeak_use_div, 1);
        assertEquals("预约取消(逾期超时)", text(R.id.bespeak_state));
        assertEquals(View.GONE, main.findViewById(R.id.charging_info_div).getVisibility());
        assertEquals("5.00元", text(R.id.order_pay_total));
    }
}
