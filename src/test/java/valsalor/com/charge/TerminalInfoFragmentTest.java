/*
 * Robolectric tests for the terminal detail page. `openTerminal` sets the static terminal id and
 * opens the page, and each test waits for the terminal's type or name to appear before acting. The
 * page shows info, prices and bookings on two switchable blocks, and follows server-side state
 * changes while open. Its buttons fill `AppConfig.terminalParams`, `systemId` or `bespeakSets`
 * before moving to the charge, timed-charge or booking pages, and a logged-out charge tap leads to
 * login instead.
 */
package valsalor.com.charge;

import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;

import org.junit.Test;

import valsalor.com.util.AppConfig;

import static org.junit.Assert.assertEquals;

public class TerminalInfoFragmentTest extends PageCase {
    private void openTerminal(String id) {
        // The page reads this static id when it opens, so it is set before `open`.
        AppConfig.terminalId = id;
        open("充 电 终 端");
    }

    @Test
    public void terminalPageShowsItsInfoPricesBookingsAndLiveState() {
        // A booking row for terminal 101 is seeded directly into the server table, so the booking
        // block has one row to show.
        server.table("bookings").add(JSON.parseObject("{\"id\":\"1\",\"terminalId\":\"101\",\"state\":\"1\","
                + "\"startTime\":\"2026-12-16 14:00\",\"endTime\":\"2026-12-16 15:00\"}"));
        openTerminal("101");
        // The name and the free state are both awaited before the other fields are read.
        waitUntil(() -> "1号桩".equals(text(R.id.terminal_name)) && "空闲".equals(text(R.id.terminal_state)));
        assertEquals("S01", text(R.id.system_code));
        assertEquals("T0101", text(R.id.terminal_code));
        assertEquals("直流", text(R.id.terminal_type));
        assertEquals(2, ((ListView) main.findViewById(R.id.terminal_price_listView)).getAdapter().getCount());
        assertEquals("08:00-24:00", row(R.id.terminal_price_listView, 1, R.id.row_detail));

        click(main.findViewById(R.id.terminal_book_title));
        assertEquals(View.VISIBLE, main.findViewById(R.id.terminal_book_div).getVisibility());
        // Opening the booking block hides the price block, so only one is visible at a time.
        assertEquals(View.GONE, main.findViewById(R.id.terminal_price_div).getVisibility());
        assertEquals("2026-12-16 14:00 至 2026-12-16 15:00", row(R.id.terminal_book_listView, 0, R.id.row_title));

        // The server row is changed while the page is open and the text follows, so the page
        // re-reads the terminal while shown.
        server.find("terminals", "id", "101").put("state", "2");
        waitUntil(() -> "充电中".equals(text(R.id.terminal_state)));
        // A `txState` of "1" shows offline even though `state` is still "2".
        server.find("terminals", "id", "101").put("txState", "1");
        waitUntil(() -> "离线".equals(text(R.id.terminal_state)));
    }

    @Test
    public void chargeTimedAndBookFillTheTerminalParamsAndOpenTheirPages() {
        openTerminal("201");
        waitUntil(() -> "交流".equals(text(R.id.terminal_type)));
        click(main.findViewById(R.id.btn_to_charging));
        assertEquals("您还未登录，请先登录！", toast());
        assertEquals("登　　录", text(R.id.midle_title));

        login("1");
        openTerminal("201");
        waitUntil(() -> "交流".equals(text(R.id.terminal_type)));
        click(main.findViewById(R.id.btn_to_charging));
        // Terminal id and station name are copied into the shared params before the order page
        // opens.
        assertEquals("201", AppConfig.terminalParams.get("terminalId"));
        assertEquals("高新区充电站", AppConfig.terminalParams.get("stationName"));
        assertEquals("订 单 编 辑", text(R.id.midle_title));

        openTerminal("201");
        waitUntil(() -> "交流".equals(text(R.id.terminal_type)));
        click(main.findViewById(R.id.btn_to_timing));
        assertEquals("定 时 充 电", text(R.id.midle_title));
        assertEquals("S02", AppConfig.systemId);

        // Booking settings are answered with two entries, and both end up in
        // `AppConfig.bespeakSets`.
        server.on("getChargeBookSet", (p, f) -> "[{\"type\":1,\"value\":\"5\",\"unit\":\"元\"},{\"type\":6,\"value\":\"2\",\"unit\":\"小时\"}]");
        openTerminal("201");
        waitUntil(() -> "交流".equals(text(R.id.terminal_type)));
        click(main.findViewById(R.id.btn_to_bespeak));
        waitUntil(() -> "预 约 申 请".equals(text(R.id.midle_title)));
        assertEquals(2, AppConfig.bespeakSets.size());
        assertEquals("201", AppConfig.terminalParams.get("terminalId"));
    }

    @Test
    public void unreadableBookingSettingsSayTheRequestFailed() {
        login("1");
        server.on("getChargeBookSet", (p, f) -> "not json");
        openTerminal("101");
        waitUntil(() -> "直流".equals(text(R.id.terminal_type)));
        click(main.findViewById(R.id.btn_to_bespeak));
        // Booking settings that are not JSON give the request-failed toast.
        waitUntil(() -> "请求失败，请稍后重试".equals(toast()));
    }

    @Test
    public void serverDownSaysTheRequestFailed() {
        server.stop();
        openTerminal("101");
        waitUntil(() -> "请求失败，请稍后重试".equals(toast()));
        // With the server stopped, the name field stays empty.
        assertEquals("", text(R.id.terminal_name));
    }
}
