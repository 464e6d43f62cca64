/*
 * Base for the charging tests. Before each test it resets the shared AppConfig charging fields and
 * points them at terminal 101 of system S01. start builds and sets up an activity through
 * Robolectric, optionally with a page title in the "chargingFunDetail" extra, and remembers each
 * controller so closePages can tear it down afterwards. terminal and trade edit or add rows in the
 * server's tables, which the app then reads; lastCall reads the recorded requests back, and the
 * other helpers read view text, the latest dialog and nested views.
 */
package valsalor.com.charge;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valsalor.com.AppCase;
import valsalor.com.activity.MainActivity;
import valsalor.com.util.AppConfig;

/** Opens the charging pages as the app does, on terminal 101 of station 1, and closes them after. */
abstract class ChargeCase extends AppCase {
    /**
     * Every controller made by start, in build order, so each page can be torn down after the
     * test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void resetCharging() {
        // Defaults a test can flip: setting tradeCompleted to false makes a start refused with the
        // unpaid-trade message, as eachRefusalShowsItsMessage shows.
        AppConfig.tradeCompleted = true;
        AppConfig.needStart = false;
        AppConfig.entrySource = "";
        AppConfig.chargeState = 0;
        // A fresh map so charging status left by one test does not carry into the next.
        AppConfig.chargeInfo = new HashMap<>();
        Map<String, String> params = new HashMap<>();
        params.put("terminalId", "101");
        params.put("systemId", "S01");
        params.put("stationName", "泉城广场充电站");
        params.put("terminalName", "1号桩");
        AppConfig.terminalParams = params;
        AppConfig.terminalId = "101";
        AppConfig.systemId = "S01";
    }

    /** Destroyed so their pages leave EventBus and stop polling. */
    @After
    public void closePages() {
        for (ActivityController<?> c : opened) {
            // Walks each page back through pause, stop and destroy, in that lifecycle order.
            c.pause().stop().destroy();
        }
    }

    protected <T extends Activity> T start(Class<T> type, String title) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        // With a null title no extra is added; setup runs the activity from create through resume
        // and makes it visible.
        ActivityController<T> c = Robolectric.buildActivity(type, title == null ? intent
                : intent.putExtra("chargingFunDetail", title)).setup();
        opened.add(c);
        return c.get();
    }

    protected MainActivity open(String title) {
        return start(MainActivity.class, title);
    }

    protected JSONObject terminal(String state) {
        // Changes the stored row in place, since fluentPut returns the same object, so the app and
        // later reads see the new state; terminal("2") sets state "2" and returns that row.
        return server.find("terminals", "id", "101").fluentPut("state", state);
    }

    /** A trade of user 1 on terminal 101 started the given seconds ago. */
    protected JSONObject trade(String state, long secondsAgo, String cost) {
        JSONObject t = new JSONObject().fluentPut("userId", "1").fluentPut("terminalId", "101")
                .fluentPut("trade_state", state).fluentPut("cost", cost).fluentPut("energy", "1.00")
                .fluentPut("startTime", System.currentTimeMillis() - secondsAgo * 1000);
        // The id is "T" plus the number of trades before this one, so the first trade added gets
        // "T0" and the second "T1".
        t.put("transid", "T" + server.table("trades").size());
        server.table("trades").add(t);
        return t;
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The first view of the type under root, depth first. */
    protected static <T extends View> T find(View root, Class<T> type) {
        // The root itself counts, so a root of the asked type is returned without searching its
        // children.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected Map<String, String> lastCall(String name) {
        Map<String, String> last = null;
        for (Map<String, String> c : server.calls) {
            // Keeps overwriting on each match, so the result is the last matching call; null when
            // no call has that name.
            last = name.equals(c.get("name")) ? c : last;
        }
        return last;
    }
}
