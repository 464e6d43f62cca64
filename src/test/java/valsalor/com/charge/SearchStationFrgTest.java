/*
 * Robolectric tests for the station keyword search that is opened from the home screen's search
 * button. The setup clicks that button once and keeps the resulting intent, so every `search()`
 * call builds a new SearchActivity from the same intent. Each test types into the keyword box,
 * waits for the shared server's answer, and checks the result list, the history list, the title
 * sent to MainActivity and `AppConfig.selectedStationId`. History is kept in the
 * `SP_STATION_SEARCH` shared preferences, so it outlives one SearchActivity. One test holds a
 * server answer back to check what happens when it arrives late.
 */
package valsalor.com.charge;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;

import valsalor.com.AppCase;
import valsalor.com.activity.FunctionHomeActivity;
import valsalor.com.activity.MainActivity;
import valsalor.com.activity.SearchActivity;
import valsalor.com.util.AppConfig;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SearchStationFrgTest extends AppCase {

    private Intent searchIntent;

    @Before
    public void openFromHome() {
        // These are static fields that outlive a single test, so each test resets them to the same
        // city code, no selected station and no current page before the home screen is built.
        AppConfig.cityCode = "370100";
        AppConfig.selectedStationId = "";
        FunctionHomeActivity.currentPage = "";
        FunctionHomeActivity home = Robolectric.buildActivity(FunctionHomeActivity.class).setup().get();
        click(home.findViewById(R.id.search_sta_down));
        // `getNextStartedActivity` removes the intent from the shadow's queue, so it is read once
        // here and kept in a field for later reuse.
        searchIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), searchIntent.getComponent().getClassName());
    }

    private SearchActivity search() {
        return Robolectric.buildActivity(SearchActivity.class, searchIntent).setup().get();
    }

    /** Picks the row and gives the page it opened. */
    private String pick(SearchActivity search, int listId, int row) {
        // The row view is built fresh with `getView(row, null, list)` rather than taken from the
        // laid-out children, so a click works even before any layout pass. Position and id are
        // both passed as `row`.
        ListView list = search.findViewById(listId);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // This is the title extra MainActivity is opened with, the same `chargingFunDetail` key
        // that `WalletTest.open` uses to choose a page.
        return next.getStringExtra("chargingFunDetail");
    }

    private static String name(ListView list, int row) {
        // The row is inflated anew from the adapter, so this reads the adapter's data even if the
        // ListView has not been laid out.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.tv_sta_name)).getText().toString();
    }

    @Test
    public void foundStationOpensItsPageAndStaysInTheHistoryUntilCleared() {
        SearchActivity search = search();
        ((EditText) search.findViewById(R.id.keyword_et)).setText("广场");
        ListView results = search.findViewById(R.id.search_sta_lv);
        // Typing starts a search whose answer arrives later, so the test waits for exactly one
        // matching row before reading it.
        waitUntil(() -> results.getAdapter().getCount() == 1);
        assertEquals("泉城广场充电站", name(results, 0));
        assertEquals("充 电 站", pick(search, R.id.search_sta_lv, 0));
        // "1" is the `stationId` the server returns for this row. Picking a result both opens the
        // station page and records the id.
        assertEquals("1", AppConfig.selectedStationId);

        // The id is cleared here so that the history pick below must set it again by itself.
        AppConfig.selectedStationId = "";
        SearchActivity again = search();
        ListView history = again.findViewById(R.id.his_sta_lv);
        // A new SearchActivity still shows the picked station, which shows that history is stored
        // outside the activity.
        assertEquals(1, history.getAdapter().getCount());
        assertEquals("泉城广场充电站", name(history, 0));
        assertEquals("充 电 站", pick(again, R.id.his_sta_lv, 0));
        assertEquals("1", AppConfig.selectedStationId);

        click(again.findViewById(R.id.clear_his_tv));
        assertEquals(0, history.getAdapter().getCount());
        // A third, fresh activity also shows an empty history, so clearing removed the stored
        // entries and not only the on-screen rows.
        assertEquals(0, ((ListView) search().findViewById(R.id.his_sta_lv)).getAdapter().getCount());
    }

    @Test
    public void noMatchInTheCityOrServerDownSaysNothingWasFound() {
        // With a different city code the same keyword matches no station, so the not-found toast
        // is expected.
        AppConfig.cityCode = "370200";
        SearchActivity search = search();
        ((EditText) search.findViewById(R.id.keyword_et)).setText("泉城");
        waitUntil(() -> "未查询到相关信息！".equals(toast()));

        server.stop();
        AppConfig.cityCode = "370100";
        SearchActivity down = search();
        ((EditText) down.findViewById(R.id.keyword_et)).setText("广场");
        waitUntil(() -> server.calls.size() > 0 && "未查询到相关信息！".equals(toast()));
        assertEquals(0, ((ListView) down.findViewById(R.id.search_sta_lv)).getAdapter().getCount());
    }

    @Test
    public void anUnreadableAnswerSaysNothingWasFound() {
        // The keyword handler now answers with text that is not JSON, and the page must treat it
        // like an empty result.
        server.on("keywordSearchStation", (p, f) -> "not json");
        ((EditText) search().findViewById(R.id.keyword_et)).setText("广场");
        waitUntil(() -> "未查询到相关信息！".equals(toast()));
    }

    @Test
    public void anAnswerForAClearedBoxLeavesTheHistoryAsItIs() throws Exception {
        // History is seeded as `name|id,` entries. Here there is one entry, and picking it later
        // gives station id "3", which shows that the id after `|` is what gets selected.
        RuntimeEnvironment.getApplication().getSharedPreferences("SP_STATION_SEARCH", 0).edit()
                .putString("SP_STATION_SEARCH", "西客站充电站|3,").commit();
        // The latch returned by `hold` is counted down only after the box is cleared. So this
        // answer, with station 1, comes back for a keyword that is no longer typed.
        CountDownLatch answer = hold("keywordSearchStation", "{\"result\":\"1\",\"message\":[{\"stationId\":\"1\",\"stationName\":\"泉城广场充电站\"}]}");
        SearchActivity search = search();
        EditText box = search.findViewById(R.id.keyword_et);
        box.setText("广场");
        // The wait lasts until the server has recorded a call with keyword 广场, so the request is
        // in flight before the box is emptied.
        waitUntil(() -> server.calls.stream().anyMatch(c -> "广场".equals(c.get("keyWord"))));
        box.setText("");
        answer.countDown();
        // A fixed pause gives the late answer time to reach the page before the history is
        // checked.
        settle(500);
        // Row 0 is still the seeded station with id "3", so the late answer did not replace the
        // history list.
        assertEquals("充 电 站", pick(search, R.id.his_sta_lv, 0));
        assertEquals("3", AppConfig.selectedStationId);
    }
}
