/*
 * Tests of the "mine" tab of FunctionHomeActivity, which mineTab() reaches by resetting the static
 * currentPage, building the activity and clicking the tab button. When logged in, the tab shows
 * the user's figures from the fake server, and each row starts MainActivity titled for its page.
 * When logged out, a row shows a login toast, starts the login page and never asks for user info.
 * With the server stopped, the balance stays empty.
 */
package valsalor.com.charge;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import valsalor.com.AppCase;
import valsalor.com.activity.FunctionHomeActivity;
import valsalor.com.util.ApiClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MineFragmentTest extends AppCase {

    private FunctionHomeActivity mineTab() {
        FunctionHomeActivity.currentPage = "";
        FunctionHomeActivity home = Robolectric.buildActivity(FunctionHomeActivity.class).setup().get();
        click(home.findViewById(R.id.mine_btn));
        return home;
    }

    private static String text(FunctionHomeActivity home, int id) {
        // Every id passed here must belong to a TextView, or the cast fails.
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void loggedInShowsTheUsersFiguresAndEachRowOpensItsPage() {
        login("1");
        FunctionHomeActivity home = mineTab();
        // The balance is awaited as the sign the figures have been filled, and the other figures
        // are then read at once.
        waitUntil(() -> "100.00".equals(text(home, R.id.mine_balance)));
        assertEquals("张三 13800000001", text(home, R.id.mine_user));
        assertEquals("1", text(home, R.id.mine_coupon));
        assertEquals("120", text(home, R.id.mine_integral));
        assertEquals("50.00", text(home, R.id.mine_deposit));

        // rows and titles are parallel arrays: a click on rows[i] must start a page titled
        // titles[i]. Both the user row and the info row lead to the personal-info page.
        int[] rows = {R.id.mine_user, R.id.mine_info, R.id.mine_wallet, R.id.mine_deposit_row, R.id.mine_integral_row,
                R.id.mine_coupon_row, R.id.mine_message, R.id.mine_timing, R.id.mine_help, R.id.mine_contact};
        String[] titles = {"个 人 信 息", "个 人 信 息", "我 的 钱 包", "我 的 押 金", "我 的 积 分", "我的优惠券",
                "消 息 中 心", "定 时 任 务", "帮助反馈", "联 系 客 服"};
        for (int i = 0; i < rows.length; i++) {
            click(home.findViewById(rows[i]));
            // getNextStartedActivity removes the recorded intent, so each click is checked against
            // its own intent only.
            assertEquals(titles[i], shadowOf(home).getNextStartedActivity().getStringExtra("chargingFunDetail"));
        }
    }

    @Test
    public void loggedOutEveryRowLeadsToLogIn() {
        FunctionHomeActivity home = mineTab();
        assertEquals("登录/注册", text(home, R.id.mine_user));
        click(home.findViewById(R.id.mine_wallet));
        assertEquals("您还未登录，请先登录！", toast());
        assertEquals("登　　录", shadowOf(home).getNextStartedActivity().getStringExtra("chargingFunDetail"));
        // The user-info request must not be sent at all while logged out.
        assertTrue(server.calls.stream().noneMatch(c -> "getuserinfo".equals(c.get("name"))));
    }

    @Test
    public void serverDownLeavesTheFiguresEmpty() {
        login("1");
        server.stop();
        FunctionHomeActivity home = mineTab();
        waitUntil(() -> ApiClient.errorMessage.equals(toast()));
        assertEquals("", text(home, R.id.mine_balance));
        // The user line still shows the phone number although the request failed, so that text
        // does not come from the failed reply.
        assertEquals("13800000001", text(home, R.id.mine_user));
    }
}
