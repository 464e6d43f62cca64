/*
 * Robolectric tests of the unread-message badge on the home tab and of the message list and detail
 * page in MainActivity, all run against the fake server from AppCase while logged in as user "1".
 * center() builds MainActivity with the same page-title extra that a click on the badge container
 * sends, so the page under test is the one the home screen opens. The tests cover three cases: the
 * badge clearing once the server marks messages read and the tab resumes, an unreadable count
 * reply, and a stopped server during detail or list loading.
 */
package valsalor.com.charge;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import valsalor.com.AppCase;
import valsalor.com.activity.FunctionHomeActivity;
import valsalor.com.activity.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessageFragmentTest extends AppCase {

    @Before
    public void loggedIn() {
        // currentPage is a static field, so it keeps its value between tests unless it is reset
        // here before each one.
        FunctionHomeActivity.currentPage = "";
        login("1");
    }

    private MainActivity center() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MainActivity.class).putExtra("chargingFunDetail", "消 息 中 心")).setup().get();
    }

    @Test
    public void badgeShowsUnreadMessagesAndAMessageOpensItsDetail() {
        ActivityController<FunctionHomeActivity> controller = Robolectric.buildActivity(FunctionHomeActivity.class).setup();
        FunctionHomeActivity home = controller.get();
        // The badge only turns visible once the unread count has arrived, and settle gives layout
        // time to run before widths and bounds are read below.
        waitUntil(() -> home.findViewById(R.id.msg_count_up).getVisibility() == View.VISIBLE);
        settle(100);
        // the badge is a dot inside its container, and the search box keeps its width, in both bars
        for (int[] bar : new int[][]{{R.id.search_sta_up, R.id.msg_con_up, R.id.msg_count_up},
                {R.id.search_sta_down, R.id.msg_con_down, R.id.msg_count_down}}) {
            View badge = home.findViewById(bar[2]);
            assertTrue(home.findViewById(bar[0]).getWidth() > 0);
            // getLeft and getRight are relative to the badge's parent, so this holds when the dot
            // lies within the container's width.
            assertTrue(badge.getLeft() >= 0 && badge.getRight() <= home.findViewById(bar[1]).getWidth());
        }
        click(home.findViewById(R.id.msg_con_down));
        // Robolectric records a started activity rather than launching it, so the test reads the
        // extra from the recorded Intent.
        assertEquals("消 息 中 心", shadowOf(home).getNextStartedActivity().getStringExtra("chargingFunDetail"));

        MainActivity center = center();
        ListView list = center.findViewById(R.id.lv_message);
        // The adapter is set asynchronously, so the test waits until it exists and holds this
        // user's two messages.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // No row view is passed: only position 1 and id 1, which select the second message.
        list.performItemClick(null, 1, 1);
        waitUntil(() -> center.findViewById(R.id.message_content) != null);
        assertEquals("积分到账", ((TextView) center.findViewById(R.id.message_title)).getText().toString());
        assertEquals("本次充电获得 20 积分。", ((TextView) center.findViewById(R.id.message_content)).getText().toString());

        // both read: the badge goes when the home tab comes back
        server.find("messages", "messageId", "1").put("readFlag", "1");
        controller.pause().resume();
        waitUntil(() -> home.findViewById(R.id.msg_count_up).getVisibility() == View.GONE
                && home.findViewById(R.id.msg_count_down).getVisibility() == View.GONE);
    }

    @Test
    public void anUnreadableMessageCountLeavesTheHomeTabRunning() {
        // Any uncaught exception from any thread goes into crashes, and the finally block puts
        // back the previous handler so later tests are unaffected.
        server.on("getMessageCount", (p, f) -> "not json");
        java.util.List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler device = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            FunctionHomeActivity home = Robolectric.buildActivity(FunctionHomeActivity.class).setup().get();
            // The test waits until the server has recorded the count request, and settle then lets
            // its reply be handled; "[]" is how an empty list prints.
            waitUntil(() -> server.calls.stream().anyMatch(c -> "getMessageCount".equals(c.get("name"))));
            settle(300);
            assertEquals("[]", crashes.toString());
            assertEquals(View.GONE, home.findViewById(R.id.msg_count_up).getVisibility());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(device);
        }
    }

    @Test
    public void serverDownSaysTheRequestFailed() {
        MainActivity center = center();
        ListView list = center.findViewById(R.id.lv_message);
        waitUntil(() -> list.getAdapter() != null);
        // The server stops only after the list has loaded, so just the detail request fails and no
        // detail view appears.
        server.stop();
        list.performItemClick(null, 0, 0);
        waitUntil(() -> "请求失败，请稍后重试".equals(toast()));
        assertEquals(null, center.findViewById(R.id.message_content));

        // Resetting clears the earlier toast, so the wait below sees a new one from the second
        // page.
        ShadowToast.reset();
        // On a fresh page with the server still down the list request itself fails, so no adapter
        // is ever set.
        ListView none = center().findViewById(R.id.lv_message);
        waitUntil(() -> "请求失败，请稍后重试".equals(toast()));
        assertEquals(null, none.getAdapter());
    }
}
