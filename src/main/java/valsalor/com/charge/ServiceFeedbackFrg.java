/*
 * Shows the logged-in user's feedback history in a list and lets them submit new feedback or open
 * a customer-service dialog that can start a phone call. Both server calls, the list fetch and the
 * submit, run on new threads. Each reports back through one Handler with code 1 (list loaded), 2
 * (submit accepted) or 3 (submit failed), and results are applied to the views there. A successful
 * submit clears the edit box and reloads the list. A global-layout listener, added in onStart and
 * removed in onStop, moves the content up while the soft keyboard covers part of the screen.
 */
package valsalor.com.charge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import valsalor.com.util.AppConfig;
import valsalor.com.util.ApiClient;
import valsalor.com.util.DialogUtil;
import valsalor.com.util.DisplayUtils;
import valsalor.com.util.Logger;
import valsalor.com.util.StringUtils;
import valsalor.com.activity.FunctionHomeActivity;
import valsalor.com.activity.MainActivity;
import valsalor.com.bean.HelpBean;
import valsalor.com.charge.adapter.HelpAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The click listener for the submit and customer-service views is this fragment itself, and its
 * onClick below dispatches on the view id.
 */
public class ServiceFeedbackFrg extends BaseFragment {

    /**
     * Cast in onCreateView, so the host must be a FunctionHomeActivity or the cast throws
     * ClassCastException. The loading-popup methods used around a submit live there.
     */
    private FunctionHomeActivity activity;
    private ListView queListView;// 反馈建议显示列表
    private HelpAdapter adapter;// 反馈建议适配器
    private EditText queEditText;// 提交反馈建议 编辑框
    /**
     * contentLayout is moved by the keyboard listener. emptyLayout is shown when a list load
     * yields no rows.
     */
    private LinearLayout contentLayout,emptyLayout;

    /**
     * Set on the main thread just before the submit thread starts, read by that thread, and
     * cleared in onDestroyView.
     */
    private String requestMessage = "";// 反馈内容

    // 反馈建议列表数据
    private ArrayList<HelpBean> helpList = new ArrayList<HelpBean>();

    @Override
    public void onResume() {
        super.onResume();
        // Records this page's label in FunctionHomeActivity's static currentPage each time the
        // fragment resumes.
        FunctionHomeActivity.currentPage="客 服 反 馈";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_que_submit, container,
                false);
        // The activity is fetched before initAdapter because the adapter is built with it. reload
        // must follow initAdapter because loadFeedbacks calls adapter.setData.
        activity = (FunctionHomeActivity) this.getActivity();
        initViews(view);
        initAdapter(view);
        reload();
        return view;
    }

    /**
     * 加载View
     */
    private void initViews(View view) {
        queListView = (ListView) view.findViewById(R.id.stop_que_list);
        queEditText = (EditText) view.findViewById(R.id.que_con_edit);
        view.findViewById(R.id.stop_sug_submit).setOnClickListener(this);
        view.findViewById(R.id.ac_sys_kf).setOnClickListener(this);

        contentLayout=(LinearLayout)view.findViewById(R.id.stop_que_con);
        emptyLayout=(LinearLayout)view.findViewById(R.id.no_que_con);
    }

    /**
     * 创建适配器
     */
    private void initAdapter(View view) {
        adapter = new HelpAdapter(activity);
        adapter.setData(helpList);
        queListView.setAdapter(adapter);
    }

    /**
     * 刷新界面
     */
    private void reload() {
        loadFeedbacks();
    }

    /**
     * 加载反馈建议列表
     */
    private void loadFeedbacks() {

        // Clears the adapter before any request, so a user who is not logged in sees no rows.
        // helpList itself is left as it was.
        adapter.setData(null);

        // 如果已登录,就根据登录名查询反馈并展示；否则,直接显示空白
        if (AppConfig.isLoggedIn()) {
            // The request and the JSON parsing run on a new thread for each call, and only the
            // Message crosses back to the handler.
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // what is always 1 here. obj stays null unless the reply parses, and the
                    // handler reads a null obj as "keep the old helpList".
                    Message msg = new Message();
                    String loginName = AppConfig.getLoginId();
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("loginId", loginName));
                    String result = ApiClient
                            .request("getfeedback", params);
                    Logger.log(result);
                    msg.what = 1;
                    if (!ApiClient.errorMessage.equals(result)
                            && !StringUtils.isEmpty(result)) {

                        // The reply must parse to a JSON array of objects. helpList is replaced
                        // only when the parse yields a list, so on error, an unreadable or an
                        // empty reply it keeps its previous contents.
                        try {
                            List<JSONObject> list = (List<JSONObject>) JSON
                                    .parse(result);
                            if (list != null) {
                                // The rows are built on the worker thread. The handler puts them
                                // into helpList on the main thread.
                                ArrayList<HelpBean> rows = new ArrayList<HelpBean>();
                                for (JSONObject p : list) {
                                    HelpBean help = new HelpBean(p);
                                    rows.add(help);
                                }
                                msg.obj = rows;
                            }
                        } catch (Exception e) {
                            // An unreadable reply is shown as a failed load.
                        }
                    }

                    handler.sendMessage(msg);
                }
            };
            new Thread(task).start();
        }
    }

    /**
     * 点击事件处理
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 提交反馈建议
            case R.id.stop_sug_submit:
                // 如果已登录,就直接提交意见；否则,跳转到登录界面
                if (AppConfig.isLoggedIn()) {
                    // Only a zero-length string is rejected, so whitespace-only input is still
                    // submitted.
                    requestMessage = queEditText.getText().toString();
                    if(TextUtils.isEmpty(requestMessage)){
                        Toast.makeText(activity, "请输入内容", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The popup shown here is dismissed by the handler when code 2 or 3 arrives.
                    activity.showStopLoadingPopup();
                    submitFeedback();
                } else {
                    Toast.makeText(activity, "您还未登录，请先登录！",
                            Toast.LENGTH_SHORT).show();
                    // Login is opened in MainActivity, with the login label passed under the
                    // chargingFunDetail extra.
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.putExtra("chargingFunDetail", "登　　录");
                    startActivity(intent);
                    return;
                }
                break;
            case R.id.ac_sys_kf:
                // The first button only closes the dialog. The second starts an ACTION_CALL
                // intent, which Android allows only with the CALL_PHONE permission.
                DialogUtil.showDialog(activity, "客服电话：0000-00000000\n7*24小时", "取消", "呼叫", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtil.dismissDialog();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "0000-00000001"));
                        startActivity(intent);
                    }
                });
                break;
        }
    }

    /**
     * 向服务器发送提交意见的请求
     */
    private void submitFeedback() {

        Runnable task = new Runnable() {
            @Override
            public void run() {
                // userId and loginName are read from AppConfig when the thread runs. requestType
                // is fixed to "1".
                Map<String, String> params = new HashMap<String, String>();
                params.put("userId", AppConfig.getUserId());
                params.put("loginName", AppConfig.getLoginId());
                params.put("requestMsg", requestMessage);
                params.put("requestType", "1");

                String result = ApiClient.request("addfeedback", params,
                        null);
                Logger.log("请求结果: -----------" + result);
                Message msg = new Message();

                if (!ApiClient.errorMessage.equals(result)
                        && !StringUtils.isEmpty(result)) {
                    // Only the exact reply "1" counts as success. ApiClient.errorMessage, an empty reply
                    // or any other text all lead to what=3.
                    if ("1".equals(result)) {
                        msg.what = 2;
                    } else {
                        msg.what = 3;
                    }
                } else {
                    msg.what = 3;
                }
                handler.sendMessage(msg);
            }

        };
        new Thread(task).start();

    }

    /**
     * A Handler built with no Looper binds to the thread that constructs the fragment, so
     * handleMessage runs there and may touch views.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Only a submit result dismisses the loading popup; list loads never showed it.
            if (msg.what != 1) {
                activity.dismissStopLoadingPopup();
            }
            switch (msg.what) {

                // 加载反馈建议列表
                case 1:
                    if (msg.obj != null) {
                        // The worker's list replaces helpList wholesale, and a null obj keeps the
                        // previous list. Example: a first load that fails keeps the initial empty
                        // list, so the empty layout and the no-data toast appear.
                        helpList = (ArrayList<HelpBean>) msg.obj;
                    }
                    if (helpList == null || helpList.size() == 0) {
                        emptyLayout.setVisibility(View.VISIBLE);
                        Toast.makeText(activity, "无数据", Toast.LENGTH_SHORT).show();
                    } else {
                        // The adapter gets data only in this branch. After the earlier
                        // setData(null), an empty result leaves it cleared.
                        adapter.setData(helpList);
                        emptyLayout.setVisibility(View.GONE);
                    }
                    break;

                // 发送反馈意见操作结果
                case 2:
                    Toast.makeText(activity, "提交成功", Toast.LENGTH_SHORT).show();
                    queEditText.setText("");
                    // Reloads the list so it is fetched again after the new entry was accepted.
                    loadFeedbacks();
                    break;
                case 3:
                    Toast.makeText(activity, "提交失败", Toast.LENGTH_SHORT).show();
                    break;

            }
        }
    };
    /**
     * Compares the display height with the bottom of the visible window frame. Example:
     * screenHeight 1920 and r.bottom 1100 give a hidden height of 820. That is above 1920/5 = 384,
     * so the keyboard counts as open, and if 50dp is 150px the layout moves by -(820-150) = -670.
     * A gap of 384 or less resets the translation to 0.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        int screenHeight = 0;
        int keyHeight = 0;
        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
            // The display height is read on the first layout pass and reused on later passes.
            if (screenHeight <= 0) {
                screenHeight = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
            }
            int currentVisibleScreenHeight = r.bottom;
            int hiddenAreaHeight = screenHeight - currentVisibleScreenHeight;
            if (Math.abs(hiddenAreaHeight) > screenHeight / 5) {//软键盘弹出
                keyHeight = hiddenAreaHeight;
                // The shift is the keyboard height less 50dp, negated so the layout moves up.
                float cl_y = 0-(keyHeight-DisplayUtils.dip2px(getActivity(), 50));
                contentLayout.setTranslationY(cl_y);
            } else {
                contentLayout.setTranslationY(0);
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Registered on every onStart and removed in onStop. The listener fires on each layout
        // pass of the content's tree.
        contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        // removeOnGlobalLayoutListener exists only from API 16. Below that, the listener added in
        // onStart stays registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            contentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Clears the stored text so a recreated view starts with no pending message.
        requestMessage = "";
        super.onDestroyView();
    }
}
