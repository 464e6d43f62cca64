/*
 * Drives the home activity through Robolectric against the server inherited from AppCase: tab
 * switching and the two-press exit, the version-update dialog, the dialog about an open charge
 * trade, the logged-in heartbeat and the registration check before a page opens. Each test changes
 * the server's data or handlers before start(), because the activity reads them while starting.
 * Answers that arrive on other threads are awaited with waitUntil or settle rather than asserted
 * at once. Results are read from static fields such as FunctionHomeActivity.currentPage and
 * AppConfig, which the activity sets.
 */
package valsalor.com.activity;

import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import valsalor.com.AppCase;
import valsalor.com.charge.R;
import valsalor.com.util.ApiClient;
import valsalor.com.util.AppConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class FunctionHomeActivityTest extends AppCase {

    /**
     * setup() takes the activity through create, start and resume, so the requests it sends while
     * starting are already under way when this returns.
     */
    private FunctionHomeActivity start() {
        ActivityController<FunctionHomeActivity> controller = Robolectric.buildActivity(FunctionHomeActivity.class);
        return controller.setup().get();
    }

    /**
     * Counts the recorded server calls named online, which the heartbeat test treats as heartbeat
     * posts.
     */
    private long onlineCalls() {
        return server.calls.stream().filter(c -> "online".equals(c.get("name"))).count();
    }

    @Test
    public void tabsSwitchPagesAndBackTwiceLeavesTheApp() {
        FunctionHomeActivity home = start();
        assertEquals("新 出 行", FunctionHomeActivity.currentPage);
        // Tabs and page titles match by index and end on the home tab; after each click the
        // fragment tagged with that title must be the visible one.
        int[] tabs = {R.id.order_btn, R.id.community_btn, R.id.mine_btn, R.id.home_btn};
        String[] pages = {"订 单 管 理", "客 服 反 馈", "个 人 中 心", "新 出 行"};
        for (int i = 0; i < tabs.length; i++) {
            click(home.findViewById(tabs[i]));
            assertEquals(pages[i], FunctionHomeActivity.currentPage);
            assertTrue(home.getFragmentManager().findFragmentByTag(pages[i]).isVisible());
        }
        // The first back press only shows the press-again toast and keeps the activity; a second
        // press finishes it.
        home.onBackPressed();
        assertFalse(home.isFinishing());
        assertEquals("再按一次退出应用", toast());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void newerVersionShowsTheUpdateDialogForcedWhenEnforced() {
        // Raising the server's appVersion to 2.0 makes the start-up check find a newer release;
        // the untouched data matches the app, as sameVersionShowsNoDialog shows.
        server.data.getJSONObject("appVersion").put("version", "2.0");
        FunctionHomeActivity home = start();
        waitUntil(() -> home.updateDialog != null && home.updateDialog.isShowing());
        // An optional update offers a neutral button that has text.
        assertNotNull(home.updateDialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());

        // With enforce set to 1 the same dialog is forced: its neutral button's text length is 0.
        server.data.getJSONObject("appVersion").put("enforce", "1");
        FunctionHomeActivity forced = start();
        waitUntil(() -> forced.updateDialog != null && forced.updateDialog.isShowing());
        assertEquals(0, forced.updateDialog.getButton(DialogInterface.BUTTON_NEUTRAL).length());
    }

    @Test
    public void sameVersionShowsNoDialog() {
        FunctionHomeActivity home = start();
        // Waits for the getappversion request itself, then 300 ms more, so a null updateDialog
        // means no dialog rather than a reply still in flight.
        waitUntil(() -> server.calls.stream().anyMatch(c -> "getappversion".equals(c.get("name"))));
        settle(300);
        assertNull(home.updateDialog);
    }

    @Test
    public void chargeRunningOffersItsDetails() {
        login("1");
        // A trade for user 1 in trade_state 0 with cost 0 is the case these assertions treat as a
        // charge still running.
        server.table("trades").add(com.alibaba.fastjson.JSON.parseObject(
                "{\"transid\":\"T1\",\"userId\":\"1\",\"trade_state\":\"0\",\"cost\":\"0\"}"));
        FunctionHomeActivity home = start();
        waitUntil(() -> home.resultDialog != null && home.resultDialog.isShowing());
        // While that trade is open, tradeCompleted stays false.
        assertFalse(AppConfig.tradeCompleted);
        // The positive button opens the charge-details page and leaves entrySource set to search
        // and needStart set to true for it.
        click(home.resultDialog.getButton(DialogInterface.BUTTON_POSITIVE));
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals("充 电 详 情", next.getStringExtra("chargingFunDetail"));
        assertEquals("search", AppConfig.entrySource);
        assertTrue(AppConfig.needStart);
    }

    @Test
    public void unpaidTradeLeadsToTheOrdersAndAPaidOrFreeOneDoesNot() {
        login("1");
        server.table("trades").add(com.alibaba.fastjson.JSON.parseObject(
                "{\"transid\":\"T2\",\"userId\":\"1\",\"trade_state\":\"10\",\"cost\":\"0\"}"));
        // trade_state 10 with cost 0 needs no prompt: after 500 ms there is no dialog and
        // tradeCompleted is true.
        FunctionHomeActivity free = start();
        settle(500);
        assertNull(free.resultDialog);
        assertTrue(AppConfig.tradeCompleted);

        // A second trade in state 1 costing 5.20 brings the dialog back, and its positive button
        // leads to the order-management page.
        server.table("trades").add(com.alibaba.fastjson.JSON.parseObject(
                "{\"transid\":\"T3\",\"userId\":\"1\",\"trade_state\":\"1\",\"cost\":\"5.20\"}"));
        FunctionHomeActivity home = start();
        waitUntil(() -> home.resultDialog != null && home.resultDialog.isShowing());
        click(home.resultDialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("订 单 管 理", shadowOf(home).getNextStartedActivity().getStringExtra("chargingFunDetail"));
    }

    @Test
    public void heartbeatPostsOnlyWhileLoggedIn() {
        // Logged out, no online call has been recorded after 500 ms.
        start();
        settle(500);
        assertEquals(0, onlineCalls());
        // A fresh activity after login posts online with the user's loginId; the test expects user
        // 1's to be 13800000001.
        login("1");
        start();
        waitUntil(() -> onlineCalls() > 0);
        assertEquals("13800000001", server.calls.stream()
                .filter(c -> "online".equals(c.get("name"))).findFirst().get().get("loginId"));
    }

    @Test
    public void agreeingAsAnUnknownUserIsRefused() {
        login("1");
        FunctionHomeActivity home = start();
        // Changing userId after start makes the check ask about user 99, which the server's users
        // lack, so it ends in the request-failed toast and opens no page.
        AppConfig.userInfo.put("userId", "99");
        home.checkRegisteredThenOpen("我 的 收 藏");
        waitUntil(() -> toast() != null);
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals("请求失败，请稍后重试", toast());
    }

    @Test
    public void serverDownGivesTheErrorMarkerAndItsToast() {
        login("1");
        FunctionHomeActivity home = start();
        // Stopping the server after start makes the next request fail to connect, which must
        // surface ApiClient.errorMessage as the toast.
        server.stop();
        home.checkRegisteredThenOpen("我 的 收 藏");
        waitUntil(() -> toast() != null);
        assertEquals(ApiClient.errorMessage, toast());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void agreeingOnASlowNetworkKeepsTheScreenFreeAndStillOpensThePage() {
        // regflg 0 marks user 1 as not yet agreed, so opening a page first has to record agreement
        // on the server.
        server.find("users", "id", "1").put("regflg", "0");
        login("1");
        FunctionHomeActivity home = start();
        // This handler replaces the server's normal regflg answer; its 1.5 s sleep delays only the
        // reply.
        server.on("regflg", (p, f) -> {
            sleep(1500);
            return "1";
        });
        long began = System.currentTimeMillis();
        home.checkRegisteredThenOpen("我 的 收 藏");
        // The call must return in under 1 s while the reply takes 1.5 s, so the request cannot run
        // on the calling thread.
        assertTrue(System.currentTimeMillis() - began < 1000);
        // Once the reply marks the user registered, the page named in the call is opened.
        waitUntil(AppConfig::isRegistered);
        assertEquals("我 的 收 藏", shadowOf(home).getNextStartedActivity().getStringExtra("chargingFunDetail"));
    }

    @Test
    public void leavingTheHomeStopsTheHeartbeatTimer() throws Exception {
        // destroy() runs the activity's onDestroy before the timer is inspected.
        ActivityController<FunctionHomeActivity> controller = Robolectric.buildActivity(FunctionHomeActivity.class).setup();
        controller.destroy();
        // onlineTimer is private, so reflection reads it from the destroyed activity.
        java.lang.reflect.Field timer = FunctionHomeActivity.class.getDeclaredField("onlineTimer");
        timer.setAccessible(true);
        try {
            ((java.util.Timer) timer.get(controller.get())).schedule(new java.util.TimerTask() {
                public void run() {
                }
            }, 0);
            fail("the heartbeat timer still runs");
        } catch (IllegalStateException cancelled) {
            // a cancelled timer takes no more tasks
        }
    }
}
