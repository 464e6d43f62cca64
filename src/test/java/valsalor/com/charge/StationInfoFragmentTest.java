/*
 * Robolectric tests for the station detail page, the collection list, and navigating from a
 * station to the map. `openStation` sets the static selected station id, opens the page, and waits
 * until the info block becomes visible. That block stays invisible when loading fails. `image`
 * reads the resource id a drawable was created from, so icons can be compared by resource.
 * Collection tests log in first and check both the icon state and the server's `collects` table.
 */
package valsalor.com.charge;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.baidu.mapapi.map.TextureMapView;

import org.junit.Before;
import org.junit.Test;

import java.util.concurrent.CountDownLatch;

import valsalor.com.activity.MainActivity;
import valsalor.com.util.ApiClient;
import valsalor.com.util.AppConfig;

import com.alibaba.fastjson.JSONObject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StationInfoFragmentTest extends PageCase {
    @Before
    public void nearTheFirstStation() {
        AppConfig.setLocation("117.020000", "36.660000");
        AppConfig.setStationSelected(false);
    }

    private MainActivity openStation(String id) {
        // The page reads the static id when it opens, so the id must be set before `open`.
        AppConfig.selectedStationId = id;
        open("充 电 站");
        waitUntil(() -> main.findViewById(R.id.station_info_div).getVisibility() == View.VISIBLE);
        return main;
    }

    private int image(int id) {
        // Robolectric's drawable shadow remembers the resource id a drawable came from, which
        // makes icons comparable as plain ints.
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void stationPageShowsTheStationAndItsTerminalsOpenTheirPage() {
        openStation("3");
        assertEquals("西客站充电站", text(R.id.msg_head_item));
        assertEquals("济南市槐荫区齐鲁大道6号", text(R.id.msg_detail_item));
        assertEquals("￥1.50/KWh", text(R.id.msg_price_item));
        assertEquals("混合", text(R.id.msg_type_item));
        assertEquals("1", text(R.id.msg_zlc_item));
        assertEquals("有空闲", text(R.id.msg_jlstate_item));
        assertEquals(View.VISIBLE, main.findViewById(R.id.msg_jlc_div).getVisibility());
        assertEquals(R.drawable.s3, image(R.id.img_msg_item));
        // This is the distance in kilometres from the location set before each test to this
        // station, with two decimals.
        assertEquals("11.66", text(R.id.range));
        assertEquals(R.drawable.icon_uncollect, image(R.id.collect_img));
        assertEquals("2号桩", row(R.id.terminal_listView, 1, R.id.row_title));

        ListView terminals = (ListView) main.findViewById(R.id.terminal_listView);
        // A null view is enough, since the click handler uses only the position. Row 1 is the
        // station's second terminal, id "302".
        terminals.performItemClick(null, 1, 1);
        settle(100);
        assertEquals("302", AppConfig.terminalId);
        assertEquals("充 电 终 端", MainActivity.currFragTag);
    }

    @Test
    public void collectAndUncollectToggleAndTheCollectionListsIt() {
        login("1");
        openStation("1");
        click(main.findViewById(R.id.collect_img));
        waitUntil(() -> "添加收藏成功！".equals(toast()));
        assertEquals(R.drawable.icon_collect, image(R.id.collect_img));

        open("我 的 收 藏");
        waitUntil(() -> ((ListView) main.findViewById(R.id.listview_message)).getAdapter().getCount() == 1);
        assertEquals("泉城广场充电站", row(R.id.listview_message, 0, R.id.row_title));
        // Station 1 lies about 0.14 km from the test location, and this appears after two spaces
        // in the row's extra text.
        assertTrue(row(R.id.listview_message, 0, R.id.row_extra).endsWith("  0.14km"));

        openStation("1");
        assertEquals(R.drawable.icon_collect, image(R.id.collect_img));
        click(main.findViewById(R.id.collect_img));
        waitUntil(() -> "取消收藏成功！".equals(toast()));
        assertEquals(R.drawable.icon_uncollect, image(R.id.collect_img));
        // Uncollecting removes the row on the server, not only the icon state.
        assertTrue(server.table("collects").isEmpty());
    }

    @Test
    public void loggedOutCollectLeadsToLogIn() {
        openStation("1");
        click(main.findViewById(R.id.collect_img));
        assertEquals("您还未登录，请先登录！", toast());
        // A logged-out collect tap shows the login toast and switches to the login page.
        assertEquals("登　　录", text(R.id.midle_title));
        assertTrue(server.table("collects").isEmpty());
    }

    @Test
    public void navigateOpensTheMapOnTheStationOrSaysWhyNot() {
        openStation("2");
        // Location states "2" and "3" each give a different locating toast, and neither leaves the
        // page.
        AppConfig.setLocationState("2");
        click(main.findViewById(R.id.bn_navigate));
        assertEquals("定位失败，请检查网络是否通畅!", toast());
        AppConfig.setLocationState("3");
        click(main.findViewById(R.id.bn_navigate));
        assertEquals("定位失败，请检查是否打开GPS，并添加应用权限!", toast());

        AppConfig.setLocationState("0");
        click(main.findViewById(R.id.bn_navigate));
        assertEquals("地 图 寻 桩", MainActivity.currFragTag);
        waitUntil(() -> main.findViewById(R.id.info_window) != null && main.findViewById(R.id.info_window).getVisibility() == View.VISIBLE);
        assertEquals("高新区充电站", text(R.id.station_name));
        // The map is centred on station 2's longitude, 117.13, compared with a 1e-9 tolerance.
        assertEquals(117.13, ((TextureMapView) main.findViewById(R.id.id_bmapView)).getMap().getMapStatus().target.longitude, 1e-9);
    }

    @Test
    public void serverDownShowsTheErrorOnEachPage() {
        server.stop();
        AppConfig.selectedStationId = "1";
        open("充 电 站");
        waitUntil(() -> ApiClient.errorMessage.equals(toast()));
        // A failed load leaves the info block invisible instead of showing stale or empty fields.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.station_info_div).getVisibility());
        login("1");
        open("我 的 收 藏");
        // The wait also requires the activity not to be finishing, so the error must not close the
        // page.
        waitUntil(() -> ApiClient.errorMessage.equals(toast()) && !main.isFinishing());
        assertEquals(0, ((ListView) main.findViewById(R.id.listview_message)).getAdapter().getCount());
    }

    @Test
    public void collectAnswersWithoutHoldingThePage() throws Exception {
        login("1");
        openStation("1");
        // The collect answer "0" is held back. Until it is released, the icon must still show
        // uncollected.
        CountDownLatch answer = hold("dealcollect", "0");
        click(main.findViewById(R.id.collect_img));
        // This check runs before the latch is released. If the click waited for the answer, it
        // would never return.
        assertEquals(R.drawable.icon_uncollect, image(R.id.collect_img));
        answer.countDown();
        waitUntil(() -> "添加收藏成功！".equals(toast()));
        assertEquals(R.drawable.icon_collect, image(R.id.collect_img));
    }

    @Test
    public void withoutALocationTheCollectionStillListsTheStations() {
        login("1");
        // With an empty location, a collect row is seeded by the user's `loginId` straight into
        // the server table.
        AppConfig.setLocation("", "");
        JSONObject collect = new JSONObject();
        collect.put("loginName", server.find("users", "id", "1").getString("loginId"));
        collect.put("stationId", "2");
        server.table("collects").add(collect);
        open("我 的 收 藏");
        waitUntil(() -> ((ListView) main.findViewById(R.id.listview_message)).getAdapter().getCount() == 1);
        assertEquals("高新区充电站", row(R.id.listview_message, 0, R.id.row_title));
    }
}
