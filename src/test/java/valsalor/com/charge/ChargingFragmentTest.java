/*
 * Drives the home screen FunctionHomeActivity against the server: loading banner, activities and
 * news, pull to refresh, the fallback when the server is stopped, links that open the detail page,
 * picking a city, and logged-out buttons that lead to login. Before each test, freshHome marks
 * banner, activities and news as needing a refresh and sets the city to 济南 with code 370100.
 * loaded waits until the news list shows two rows, the banner has a child and the activity block
 * is visible. tapBanner clicks the first banner child and returns the AppConfig.webUrl the click
 * left behind.
 */
package valsalor.com.charge;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;

import valsalor.com.AppCase;
import valsalor.com.activity.FunctionHomeActivity;
import valsalor.com.activity.MainActivity;
import valsalor.com.citysearch.LetterSortActivity;
import valsalor.com.util.AppConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChargingFragmentTest extends AppCase {

    /**
     * Prefix of news detail links; the tests compare AppConfig.webUrl and loaded URLs against it
     * plus a news id.
     */
    static final String NEWS = "http://portal.example/android/shownews/";

    @Before
    public void freshHome() {
        // These are static fields, so they are set again before each test to keep state from an
        // earlier test out.
        AppConfig.bannerNeedRefresh = true;
        AppConfig.actNeedRefresh = true;
        AppConfig.newsNeedRefresh = true;
        AppConfig.cityName = "济南";
        AppConfig.cityCode = "370100";
        // currentPage is static on FunctionHomeActivity, so it is cleared here as well.
        FunctionHomeActivity.currentPage = "";
    }

    static FunctionHomeActivity home() {
        return Robolectric.buildActivity(FunctionHomeActivity.class).setup().get();
    }

    static int newsRows(Activity home) {
        ListView list = home.findViewById(R.id.news_lv);
        // Header and footer views are counted by the adapter, so they are subtracted; for example,
        // one header, no footer and an adapter count of 3 leave 2 news rows.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private FunctionHomeActivity loaded() {
        FunctionHomeActivity home = home();
        // Loading is asynchronous, so the wait covers all three parts; 2 is the starting row
        // count, and pullingDownReloads adds one row and waits for 3.
        waitUntil(() -> newsRows(home) == 2 && ((ViewGroup) home.findViewById(R.id.view_flow)).getChildCount() > 0
                && home.findViewById(R.id.act_con).getVisibility() == View.VISIBLE);
        return home;
    }

    private String tapBanner(FunctionHomeActivity home) {
        click(((ViewGroup) home.findViewById(R.id.view_flow)).getChildAt(0));
        // The banner click starts the detail page, whose title extra is checked here; the link
        // itself travels through the static AppConfig.webUrl, not the intent.
        assertEquals("详 细 页 面", shadowOf(home).getNextStartedActivity().getStringExtra("chargingFunDetail"));
        return AppConfig.webUrl;
    }

    @Test
    public void showsBannerActivitiesAndNewsAndTheBannerAdvances() {
        FunctionHomeActivity home = loaded();
        assertEquals("充电送积分", ((TextView) home.findViewById(R.id.new1_title)).getText().toString());
        assertEquals("预约活动", ((TextView) home.findViewById(R.id.new3_name)).getText().toString());
        assertEquals("济南", ((TextView) home.findViewById(R.id.city_name_up)).getText().toString());
        assertEquals(NEWS + "11", tapBanner(home));
        // Idling the main looper for 4.5 seconds lets the banner advance, so the first child now
        // links to id 12 instead of 11.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertEquals(NEWS + "12", tapBanner(home));
    }

    @Test
    public void pullingDownReloads() throws Exception {
        FunctionHomeActivity home = loaded();
        // A third news row is put straight into the server's table, so only a reload can show it.
        server.table("news").add(JSON.parseObject(
                "{\"id\":\"33\",\"newsType\":\"2\",\"title\":\"新站\",\"time\":\"2026-12-10\",\"name\":\"新闻\",\"img\":\"/n.png\"}"));
        SwipeRefreshLayout refresh = home.findViewById(R.id.refresh_lay);
        // The refresh listener is read by reflection from SwipeRefreshLayout's private mListener
        // field and called directly, the same callback a pull-down gesture triggers.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // The reload is done once the list has 3 rows and the spinner has stopped.
        waitUntil(() -> newsRows(home) == 3 && !refresh.isRefreshing());
    }

    @Test
    public void serverDownShowsTheFallbackBannerAndNoData() {
        // With the server stopped, the page's loads fail and it shows the 无数据 toast.
        server.stop();
        FunctionHomeActivity home = home();
        waitUntil(() -> "无数据".equals(toast()));
        assertEquals("banner_def", home.getResources().getResourceEntryName(2130837582));
        ImageView banner = (ImageView) ((ViewGroup) home.findViewById(R.id.view_flow)).getChildAt(0);
        // The fallback image is set asynchronously, so the test waits for a drawable before
        // checking the other parts.
        waitUntil(() -> banner.getDrawable() != null);
        assertEquals(View.GONE, home.findViewById(R.id.act_con).getVisibility());
        assertEquals(0, newsRows(home));
    }

    @Test
    public void newsRowAndActivityItemOpenTheDetailPageOnTheirLink() {
        FunctionHomeActivity home = loaded();
        ListView list = home.findViewById(R.id.news_lv);
        ListAdapter adapter = list.getAdapter();
        // performItemClick positions include header views, so first + 1 is the second news row.
        int first = list.getHeaderViewsCount();
        list.performItemClick(adapter.getView(first + 1, null, list), first + 1, first + 1);
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals("详 细 页 面", detail.getStringExtra("chargingFunDetail"));
        // The captured intent builds the detail page, which loads the news link into its WebView.
        MainActivity page = Robolectric.buildActivity(MainActivity.class, detail).setup().get();
        assertEquals(NEWS + "32", shadowOf((android.webkit.WebView) page.findViewById(R.id.base_web_web_view)).getLastLoadedUrl());

        // Activity items also pass their link through AppConfig.webUrl.
        click(home.findViewById(R.id.act2_con));
        assertEquals("详 细 页 面", shadowOf(home).getNextStartedActivity().getStringExtra("chargingFunDetail"));
        assertEquals(NEWS + "22", AppConfig.webUrl);
    }

    @Test
    public void detailPageWithoutALinkShowsTheErrorImage() {
        // An empty link makes the detail page show the error image and hide the WebView.
        AppConfig.webUrl = "";
        MainActivity page = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MainActivity.class).putExtra("chargingFunDetail", "详 细 页 面")).setup().get();
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_error).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.base_web_web_view).getVisibility());
    }

    @Test
    public void pickedCityShowsOnTheHomeTab() {
        FunctionHomeActivity home = loaded();
        click(home.findViewById(R.id.search_city_down));
        // The city picker is started for a result, so the request is kept to send the result back
        // by hand later.
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(LetterSortActivity.class.getName(), request.intent.getComponent().getClassName());

        LetterSortActivity cities = Robolectric.buildActivity(LetterSortActivity.class, request.intent).setup().get();
        ListView list = cities.findViewById(R.id.city_lv);
        int qingdao = -1;
        // Rows are found by name rather than position; the matching row is also checked to show
        // the letter header Q.
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if ("青岛".equals(((TextView) row.findViewById(R.id.tv_city_name)).getText().toString())) {
                qingdao = i;
                assertEquals(View.VISIBLE, row.findViewById(R.id.tv_letter).getVisibility());
                assertEquals("Q", ((TextView) row.findViewById(R.id.tv_letter)).getText().toString());
            }
        }
        // Clicking the row sets AppConfig.cityCode and finishes the picker.
        list.performItemClick(null, qingdao, qingdao);
        assertTrue(cities.isFinishing());
        assertEquals("370200", AppConfig.cityCode);

        // The picker's result code is delivered to the home page by hand, after which it shows the
        // new city in both labels.
        shadowOf(home).receiveResult(request.intent, shadowOf(cities).getResultCode(), null);
        assertEquals("青岛", ((TextView) home.findViewById(R.id.city_name_up)).getText().toString());
        assertEquals("青岛", ((TextView) home.findViewById(R.id.city_name_down)).getText().toString());
    }

    @Test
    public void loggedOutTheMessageAndBookingButtonsLeadToLogIn() {
        FunctionHomeActivity home = home();
        // While logged out, each of these four buttons starts the login page and shows the login
        // toast; the map button after the loop needs no login.
        for (int id : new int[] {R.id.msg_con_up, R.id.btn_collection, R.id.btn_book, R.id.btn_discounts}) {
            click(home.findViewById(id));
            assertEquals("登　　录", shadowOf(home).getNextStartedActivity().getStringExtra("chargingFunDetail"));
            assertEquals("您还未登录，请先登录！", toast());
        }
        click(home.findViewById(R.id.btn_map));
        assertEquals("地 图 寻 桩", shadowOf(home).getNextStartedActivity().getStringExtra("chargingFunDetail"));
    }
}
