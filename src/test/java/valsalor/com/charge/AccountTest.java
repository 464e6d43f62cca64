/*
 * Exercises the account pages MainActivity hosts: registration with an SMS code, login, password
 * reset, and the personal-info page with logout, all against the inherited server. Fields are
 * filled with setText and buttons pressed with click, then the test waits for the toast each
 * outcome produces. The verification code is read back from the server's smsCodes data, so no code
 * has to be known in advance. MainActivity.currFragTag shows which page a step ends on, and
 * AppConfig whether a session exists.
 */
package valsalor.com.charge;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import valsalor.com.AppCase;
import valsalor.com.activity.FunctionHomeActivity;
import valsalor.com.activity.MainActivity;
import valsalor.com.util.ApiClient;
import valsalor.com.util.AppConfig;
import valsalor.com.util.PasswordEncryptUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppCase {

    /**
     * Opens MainActivity on the page whose title is passed as the chargingFunDetail extra.
     */
    private MainActivity open(String title) {
        return Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MainActivity.class).putExtra("chargingFunDetail", title)).setup().get();
    }

    /**
     * Sets the text of the view with that id; the cast throws if it is not a TextView.
     */
    private static void type(Activity page, int id, String text) {
        ((TextView) page.findViewById(id)).setText(text);
    }

    /** Clicks "get code" and waits for the code the SMS gateway received for the phone. */
    private String sendCode(Activity page, String phone) {
        // The get-code click reads the phone field, so callers type the phone before calling this.
        click(page.findViewById(R.id.bncheck));
        waitUntil(() -> "验证码发送成功".equals(toast()));
        // The code is whatever the server stored for the phone when the request arrived, so it is
        // read only after the success toast.
        return server.data.getJSONObject("smsCodes").getString(phone);
    }

    /**
     * Both password fields get the same value so the match check passes; abc123 is also the
     * password used to log in afterwards.
     */
    private void fillRegister(Activity page, String phone) {
        type(page, R.id.phoneText, phone);
        type(page, R.id.passwdText, "abc123");
        type(page, R.id.repasswdText, "abc123");
    }

    private void logIn(MainActivity page, String phone, String password) {
        type(page, R.id.userNameText, phone);
        type(page, R.id.passwdText, password);
        click(page.findViewById(R.id.bnLogin));
    }

    @Test
    public void registerANewPhoneThenLogInWithIt() {
        MainActivity page = open("登　　录");
        click(page.findViewById(R.id.bn_reg));
        // The register link swaps the page inside the same activity; currFragTag then holds the
        // register title.
        assertEquals("账 号 注 册", MainActivity.currFragTag);
        fillRegister(page, "13900000002");
        type(page, R.id.checkText, sendCode(page, "13900000002"));
        ((CheckBox) page.findViewById(R.id.charging_service_ok_check)).setChecked(true);
        click(page.findViewById(R.id.bnReg));
        waitUntil(() -> "注册成功".equals(toast()));
        // The server holds PasswordEncryptUtil.encrypt of abc123, so the page sends the encrypted
        // form.
        assertEquals(PasswordEncryptUtil.encrypt("abc123"),
                server.find("users", "loginId", "13900000002").getString("password"));

        // A successful registration returns to the login page; logging in there finishes the
        // activity and stores the loginId.
        assertEquals("登　　录", MainActivity.currFragTag);
        logIn(page, "13900000002", "abc123");
        waitUntil(() -> "登录成功".equals(toast()));
        assertTrue(page.isFinishing());
        assertEquals("13900000002", AppConfig.getLoginId());
    }

    @Test
    public void registerRefusesAWrongCodeEmptyFieldsAndATakenPhone() {
        MainActivity page = open("账 号 注 册");
        CheckBox agree = (CheckBox) page.findViewById(R.id.charging_service_ok_check);
        // 13800000001 is already a user on the server, so every local check has to pass before the
        // taken-phone refusal.
        fillRegister(page, "13800000001");
        String code = sendCode(page, "13800000001");

        // Local checks run in order: empty code, unchecked agreement, wrong code, each refused at
        // once with its toast and no waiting.
        type(page, R.id.checkText, "");
        click(page.findViewById(R.id.bnReg));
        assertEquals("验证码不能为空", toast());
        type(page, R.id.checkText, code);
        click(page.findViewById(R.id.bnReg));
        assertEquals("请先阅读并同意充电服务协议", toast());
        agree.setChecked(true);
        // The wrong code can never equal the real one: 111111 if the real code is 000000,
        // otherwise 000000.
        type(page, R.id.checkText, "000000".equals(code) ? "111111" : "000000");
        click(page.findViewById(R.id.bnReg));
        assertEquals("输入的验证码不符", toast());

        type(page, R.id.checkText, code);
        click(page.findViewById(R.id.bnReg));
        waitUntil(() -> "该手机号已被注册".equals(toast()));
        // Still one user row, so the refused registration added none.
        assertEquals(1, server.table("users").size());
    }

    @Test
    public void askingForACodeAgainDuringTheCountdownKeepsOneCountdown() {
        MainActivity page = open("账 号 注 册");
        fillRegister(page, "13900000002");
        sendCode(page, "13900000002");
        long began = System.currentTimeMillis();
        // Asking again for another phone while the countdown runs sends a second code; countdown
        // must keep one pace.
        type(page, R.id.phoneText, "13900000003");
        click(page.findViewById(R.id.bncheck));
        waitUntil(() -> server.data.getJSONObject("smsCodes").containsKey("13900000003"));
        settle(3000);
        RegisterFragment register = (RegisterFragment) page.getFragmentManager().findFragmentByTag("账 号 注 册");
        // The assertion takes countdown as starting at 60 and falling one a second, with 2 s
        // slack. Two countdowns on the same field would halve the pace: after about 3 s, 60 − 54 =
        // 6 exceeds 3 + 2 = 5.
        assertTrue(60 - register.countdown <= (System.currentTimeMillis() - began) / 1000.0 + 2);
    }

    @Test
    public void unreadableRepliesToRegisterAndCodeAreFailures() {
        MainActivity page = open("账 号 注 册");
        fillRegister(page, "13900000002");
        type(page, R.id.checkText, sendCode(page, "13900000002"));
        ((CheckBox) page.findViewById(R.id.charging_service_ok_check)).setChecked(true);
        // A non-JSON HTML reply to register gives the generic request-failed toast; the same reply
        // to getSMScode gives the code-send-failed toast.
        server.on("register", (p, f) -> "<html>busy</html>");
        click(page.findViewById(R.id.bnReg));
        waitUntil(() -> "请求失败，请稍后重试".equals(toast()));
        server.on("getSMScode", (p, f) -> "<html>busy</html>");
        click(page.findViewById(R.id.bncheck));
        waitUntil(() -> "发送验证码失败".equals(toast()));
    }

    @Test
    public void logInAndTheAppRemembersTheUserAcrossARestart() {
        MainActivity page = open("登　　录");
        logIn(page, "13800000001", "123456");
        waitUntil(() -> "登录成功".equals(toast()));
        assertTrue(page.isFinishing());

        // Clearing the in-memory user info acts as a restart; starting the home activity has to
        // bring the session back from what login saved.
        AppConfig.userInfo.clear();
        Robolectric.buildActivity(FunctionHomeActivity.class).setup();
        assertTrue(AppConfig.isLoggedIn());
        assertEquals("1", AppConfig.getUserId());
        // The login page then fills in the last login phone.
        assertEquals("13800000001", open("登　　录").getLoginMobile());
    }

    @Test
    public void logInRefusesBadInputWrongPasswordUnknownUserAndServerDown() {
        MainActivity page = open("登　　录");
        // The empty phone and the 10-digit 2380000000 are refused at once with format toasts,
        // before any request.
        logIn(page, "", "123456");
        assertEquals("手机号不能为空", toast());
        logIn(page, "2380000000", "123456");
        assertEquals("手机号格式不正确", toast());
        // The wrong password and the unknown phone are refused by the server, so their toasts are
        // awaited.
        logIn(page, "13800000001", "654321");
        waitUntil(() -> "用户名或密码错误".equals(toast()));
        logIn(page, "13900000009", "123456");
        waitUntil(() -> "用户不存在".equals(toast()));
        // With the server stopped the failure shows ApiClient.errorMessage, and the page stays
        // open with no session.
        server.stop();
        logIn(page, "13800000001", "123456");
        waitUntil(() -> ApiClient.errorMessage.equals(toast()));
        assertFalse(page.isFinishing());
        assertFalse(AppConfig.isLoggedIn());
    }

    @Test
    public void forgottenPasswordSetsANewOneThatLogsIn() {
        MainActivity page = open("登　　录");
        // The forgot-password link opens the reset page, whose phone field is et_tel rather than
        // phoneText.
        click(page.findViewById(R.id.bn_wjmm));
        type(page, R.id.et_tel, "13800000001");
        type(page, R.id.passwdText, "654321");
        type(page, R.id.repasswdText, "654321");
        String code = sendCode(page, "13800000001");
        // The wrong code is refused locally; the right one sends the update.
        type(page, R.id.checkText, "000000".equals(code) ? "111111" : "000000");
        click(page.findViewById(R.id.bn_update));
        assertEquals("输入的验证码不符", toast());
        type(page, R.id.checkText, code);
        click(page.findViewById(R.id.bn_update));
        waitUntil(() -> "密码修改成功".equals(toast()));

        // After the reset the page returns to login, where the new password 654321 works.
        assertEquals("登　　录", MainActivity.currFragTag);
        logIn(page, "13800000001", "654321");
        waitUntil(() -> "登录成功".equals(toast()));
    }

    @Test
    public void personalInfoShowsTheUserAndLogOutEndsTheSession() {
        login("1");
        // currentPage is static and can keep a value from an earlier test, so it is cleared before
        // the home activity starts.
        FunctionHomeActivity.currentPage = "";
        ActivityController<FunctionHomeActivity> home = Robolectric.buildActivity(FunctionHomeActivity.class).setup();
        click(home.get().findViewById(R.id.mine_btn));
        TextView user = (TextView) home.get().findViewById(R.id.mine_user);
        // The mine tab fills mine_user from the server, so the test waits until the user's name
        // appears.
        waitUntil(() -> user.getText().toString().startsWith("张三"));
        click(home.get().findViewById(R.id.mine_info));
        Intent next = shadowOf(home.get()).getNextStartedActivity();
        // The intent the info click started is fed to a new MainActivity, the way the system would
        // start it.
        MainActivity info = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("张三", ((TextView) info.findViewById(R.id.user_info_name)).getText().toString());
        assertEquals("男", ((TextView) info.findViewById(R.id.user_info_sex)).getText().toString());
        assertEquals("13800000001", ((TextView) info.findViewById(R.id.user_info_phone)).getText().toString());

        click(info.findViewById(R.id.logout_btn));
        waitUntil(() -> "退出登录成功".equals(toast()));
        assertTrue(info.isFinishing());
        // Pausing and resuming the home activity refreshes the mine tab, which now shows the
        // login/register label.
        home.pause().resume();
        assertFalse(AppConfig.isLoggedIn());
        assertEquals("登录/注册", user.getText().toString());
    }
}
