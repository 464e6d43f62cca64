/*
 * Robolectric tests for the map page of MainActivity, on the Baidu map view. `openMap` opens the
 * page and keeps its BaiduMap in `map`, which `tap` and `markersAt` need, so it must run first in
 * each test. A tap is sent as a down/up touch pair at the screen point the map projection gives
 * for a coordinate. Tests wait for station markers, tap one to show its info window, then check
 * the driving route, navigation intents, server failures and an empty visible area. The user
 * location is placed on the first station before each test.
 */
package valsalor.com.charge;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import valsalor.com.util.ApiClient;
import valsalor.com.util.AppConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchpileFragmentTest extends PageCase {
    /**
     * Set only by `openMap`. It is null until then.
     */
    private BaiduMap map;

    @Before
    public void nearTheFirstStation() {
        // The location sits at 117.02, 36.66. Route tests later look for a marker at exactly these
        // coordinates, which marks the route start.
        AppConfig.setLocation("117.020000", "36.660000");
        AppConfig.setStationSelected(false);
    }

    private void openMap() {
        open("地 图 寻 桩");
        map = ((TextureMapView) main.findViewById(R.id.id_bmapView)).getMap();
    }

    private void tap(LatLng at) {
        // The coordinate is projected to screen pixels, so the tap lands wherever the map
        // currently draws that point.
        Point p = map.getProjection().toScreenLocation(at);
        long now = SystemClock.uptimeMillis();
        // Down and up share one timestamp and one point, so the map sees a tap, not a drag.
        main.findViewById(R.id.id_bmapView).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        main.findViewById(R.id.id_bmapView).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, p.x, p.y, 0));
    }

    @Test
    public void stationsInViewBecomeMarkersAndATapShowsTheStation() {
        openMap();
        // Three stations lie in the initial view, so three markers are expected before any tap.
        waitUntil(() -> map.getMarkers().size() == 3);
        tap(new LatLng(36.661, 117.021));
        waitUntil(() -> main.findViewById(R.id.info_window).getVisibility() == View.VISIBLE);
        assertEquals("泉城广场充电站", text(R.id.station_name));
        assertEquals("直流:充电桩:2    空闲:2  ", text(R.id.station_zl));
        // This station has only one kind of terminal, so the block for the other kind is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.station_jl_div).getVisibility());

        click(main.findViewById(R.id.station_info));
        assertEquals("1", AppConfig.selectedStationId);
        assertEquals("充 电 站", main.getFragmentManager().findFragmentById(R.id.main_fragment_content).getTag());
    }

    @Test
    public void routeFromTheLocationAndNavigationToTheStation() {
        // The URI carries the tapped station's latitude,longitude twice. Registering a resolver
        // for it lets the navigation intent start under Robolectric's package manager.
        Intent geo = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("geo:36.678,117.13?q=36.678,117.13"));
        ResolveInfo navApp = new ResolveInfo();
        navApp.activityInfo = new android.content.pm.ActivityInfo();
        navApp.activityInfo.packageName = "nav.app";
        navApp.activityInfo.name = "Nav";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(geo, navApp);
        openMap();
        waitUntil(() -> map.getMarkers().size() == 3);
        tap(new LatLng(36.678, 117.13));
        waitUntil(() -> main.findViewById(R.id.info_window).getVisibility() == View.VISIBLE);
        assertEquals("交流:充电桩:1    空闲:1  ", text(R.id.station_jl));

        click(main.findViewById(R.id.driver_line));
        // A route marker appears at the user's location, 117.02/36.66, which is the route start.
        waitUntil(() -> map.getMarkers().stream().anyMatch(m -> m.getPosition().longitude == 117.02 && m.getPosition().latitude == 36.66));

        click(main.findViewById(R.id.navigation_map));
        assertEquals(geo.getData(), shadowOf(main).getNextStartedActivity().getData());
    }

    private long markersAt(double lng, double lat) {
        // Exact double equality is used, so the coordinates must match the marker positions to the
        // last bit.
        return map.getMarkers().stream().filter(m -> m.getPosition().longitude == lng && m.getPosition().latitude == lat).count();
    }

    @Test
    public void stationsStayTappableUnderARouteAndANewRouteReplacesIt() {
        openMap();
        waitUntil(() -> map.getMarkers().size() == 3);
        tap(new LatLng(36.678, 117.13));
        waitUntil(() -> main.findViewById(R.id.info_window).getVisibility() == View.VISIBLE);
        click(main.findViewById(R.id.driver_line));
        // One marker at the start shows that the first route was drawn. The short settle lets it
        // finish before the next tap.
        waitUntil(() -> markersAt(117.02, 36.66) == 1);
        settle(300);

        tap(new LatLng(36.67, 116.89));
        waitUntil(() -> "西客站充电站".equals(text(R.id.station_name)));
        click(main.findViewById(R.id.driver_line));
        // Three markers at the new station's coordinates appear once the second route is drawn.
        waitUntil(() -> markersAt(116.89, 36.67) == 3);
        // There is still exactly one start marker, so the old route was replaced, not added to.
        assertEquals(1, markersAt(117.02, 36.66));
    }

    @Test
    public void anUnreadableStationListSaysTheRequestFailed() {
        // The station-list handler answers with non-JSON, which must produce the request-error
        // string toast.
        server.on("getstationlist", (p, f) -> "not json");
        openMap();
        waitUntil(() -> main.getString(R.string.request_error).equals(toast()));
    }

    @Test
    public void aFullStationAndWithoutAFixRouteAndNavigationSayLocatingFailed() {
        // Both terminals of station 1 get non-free states, so its free count is 0 and the full
        // icon is shown.
        server.find("terminals", "id", "101").put("state", "2");
        server.find("terminals", "id", "102").put("state", "3");
        openMap();
        waitUntil(() -> map.getMarkers().size() == 3);
        tap(new LatLng(36.661, 117.021));
        waitUntil(() -> main.findViewById(R.id.info_window).getVisibility() == View.VISIBLE);
        assertEquals("直流:充电桩:2    空闲:0  ", text(R.id.station_zl));
        assertEquals(R.drawable.icon_full_w, shadowOf(((android.widget.ImageView) main.findViewById(R.id.station_icon)).getDrawable()).getCreatedFromResId());
        AppConfig.setLocationState("3");
        // The marker count is taken before the click, to show that no route is drawn without a
        // fix.
        int before = map.getMarkers().size();
        click(main.findViewById(R.id.driver_line));
        assertEquals("定位失败，请检查GPS或网络！", toast());
        settle(200);
        assertEquals(before, map.getMarkers().size());
        click(main.findViewById(R.id.navigation_map));
        assertEquals("定位失败，请检查GPS或网络！", toast());
        // No navigation activity is started when locating has failed.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void anEmptyBoxClearsTheMarkersAndServerDownSaysSo() {
        openMap();
        waitUntil(() -> map.getMarkers().size() == 3);
        // Moving far from all stations leaves no station in view, so every marker is removed.
        map.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(new LatLng(30.0, 100.0), 12));
        waitUntil(() -> map.getMarkers().isEmpty());

        server.stop();
        map.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(new LatLng(36.661, 117.021), 12));
        // With the server stopped, moving back shows ApiClient's error message and draws no
        // markers.
        waitUntil(() -> ApiClient.errorMessage.equals(toast()));
        assertTrue(map.getMarkers().isEmpty());
    }
}
