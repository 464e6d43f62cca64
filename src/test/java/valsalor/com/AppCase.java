package valsalor.com;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import server.StubServer;
import valsalor.com.activity.BaseActivity;
import valsalor.com.util.ApiClient;
import valsalor.com.util.AppConfig;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh server stand-in on 127.0.0.1, with the app's shared state reset.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer(0);
        Field url = ApiClient.class.getDeclaredField("serverUrl");
        url.setAccessible(true);
        url.set(null, server.url());
        AppConfig.userInfo.clear();
        AppConfig.checkOnResume = true;
        BaseActivity.activityStack.clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Logs the seeded user in as LoginFragment does, its login kept in "login_info". */
    protected void login(String userId) {
        JSONObject user = server.find("users", "id", userId);
        RuntimeEnvironment.getApplication().getSharedPreferences("login_info", 0).edit()
                .putBoolean("login_state", true).putString("login_user_id", userId)
                .putString("login_user_mobile", user.getString("loginId"))
                .putString("login_user_sex", user.getString("sex"))
                .putString("login_user_regflg", user.getString("regflg")).commit();
        AppConfig.userInfo.put("loginSuccess", true);
        AppConfig.userInfo.put("userName", user.getString("loginId"));
        AppConfig.userInfo.put("userId", userId);
        AppConfig.userInfo.put("sex", user.getString("sex"));
        AppConfig.userInfo.put("phone", user.getString("loginId"));
        AppConfig.userInfo.put("regflg", user.getString("regflg"));
    }

    /**
     * Holds the endpoint's answer until the returned latch is counted down; one not released in 3 s
     * (a call that held the test's own thread) is answered empty.
     */
    protected CountDownLatch hold(String endpoint, String answer) {
        CountDownLatch latch = new CountDownLatch(1);
        server.on(endpoint, (p, f) -> {
            try {
                return latch.await(3, TimeUnit.SECONDS) ? answer : "";
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return "";
            }
        });
        return latch;
    }

    /** Runs the main looper until the condition holds (the app's worker threads post to it). */
    protected void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            sleep(20);
        }
        fail("condition not met in 10 s");
    }

    /** Runs the main looper for the given time. */
    protected void settle(long millis) {
        long deadline = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        } while (System.currentTimeMillis() < deadline);
    }

    /** Clicks the view and runs what the click posted (dialog buttons post their listener). */
    protected static void click(android.view.View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
