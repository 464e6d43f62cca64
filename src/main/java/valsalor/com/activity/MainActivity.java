/*
 * Single-container host that turns a page title into a page through BaseFragment.newInstance,
 * records each title with pushPage and walks back with popPage. It also keeps login details in the
 * "login_info" preferences and publishes itself through AppConfig.mainActivity.
 */
package valsalor.com.activity;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import valsalor.com.charge.BaseFragment;
import valsalor.com.charge.R;
import valsalor.com.ui.HeadControlPanel;
import valsalor.com.util.AppConfig;

/**
 * 页面宿主：按 Intent 的 "chargingFunDetail" 标题显示页面，头部为 HeadControlPanel
 */
public class MainActivity extends BaseActivity {

    // 当前页面标题，各页面在 onResume 中设置
    public static String currFragTag = "";

    private HeadControlPanel headPanel;
    private SharedPreferences loginPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Registering in activityStack is what lets checkUncompletedTrade reach other open
        // activities.
        activityStack.add(this);
        // onDestroy clears this only while it still points here, so a newer instance is not unset.
        AppConfig.mainActivity = this;
        loginPrefs = getSharedPreferences("login_info", Context.MODE_PRIVATE);
        headPanel = (HeadControlPanel) findViewById(R.id.head_layout);
        headPanel.setActivity(this);
        String title = getIntent().getStringExtra("chargingFunDetail");
        // A missing extra becomes "", for which newInstance returns null. The header is still set,
        // but no page is added.
        showFragment(title == null ? "" : title);
    }

    // 显示标题对应的页面
    public void showFragment(String title) {
        // The title is pushed before the page is built, so a title with no page still enters the
        // history.
        pushPage(title);
        headPanel.setPage(title);
        Fragment page = BaseFragment.newInstance(this, title);
        if (page != null) {
            // commitAllowingStateLoss lets the replace run after state has been saved instead of
            // throwing; the title doubles as the fragment tag.
            getFragmentManager().beginTransaction()
                    .replace(R.id.main_fragment_content, page, title).commitAllowingStateLoss();
        }
    }

    // 返回上一页；页面栈已空时回到充电主页面
    public void handleBack() {
        // The popped title "充电主页面" closes the activity; any other title, even one with no page, is
        // shown again.
        String backPage = popPage();
        if ("充电主页面".equals(backPage)) {
            finish();
        } else {
            showFragment(backPage);
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    public void saveLoginInfo(String userId, String mobile, String sex, String regflg) {
        // commit writes synchronously, so the values are on disk before this returns.
        loginPrefs.edit().putBoolean("login_state", true).putString("login_user_id", userId)
                .putString("login_user_mobile", mobile).putString("login_user_sex", sex)
                .putString("login_user_regflg", regflg).commit();
    }

    public String getLoginMobile() {
        return loginPrefs.getString("login_user_mobile", "");
    }

    // 退出登录后清除保存的登录状态
    public void refreshLoginState() {
        // Mobile and sex are left as saved; only the state, id and regflg are reset.
        loginPrefs.edit().putBoolean("login_state", false).putString("login_user_id", "")
                .putString("login_user_regflg", "0").commit();
    }

    // 密码修改成功后回到登录页
    public void onPasswordReset() {
        handleBack();
    }

    // 登录后由主页面检查未完成的交易
    public void checkUncompletedTrade() {
        for (FragmentActivity activity : activityStack) {
            if (activity instanceof FunctionHomeActivity) {
                ((FunctionHomeActivity) activity).checkUnfinishedOrder();
            }
        }
    }

    // 打开导航应用前往电站
    public void navigateToStation(double longitude, double latitude) {
        // The geo URI puts latitude first: longitude 116.4 and latitude 39.9 give
        // "geo:39.9,116.4?q=39.9,116.4".
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude));
        // resolveActivity returns null when no installed app handles the URI; starting it anyway
        // would throw ActivityNotFoundException.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(this, "未找到导航应用", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (AppConfig.mainActivity == this) {
            AppConfig.mainActivity = null;
        }
    }
}
