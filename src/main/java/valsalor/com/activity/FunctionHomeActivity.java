/*
 * Home screen with four tabs: each tab in the RadioGroup maps to a page title, and changePage
 * swaps in the fragment tagged with that title. It detaches the current fragment and attaches or
 * adds the target in one transaction, then records the title in the static currentPage. Network
 * work runs on background threads (a Timer heartbeat every 10 seconds, plus an unfinished-order
 * check and a version check on resume) and hands results to Handlers created on the main thread,
 * which show the dialogs. Location updates are written to AppConfig, and the scan button checks
 * login, registration and camera permission before opening MainActivity with a chargingFunDetail
 * extra.
 */
package valsalor.com.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;

import valsalor.com.util.ApiClient;
import valsalor.com.util.AppConfig;
import valsalor.com.util.DialogHelper;
import valsalor.com.util.Logger;
import valsalor.com.util.PermissionHelper;
import valsalor.com.util.StringUtils;
import valsalor.com.widget.LoadingDialog;
import valsalor.com.charge.BaseFragment;
import valsalor.com.charge.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FunctionHomeActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private RadioGroup tabGroup;
    private ImageView scanButton;
    private ImageView scanHintImage;
    /**
     * One pending transaction shared by the page-switch helpers: ensureTransaction creates it on
     * demand, addFragment and detachFragment queue onto it, and commitTransaction commits it and
     * sets it back to null.
     */
    private FragmentManager fragmentManager = null;
    private FragmentTransaction fragmentTransaction = null;


    /**
     * Static title of the page on screen; replaceFragment compares against it, onBackPressed uses
     * it to decide whether back can exit, and onDestroy resets it.
     */
    public static String currentPage = "";
    /**
     * Time in milliseconds of the last back press that showed the exit hint.
     */
    private long lastBackPressTime = 0;

    private SharedPreferences loginPrefs;

    /**
     * Kept between calls: startMainWithExtra builds a new intent only for the chargingFunDetail
     * key and otherwise adds to this one.
     */
    private Intent launchIntent;
    private PopupWindow loadingPopup;


    // 交易状态提示框
    AlertDialog resultDialog;

    // 启动加载动画
    LoadingDialog loadingDialog2;
    /**
     * Same message codes as the base loading handler, but what 1 calls show without first checking
     * whether the dialog is already showing; showLoading and hideLoading below are overridden to
     * use this handler and loadingDialog2.
     */
    @SuppressLint("HandlerLeak")
    private Handler loadingHandler2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                loadingDialog2.dismiss();
            }
            if (msg.what == 1) {
                loadingDialog2.show();
                loadingDialog2.getWindow()
                        .setBackgroundDrawableResource(
                                android.R.color.transparent);
            }
        }
    };

    /**
     * Runs on the main thread and turns the results of checkUnfinishedOrder into UI: 99 shows a
     * timeout toast, 2 a charging-in-progress dialog and 1 an unpaid-trade dialog. Any earlier
     * resultDialog is cancelled first so only one is shown.
     */
    @SuppressLint("HandlerLeak")
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 99) {
                Toast.makeText(FunctionHomeActivity.this,
                        R.string.request_overtime, Toast.LENGTH_SHORT).show();
            } else if (msg.what == 2) {
                // 弹出对话框提示可以看详情
                View dialogText = DialogHelper.createMessageView(FunctionHomeActivity.this, "提示", "正在充电中", true);
                if (resultDialog != null) {
                    resultDialog.cancel();
                }
                resultDialog = new AlertDialog.Builder(FunctionHomeActivity.this)
                        .setCancelable(false).setView(dialogText)
                        .setPositiveButton("查看", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Sets the AppConfig entry source and start flag before
                                // startActivity, so they are already in place when MainActivity is
                                // created.
                                AppConfig.entrySource = "search";
                                AppConfig.needStart = true;
                                startMainWithExtra("chargingFunDetail", "充 电 详 情");
                            }
                        }).setNegativeButton("返回", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
                resultDialog.getWindow().setBackgroundDrawableResource(android.R.color.white);
            } else if (msg.what == 1) {
                // 弹出对话框提示尚有未支付的交易
                View dialogText = DialogHelper.createMessageView(FunctionHomeActivity.this, "提示", "您有充电完成尚未支付的交易", true);
                if (resultDialog != null) {
                    resultDialog.cancel();
                }
                resultDialog = new AlertDialog.Builder(FunctionHomeActivity.this)
                        .setCancelable(false).setView(dialogText)
                        .setPositiveButton("查看", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the order-management page rather than charging details,
                                // since this trade is finished but unpaid.
                                startMainWithExtra("chargingFunDetail", "订 单 管 理");
                            }
                        })

                        .setNegativeButton("返回", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
                resultDialog.getWindow().setBackgroundDrawableResource(android.R.color.white);
            }
            super.handleMessage(msg);
        }
    };

    /***** 检查版本更新 *****/
    String latestVersion = "";
    AlertDialog updateDialog;

    /**
     * Runs on the main thread after checkAppVersion stores latestVersion. Versions are compared as
     * doubles: a latest "2.1" against an installed "2.0" gives 2.1 > 2.0 and a dialog. A missing
     * or non-numeric value on either side throws, is logged, and leaves hasUpdate false, so
     * nothing is shown.
     */
    @SuppressLint("HandlerLeak")
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            boolean hasUpdate = false;
            try {
                double oldVersion = Double.valueOf(DialogHelper.getVersionName(FunctionHomeActivity.this));
                if (Double.valueOf(latestVersion).doubleValue() > oldVersion) {
                    hasUpdate = true;
                }
            } catch (Exception e) {
                Log.d("Version_UPD", "error:" + e.getMessage());
            }

            if (hasUpdate == true) {
                String versionTop = "发现新版本" + latestVersion;
                String versionUpd = "可更新版本，当前为非wifi网络环境，注意流量使用";
                // Only the message text depends on the network type; the buttons depend on
                // msg.what.
                if ("WIFI".equals(DialogHelper.getNetworkType(FunctionHomeActivity.this))) {
                    // APP版本更新弹窗 wifi
                    versionUpd = "当前为wifi网络，建议您下载更新。";
                }
                View dialogText = DialogHelper.createMessageView(FunctionHomeActivity.this, versionTop,
                        versionUpd, false);
                if (updateDialog != null) {
                    updateDialog.cancel();
                }
                // what 0 is an optional update that can be postponed; what 1 is forced and offers
                // only the update button on a dialog that cannot be cancelled.
                switch (msg.what) {
                    case 0:
                        updateDialog = new AlertDialog.Builder(FunctionHomeActivity.this)
                                .setCancelable(false).setView(dialogText)
                                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Uri uri = Uri.parse("http://app.example/register/download/download");
                                        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                                        startActivity(intent);
                                    }
                                }).setNeutralButton("以后再说", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Turns off the resume-time checks, so neither the order
                                        // check nor the version check runs on later resumes while
                                        // the flag stays false.
                                        AppConfig.checkOnResume = false;
                                    }
                                }).show();
                        updateDialog.getWindow().setBackgroundDrawableResource(android.R.color.white);
                        break;

                    case 1:
                        // 强制更新
                        updateDialog = new AlertDialog.Builder(FunctionHomeActivity.this)
                                .setCancelable(false).setView(dialogText)
                                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Uri uri = Uri.parse("http://app.example/register/download/download");
                                        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                                        startActivity(intent);
                                    }
                                }).show();
                        updateDialog.getWindow().setBackgroundDrawableResource(android.R.color.white);
                        break;

                    default:
                        break;
                }
            }
        }
    };


    // 计时器，递交在线刷新请求
    private Timer onlineTimer = null;
    /**
     * Runs on the Timer's background thread and posts the online request only while logged in; the
     * response is not read.
     */
    private class OnlineHeartbeatTask extends TimerTask {
        @Override
        public void run() {
            if (AppConfig.isLoggedIn() == true) {
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("loginId", AppConfig.getLoginId()));
                ApiClient.post("online", params);
            }
        }
    }

    /**
     * Back acts only on the four tab pages; on any other currentPage the press is consumed and
     * nothing happens, since super is not called. Two presses less than 2000 ms apart exit: a
     * press at 0 ms shows the hint, one at 1500 ms finishes, and one at 2500 ms instead restarts
     * the window and shows the hint again.
     */
    @Override
    public void onBackPressed() {
        if (   "新 出 行".equals(FunctionHomeActivity.currentPage)
                || "个 人 中 心".equals(FunctionHomeActivity.currentPage)
                || "订 单 管 理".equals(FunctionHomeActivity.currentPage)
                || "客 服 反 馈".equals(FunctionHomeActivity.currentPage)
                ){
            if ((System.currentTimeMillis() - lastBackPressTime < 2000)) {
                finish();
            } else {
                lastBackPressTime = System.currentTimeMillis();
                Toast.makeText(this, "再按一次退出应用", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * fragmentManager must be set before initViews, because checking the home tab there fires
     * onCheckedChanged and loads the first page through changePage.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_function_home);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Registered in the static stack shared with BaseActivity, whose onDestroy removes it.
        activityStack.add(this);
        loginPrefs = this.getSharedPreferences("login_info", Context.MODE_PRIVATE);

        fragmentManager = getFragmentManager();
        initViews();

        // Permitting everything in the main thread's StrictMode policy lets work on this thread do
        // network and disk access without a StrictMode violation.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // 获取屏幕的宽度和高度
        WindowManager wm = this.getWindowManager();
        // Screen size is stored in AppConfig once, at creation.
        AppConfig.setScreenWidth(wm.getDefaultDisplay().getWidth());
        AppConfig.setScreenHeight(wm.getDefaultDisplay().getHeight());

        loadingDialog2 = new LoadingDialog(this, "正在加载中..", R.anim.frame);

        startOnlineTimer();
        startLocation();
    }

    // 定位：位置存为 "经度;纬度"；失败状态 2 网络，3 GPS/权限
    private final LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            AppConfig.setLocation(String.valueOf(location.getLongitude()), String.valueOf(location.getLatitude()));
        }

        public void onProviderDisabled(String provider) {
            AppConfig.setLocationState(LocationManager.NETWORK_PROVIDER.equals(provider) ? "2" : "3");
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Prefers GPS and falls back to the network provider. With neither enabled, or without
     * fine-location permission, it records state "3" and registers nothing. Otherwise the last
     * known fix, if any, is stored at once, then updates arrive at most every 10000 ms or 10 m
     * through locationListener, which onDestroy unregisters.
     */
    private void startLocation() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        String provider = manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
                : manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : null;
        if (provider == null || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            AppConfig.setLocationState("3");
            return;
        }
        Location last = manager.getLastKnownLocation(provider);
        if (last != null) {
            locationListener.onLocationChanged(last);
        }
        manager.requestLocationUpdates(provider, 10000, 10, locationListener);
    }

    /**
     * The listener is set before tabGroup.check, so checking the home tab triggers
     * onCheckedChanged and shows the home page on startup.
     */
    private void initViews() {
        tabGroup = (RadioGroup) findViewById(R.id.fun_home_rg);
        scanButton = (ImageView) findViewById(R.id.scan_footbar_img);
        scanHintImage = (ImageView) findViewById(R.id.scan_x);
        tabGroup.setOnCheckedChangeListener(this);
        scanButton.setOnClickListener(this);
        tabGroup.check(R.id.home_btn);
    }

    /**
     * Runs on every resume: the scan hint animation restarts and login data is reloaded from
     * preferences. While AppConfig.checkOnResume is true, the order check (only when logged in)
     * and the version check also run again on background threads.
     */
    @Override
    protected void onResume() {
        super.onResume();
        startScanAnimation();
        restoreLoginInfo();
        if (AppConfig.checkOnResume){
            if (AppConfig.isLoggedIn()) {
                checkUnfinishedOrder();
            }
            checkAppVersion();
        }
    }


    /**
     * Slides the scan hint image from its own position down by 28% of the parent's height over
     * 1800 ms, then back, repeating without end.
     */
    private void startScanAnimation() {
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_PARENT,
                0.28f);
        animation.setDuration(1800);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        scanHintImage.setAnimation(animation);
        animation.start();
    }

    // 显示/隐藏加载动画
    @Override
    public void showLoading() {
        loadingHandler2.obtainMessage(1).sendToTarget();
    }

    @Override
    public void hideLoading() {
        loadingHandler2.obtainMessage(0).sendToTarget();
    }

    /**
     * Runs off the main thread. tradeCompleted is set true first and set false only when an open
     * trade is found, so a failed request, an unparseable body or another trade_state leaves it
     * true. State "0" means charging and posts message 2. States "1" and "10" post message 1 only
     * when cost is above zero: cost "12.5" gives the unpaid dialog, while an empty cost or "0"
     * counts as completed.
     */
    public void checkUnfinishedOrder() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                AppConfig.tradeCompleted = true;
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("userId", AppConfig.getUserId()));
                params.add(new BasicNameValuePair("loginId", AppConfig.getLoginId()));

                String resultStr = ApiClient.post("uncompletetrade", params);
                Logger.log("未完成订单：" + resultStr);

                // A result equal to ApiClient.errorMessage, or an empty one, is treated as no
                // answer and nothing further happens.
                if (!ApiClient.errorMessage.equals(resultStr) && !StringUtils.isEmpty(resultStr)) {
                    Map unfinishedTrade;
                    try {
                        unfinishedTrade = (Map) JSON.parse(resultStr);
                    } catch (Exception e) {// 返回的数据无法解析，同请求出错
                        return;
                    }
                    String tradeState = (String) unfinishedTrade.get("trade_state");
                    if ("0".equals(tradeState)) {
                        // 有未完成的充电交易
                        AppConfig.tradeCompleted = false;
                        AppConfig.unfinishedTrade = unfinishedTrade;
                        resultHandler.obtainMessage(2).sendToTarget();
                    } else if ("1".equals(tradeState)) {
                        // trade_state=1或10，且cost不为空的交易未支付
                        String cost = (String) unfinishedTrade.get("cost");
                        if (StringUtils.isEmpty(cost) || Double.valueOf(cost) <= 0) {
                            AppConfig.tradeCompleted = true;
                        } else {
                            // cost大于 0，确实有未支付的交易
                            AppConfig.tradeCompleted = false;
                            AppConfig.unfinishedTrade = unfinishedTrade;
                            resultHandler.obtainMessage(1).sendToTarget();
                        }
                    } else if ("10".equals(tradeState)) {
                        // trade_state=1或10，且cost不为空的交易未支付
                        String cost = (String) unfinishedTrade.get("cost");
                        if (StringUtils.isEmpty(cost) || Double.valueOf(cost) <= 0) {
                            AppConfig.tradeCompleted = true;
                        } else {
                            // cost大于 0，确实有未支付的交易
                            AppConfig.tradeCompleted = false;
                            AppConfig.unfinishedTrade = unfinishedTrade;
                            resultHandler.obtainMessage(1).sendToTarget();
                        }
                    }
                }
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Runs off the main thread with platform "1". latestVersion is written here and read by
     * updateHandler after the message is sent. enforce "1" selects the forced dialog (what 1) and
     * anything else the optional one (what 0); a failed or unparseable response sends no message.
     */
    private void checkAppVersion() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Message updMsg = new Message();

                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("platform", "1"));
                String resultStr = ApiClient.post("getappversion", params);

                if (!ApiClient.errorMessage.equals(resultStr) && !StringUtils.isEmpty(resultStr)) {
                    Map versionInfo;
                    try {
                        versionInfo = (Map) JSON.parse(resultStr);
                    } catch (Exception e) {// 返回的数据无法解析，同请求出错
                        return;
                    }
                    latestVersion = (String) versionInfo.get("version");

                    if ("1".equals((String) versionInfo.get("enforce"))) {
                        updMsg.what = 1;
                    } else {
                        updMsg.what = 0;
                    }
                    updateHandler.sendMessage(updMsg);
                }
            }

        };
        new Thread(runnable).start();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Commits only a non-empty pending transaction, so currentPage is updated here only when a
     * fragment was actually detached, attached or added; the field is reset so the next change
     * starts a new transaction.
     */
    private void commitTransaction(String targetPage) {
        if (fragmentTransaction == null || fragmentTransaction.isEmpty()) {
            return;
        }
        this.fragmentTransaction.commit();
        FunctionHomeActivity.currentPage = targetPage;
        fragmentTransaction = null;
    }

    /**
     * Creates the shared transaction with a fade transition only when none is pending; an existing
     * one is returned unchanged.
     */
    private FragmentTransaction ensureTransaction() {
        if (fragmentTransaction == null) {
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        }
        return fragmentTransaction;
    }

    /**
     * A detached fragment is re-attached, and a fragment not yet added is added under its tag so
     * findFragmentByTag can find it later. One that is already attached leaves the transaction
     * untouched.
     */
    private void addFragment(int layout_id, Fragment fr, String fr_tag) {
        if (fr != null) {
            if (fr.isDetached()) {
                ensureTransaction();
                fragmentTransaction.attach(fr);
            } else if (!fr.isAdded()) {
                ensureTransaction();
                fragmentTransaction.add(layout_id, fr, fr_tag);    //注意不是replace，而是add
            }
        }
    }

    // 从FragmentManager中找到已有的碎片,或者创建新碎片
    private Fragment findOrCreateFragment(String page) {
        Fragment fragment = fragmentManager.findFragmentByTag(page);
        if (fragment == null) {
            fragment = BaseFragment.newInstance(getApplicationContext(), page);
        }
        return fragment;
    }

    /**
     * Detaching keeps the fragment in the manager under its tag, so findOrCreateFragment returns
     * the same instance when the page is shown again.
     */
    private void detachFragment(Fragment fr) {
        if (fr != null && !fr.isDetached()) {
            ensureTransaction();
            fragmentTransaction.detach(fr);
        }
    }
    /**
     * Going from "新 出 行" to "订 单 管 理", the home fragment is detached, the order fragment is
     * attached or added into fun_fragment_content, and the commit records the new title. Choosing
     * the page already shown does nothing. When currentPage is empty, as on the first switch,
     * there is nothing to detach.
     */
    private void replaceFragment(String targetPage) {
        if (!TextUtils.equals(targetPage, currentPage)) {
            if (currentPage != null && !currentPage.equals("")) {
                detachFragment(findOrCreateFragment(currentPage));
            }
            Fragment targetFragment = findOrCreateFragment(targetPage);
            addFragment(R.id.fun_fragment_content, targetFragment, targetPage);
            commitTransaction(targetPage);
        }
    }

    /**
     * A new transaction is begun here without a transition, so ensureTransaction returns it as it
     * is and the fade is not set on this path. If the target is already current, this transaction
     * is never committed and is replaced on the next call.
     */
    public void changePage(String targetPage) {
        this.fragmentTransaction = fragmentManager.beginTransaction();
        replaceFragment(targetPage);
    }

    /**
     * Copies the saved login into AppConfig.userInfo; both userName and phone come from the stored
     * mobile number. Missing keys default to logged out, sex "0", regflg "0" and status "1".
     */
    private void restoreLoginInfo() {
        AppConfig.userInfo.put("loginSuccess", this.loginPrefs.getBoolean("login_state", false));
        AppConfig.userInfo.put("userName", this.loginPrefs.getString("login_user_mobile", ""));
        AppConfig.userInfo.put("userId", this.loginPrefs.getString("login_user_id", ""));
        AppConfig.userInfo.put("sex", this.loginPrefs.getString("login_user_sex", "0"));
        AppConfig.userInfo.put("phone", this.loginPrefs.getString("login_user_mobile", ""));
        AppConfig.userInfo.put("regflg", this.loginPrefs.getString("login_user_regflg", "0"));
        AppConfig.userInfo.put("userXm", this.loginPrefs.getString("login_user_xm", ""));
        AppConfig.userInfo.put("status", this.loginPrefs.getString("login_user_status", "1"));
    }

    /**
     * Writes regflg both in memory and in preferences, so restoreLoginInfo keeps it on the next
     * resume; commit writes synchronously.
     */
    public void markRegistered() {
        AppConfig.userInfo.put("regflg", "1");
        // 保存登录信息
        SharedPreferences.Editor editor = loginPrefs.edit();
        editor.putString("login_user_regflg", "1");
        editor.commit();
    }

    /**
     * Agreeing asks the server for the registration flag through checkRegisteredThenOpen with the
     * same page title; cancelling does nothing, and the dialog cannot be dismissed otherwise.
     */
    public void showProtocolDialog(final String detail) {
        LayoutInflater li = getLayoutInflater();
        View dialogText = li.inflate(R.layout.dialog_protocol_message, null);
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setCancelable(false).setView(dialogText)
                .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkRegisteredThenOpen(detail);
                    }
                })
                .setNeutralButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.white);
    }

    /**
     * The request runs on a new thread and the result is handled on the UI thread. Only a reply of
     * "1" marks the user registered and opens the page, and the scan page also needs camera
     * permission. The error string gives a network toast and any other reply a request-error
     * toast. detail must not be null, since equals is called on it.
     */
    public void checkRegisteredThenOpen(final String detail) {
        final List<NameValuePair> regflgParams = new ArrayList<>();
        regflgParams.add(new BasicNameValuePair("userId", AppConfig.getUserId()));
        // 请求在子线程中进行，结果回到主线程处理
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String returnStr = ApiClient.post("regflg", regflgParams);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ApiClient.errorMessage.equals(returnStr)) {
                            // 网络错误
                            Toast.makeText(FunctionHomeActivity.this, ApiClient.errorMessage, Toast.LENGTH_SHORT).show();
                        } else if (!StringUtils.isEmpty(returnStr) && "1".equals(returnStr)) {
                            // 已填写身份信息，且同意充电协议
                            markRegistered();
                            if (detail.equals("扫 码 充 电")
                                    && !PermissionHelper.isCameraPermitted()) {
                                // 未开启权限，弹窗提示
                                Toast.makeText(FunctionHomeActivity.this, "请开启应用相机权限", Toast.LENGTH_SHORT).show();
                            } else {
                                startMainWithExtra("chargingFunDetail", detail);
                            }
                        } else {
                            Toast.makeText(FunctionHomeActivity.this, R.string.request_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Cancels any earlier timer so only one heartbeat runs; the task runs at once and then every
     * 10000 ms until onDestroy cancels it.
     */
    private void startOnlineTimer() {
        if (this.onlineTimer != null) {
            this.onlineTimer.cancel();
        }
        this.onlineTimer = new Timer();
        this.onlineTimer.schedule(new OnlineHeartbeatTask(), 0, 1000 * 10);
    }

    public boolean isLoaded = false;
    private int checkedTabId = R.id.home_btn;

    /**
     * Maps each tab to its page title; these are the same four titles onBackPressed treats as exit
     * points. An unknown id changes no page but is still recorded.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        switch (checkedId) {
            case R.id.home_btn:
                changePage("新 出 行");
                break;
            case R.id.order_btn:
                changePage("订 单 管 理");
                break;
            case R.id.community_btn:
                changePage("客 服 反 馈");
                break;
            case R.id.mine_btn:
                changePage("个 人 中 心");
                break;
        }
        this.checkedTabId = checkedId;
    }

    /**
     * scanCode is cleared on each tap. Logged-out users get a toast and the login page, and
     * logged-in users who are not registered get the agreement dialog. Registered users open the
     * scan page once camera permission is granted.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scan_footbar_img:
                boolean loggedIn = AppConfig.isLoggedIn();
                AppConfig.scanCode = "";
                if (loggedIn == true) {
                    // 判断是否填写过身份信息和协议
                    if (!AppConfig.isRegistered()) {
                        // 未填写身份信息或未同意协议
                        showProtocolDialog("扫 码 充 电");
                    } else {
                        if (!PermissionHelper.isCameraPermitted()) {
                            // 未开启权限，弹窗提示
                            Toast.makeText(this, "请开启应用相机权限", Toast.LENGTH_SHORT).show();
                        } else {
                            startMainWithExtra("chargingFunDetail", "扫 码 充 电");

                        }
                    }
                } else {
                    Toast.makeText(this, "您还未登录，请先登录！", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.putExtra("chargingFunDetail", "登　　录");
                    startActivity(intent);
                }
                break;
        }
    }


    /**
     * Only the chargingFunDetail key builds a new intent; for any other key the extra is added to
     * the intent left from the previous launch, so one must already exist.
     */
    public void startMainWithExtra(String itemKey, String itemValue) {
        if (itemKey.equals("chargingFunDetail")) {
            launchIntent = new Intent(this, MainActivity.class);
        }
        launchIntent.putExtra(itemKey, itemValue);
        startActivity(launchIntent);
    }

    /**
     * Always builds a fresh intent, unlike startMainWithExtra.
     */
    public void startMainWithDetail(String detailStr) {
        launchIntent = new Intent(this, MainActivity.class);
        launchIntent.putExtra("chargingFunDetail", detailStr);
        startActivity(launchIntent);
    }

    /**
     * Same toast and login page as the logged-out branch of onClick.
     */
    public void redirectToLogin() {
        Toast.makeText(this, "您还未登录，请先登录！", Toast.LENGTH_SHORT).show();
        Intent goLoginIntent = new Intent(this, MainActivity.class);
        goLoginIntent.putExtra("chargingFunDetail", "登　　录");
        startActivity(goLoginIntent);
    }


    /**
     * Each call inflates a new focusable popup centred in the window and dims the whole activity
     * window to 30% opacity; full opacity returns when the popup is dismissed. The field keeps
     * only the latest popup.
     */
    public void showStopLoadingPopup() {
        LayoutInflater lif = LayoutInflater.from(this);
        RelativeLayout stopLoadingPopup = (RelativeLayout) lif
                .inflate(R.layout.stop_loading_popup, null);
        this.loadingPopup = new PopupWindow(stopLoadingPopup,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        loadingPopup.showAtLocation(this.tabGroup, Gravity.CENTER, 0, 0);
        this.setWindowAlpha(0.3f);
        this.loadingPopup
                .setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        setWindowAlpha(1.0f);
                    }
                });
    }

    public void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = alpha;
        getWindow().setAttributes(lp);
    }

    /**
     * Only the most recent popup is dismissed, and only while it is showing.
     */
    public void dismissStopLoadingPopup() {
        if (this.loadingPopup != null && this.loadingPopup.isShowing()) {
            this.loadingPopup.dismiss();
        }
    }


    /**
     * currentPage is static, so it is reset here; otherwise a new instance whose first page
     * matched the stale title would skip the switch in replaceFragment and add no fragment.
     */
    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Stops the heartbeat here and location updates two lines below, so neither keeps running
        // after the activity is gone.
        this.onlineTimer.cancel();
        this.loadingDialog2.cancel();
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        FunctionHomeActivity.currentPage = "";
    }
}
