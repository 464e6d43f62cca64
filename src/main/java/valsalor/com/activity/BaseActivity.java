/*
 * Base activity for the app's screens: it keeps static registries of live activities, a
 * per-instance stack of page titles used to work out where back navigation goes, and a loading
 * dialog. Show and hide requests for that dialog are posted through a Handler, so they run on the
 * main thread. registerActivity and finishAllActivities let one screen close the others by name,
 * and onDestroy takes the instance out of both registries and drops pending loading messages.
 * onCreate must run before the loading methods, since it builds the dialog they use.
 */
package valsalor.com.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.d.a.b;

import valsalor.com.widget.LoadingDialog;
import valsalor.com.charge.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/*
 * 所有Activity的基类
 */
public class BaseActivity extends AppCompatActivity implements BackHandledInterface {
    /**
     * Shared by every instance because it is static; FunctionHomeActivity adds itself in onCreate
     * and onDestroy below removes the entry.
     */
    public static LinkedList<FragmentActivity> activityStack = new LinkedList<>();
    private BackHandledFragment backHandledFragment;

    private List<String> pageStack = new ArrayList<>();
    /**
     * Filled by registerActivity; registering again under the same name replaces the earlier
     * activity.
     */
    public static Map<String, BaseActivity> namedActivities = new HashMap<>();

    // 启动加载动画
    LoadingDialog loadingDialog;
    /**
     * Built during construction on the main thread, so messages sent from worker threads are
     * handled there: what 0 dismisses the dialog, and what 1 shows it with a transparent window
     * background unless it is already showing.
     */
    @SuppressLint("HandlerLeak")
    private Handler loadingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                loadingDialog.dismiss();
            }
            if (msg.what == 1) {
                if (loadingDialog.isShowing() == false) {
                    loadingDialog.show();
                    loadingDialog.getWindow()
                            .setBackgroundDrawableResource(
                                    android.R.color.transparent);
                }
            }
        }
    };
    private static Context appContext;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadingDialog = new LoadingDialog(this, "正在加载中..", R.anim.frame);
        appContext = getApplicationContext();
    }

    /**
     * Resets the configuration to defaults on every call, so system settings such as the user's
     * font scale are not applied to this activity's resources.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    public void resetPageStack() {
        this.pageStack = new ArrayList<>();
        this.pageStack.add("新 出 行");
    }

    /**
     * Pushing the title that sits just below the top counts as going back: for [home, A, B],
     * pushing A removes B and A and then re-adds A, giving [home, A]. With two or fewer entries
     * nothing is removed.
     */
    public void pushPage(String pageName) {
        int stackSize = this.pageStack.size();
        if (   stackSize > 2
                && this.pageStack.get(stackSize - 2).equals(pageName)) {
            // 返回到前一页时，删除倒数第1、2项
            this.pageStack.remove(stackSize - 1);
            this.pageStack.remove(stackSize -2);
        }
        this.pageStack.add(pageName);
    }

    /**
     * The stack must not be empty, since the top is read before any branch. For [home, A, B] it
     * returns A and removes both B and A, leaving [home]. A single entry, or a top of "地 图 寻 桩" or
     * "我的优惠券", clears the stack and returns "充电主页面"; a top of "扫 码 充 电" clears it and returns the
     * entry below.
     */
    public String popPage() {
        String backPage = "";
        int stackSize = this.pageStack.size();
        String currentPage = this.pageStack.get(stackSize - 1);
        if (   stackSize == 1
                || TextUtils.equals(currentPage, "地 图 寻 桩")
                || TextUtils.equals(currentPage, "我的优惠券")
                ) {
            this.pageStack.removeAll(this.pageStack);
            backPage = "充电主页面";
        }else if (stackSize >= 2) {
            backPage = this.pageStack.get(stackSize - 2);
            if (   TextUtils.equals(currentPage, "扫 码 充 电")
                    || TextUtils.equals(currentPage, "地 图 寻 桩")
                    || TextUtils.equals(currentPage, "我的优惠券")) {
                this.pageStack.removeAll(this.pageStack);
            } else {
                this.pageStack.remove(stackSize - 1);
                this.pageStack.remove(stackSize - 2);
            }
        } else {
            backPage = "我的优惠券";
        }
        return backPage;
    }
    @Override
    protected void onDestroy(){
        super.onDestroy();
        activityStack.remove(this);
        // Removes one map entry whose value is this activity, whatever name it was registered
        // under.
        namedActivities.values().remove(this);
        // Drops queued show requests so none reaches the dialog after destruction.
        loadingHandler.removeCallbacksAndMessages(null);
        loadingDialog.dismiss();
    }

    @Override
    public void setBackHandledFragment(BackHandledFragment backHandledFragment) {
        this.backHandledFragment = backHandledFragment;
    }

    // 显示/隐藏加载动画
    public void showLoading() {
        loadingHandler.obtainMessage(1).sendToTarget();
    }

    public void hideLoading() {
        loadingHandler.obtainMessage(0).sendToTarget();
    }

    // 注册Activity
    public static void registerActivity(BaseActivity activity, String name) {
        namedActivities.put(name, activity);
    }

    // 查找注册的Activity，并finish
    public static void finishAllActivities(String exceptName) {
        for(String name : namedActivities.keySet()) {
            if (!name.equals(exceptName)) {
                namedActivities.get(name).finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        b.b(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        b.a(this);
    }
}
