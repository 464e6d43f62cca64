/*
 * Lists the user's reservations under four tabs and opens the detail page for a tapped entry.
 * loadBespeakList fetches getUserChargeBook on a background thread and sorts the entries into four
 * buckets by state. It then sends message 2, and the handler shows the reserved bucket. Tapping a
 * row loads getChargeBookDetail into AppConfig.currentBespeak and sends message 3, which makes the
 * activity show the detail fragment. currentList is the bucket on screen, so tab clicks, list
 * clicks and the handler must agree on it.
 */
package valsalor.com.charge;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import valsalor.com.util.ApiClient;
import valsalor.com.util.AppConfig;
import valsalor.com.util.Logger;
import valsalor.com.util.StringUtils;
import valsalor.com.activity.MainActivity;
import valsalor.com.bean.BespeakBean;
import valsalor.com.charge.adapter.BespeakAdapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 我的预约 Fragment
 */
public class BespeakFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = BespeakFragment.class.getSimpleName();

    /**
     * Host activity, cast in onCreateView; supplies colours, the loading indicator and
     * showFragment.
     */
    private MainActivity activity;

    private TextView orgTabText;
    private TextView noTabText;
    private TextView useTabText;
    private TextView outTabText;

    private View orgTabLine;
    private View noTabLine;
    private View useTabLine;
    private View outTabLine;

    // 列表
    private ListView bespeakListView;
    private BespeakAdapter adapter;

    /**
     * After the first tab switch or load, this refers to whichever bucket is on screen rather than
     * holding its own entries.
     */
    private List<BespeakBean> currentList = new ArrayList<BespeakBean>();
    /**
     * Holds state 1; the next three hold states 2–3, 5–7 and 4 respectively.
     */
    private List<BespeakBean> reservedList = new ArrayList<BespeakBean>();  // 已预约
    private List<BespeakBean> chargingList = new ArrayList<BespeakBean>();  // 正在充电
    private List<BespeakBean> cancelledList = new ArrayList<BespeakBean>(); // 已取消
    private List<BespeakBean> finishedList = new ArrayList<BespeakBean>();  // 预约结束

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.bespeak_layout, container, false);
        activity = (MainActivity) this.getActivity();

        layout.findViewById(R.id.bespeak_org_div).setOnClickListener(this);
        layout.findViewById(R.id.bespeak_no_div).setOnClickListener(this);
        layout.findViewById(R.id.bespeak_use_div).setOnClickListener(this);
        layout.findViewById(R.id.bespeak_out_div).setOnClickListener(this);

        orgTabText = (TextView) layout.findViewById(R.id.bespeak_org_text);
        noTabText = (TextView) layout.findViewById(R.id.bespeak_no_text);
        useTabText = (TextView) layout.findViewById(R.id.bespeak_use_text);
        outTabText = (TextView) layout.findViewById(R.id.bespeak_out_text);

        orgTabLine = layout.findViewById(R.id.bespeak_org_line);
        noTabLine = layout.findViewById(R.id.bespeak_no_line);
        useTabLine = layout.findViewById(R.id.bespeak_use_line);
        outTabLine = layout.findViewById(R.id.bespeak_out_line);

        // The reserved tab starts highlighted, matching the list that message 2 shows after
        // loading.
        orgTabText.setTextColor(activity.getResources().getColor(R.color.head_default));
        orgTabLine.setBackgroundColor(activity.getResources().getColor(R.color.head_default));

        bespeakListView = (ListView) layout.findViewById(R.id.bespeak_listView);
        bespeakListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is valid because the adapter on screen was built from this same
                // currentList.
                String transid = currentList.get(position).getTransid();
                loadBespeakDetail(transid);
            }
        });

        // Runs once per view creation, so the list refreshes each time the page is recreated.
        loadBespeakList();

        return layout;
    }

    @Override
    public void onClick(View v) {
        // Greys every tab first, so only the clicked tab ends up highlighted.
        resetTabStyles();

        switch (v.getId()) {
            case R.id.bespeak_org_div:
                // 已预约
                orgTabText.setTextColor(activity.getResources().getColor(R.color.head_default));
                orgTabLine.setBackgroundColor(activity.getResources().getColor(R.color.head_default));

                // currentList shares the bucket object, and a new adapter is built on each switch.
                currentList = reservedList;
                adapter = new BespeakAdapter(activity, currentList);
                bespeakListView.setAdapter(adapter);
                break;
            case R.id.bespeak_no_div:
                // 正在充电
                noTabText.setTextColor(activity.getResources().getColor(R.color.head_default));
                noTabLine.setBackgroundColor(activity.getResources().getColor(R.color.head_default));

                currentList = chargingList;
                adapter = new BespeakAdapter(activity, currentList);
                bespeakListView.setAdapter(adapter);
                break;
            case R.id.bespeak_use_div:
                // 已取消
                useTabText.setTextColor(activity.getResources().getColor(R.color.head_default));
                useTabLine.setBackgroundColor(activity.getResources().getColor(R.color.head_default));

                currentList = cancelledList;
                adapter = new BespeakAdapter(activity, currentList);
                bespeakListView.setAdapter(adapter);
                break;
            case R.id.bespeak_out_div:
                // 预约结束
                outTabText.setTextColor(activity.getResources().getColor(R.color.head_default));
                outTabLine.setBackgroundColor(activity.getResources().getColor(R.color.head_default));

                currentList = finishedList;
                adapter = new BespeakAdapter(activity, currentList);
                bespeakListView.setAdapter(adapter);
                break;
            default:
                break;
        }
    }

    // 获取预约详情
    private void loadBespeakDetail(final String orderNo) {
        // Hidden by resultHandler after message 1 or 3.
        activity.showLoading();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();

                List<NameValuePair> params = new ArrayList<NameValuePair>();
                // Concatenation turns a null order number into the text "null" rather than
                // throwing.
                params.add(new BasicNameValuePair("orderNo", "" + orderNo));

                String result = ApiClient.request("getChargeBookDetail", params);
                Logger.log("预约明细：" + result);

                if (ApiClient.errorMessage.equals(result) || StringUtils.isEmpty(result)) {
                    msg.what = 1;
                } else {
                    JSONObject orderObj = JSON.parseObject(result);

                    // Stored before message 3 is sent, so the detail fragment finds it when its
                    // refreshViews runs.
                    AppConfig.currentBespeak = new BespeakBean(orderObj);

                    msg.what = 3;
                }

                resultHandler.sendMessage(msg);
            }
        };

        new Thread(runnable).start();
    }

    // 获取预约列表
    private void loadBespeakList() {
        activity.showLoading();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();

                // 清空列表
                currentList.clear();
                reservedList.clear();
                chargingList.clear();
                cancelledList.clear();
                finishedList.clear();

                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("userId", AppConfig.getUserId()));

                String result = ApiClient.request("getUserChargeBook", params);
                Logger.log("预约列表：" + result);

                if (ApiClient.errorMessage.equals(result) || StringUtils.isEmpty(result)) {
                    msg.what = 1;
                } else {
                    // 解析json
                    JSONArray listArray = JSON.parseArray(result);
                    // States are sorted as follows: 1 goes to reserved, 2 and 3 to charging, 4 to
                    // finished, and 5, 6 and 7 to cancelled; any other state is dropped, e.g. a
                    // reply with states 1, 3, 6 and 9 gives one entry each in reserved, charging
                    // and cancelled.
                    for (int i = 0; i < listArray.size(); i++) {
                        JSONObject bespeakObj = listArray.getJSONObject(i);

                        switch (Integer.valueOf(bespeakObj.getString("state"))) {
                            case 1: // 已预约
                                reservedList.add(new BespeakBean(bespeakObj));
                                break;
                            case 2: // 正常充电
                                chargingList.add(new BespeakBean(bespeakObj));
                                break;
                            case 3: // 逾期充电
                                chargingList.add(new BespeakBean(bespeakObj));
                                break;
                            case 4: // 预约结束
                                finishedList.add(new BespeakBean(bespeakObj));
                                break;
                            case 5: // 取消预约
                                cancelledList.add(new BespeakBean(bespeakObj));
                                break;
                            case 6: // 预约取消(逾期超时)
                                cancelledList.add(new BespeakBean(bespeakObj));
                                break;
                            case 7: // 预约取消(设备故障)
                                cancelledList.add(new BespeakBean(bespeakObj));
                                break;
                            default:
                                break;
                        }
                    }

                    // Sent even when the array is empty, and the reserved tab then shows an empty
                    // list.
                    msg.what = 2;
                }

                resultHandler.sendMessage(msg);
            }
        };

        new Thread(runnable).start();
    }

    @SuppressLint("HandlerLeak")
    private Handler resultHandler = new Handler() {
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case 1:
                    Toast.makeText(activity, R.string.request_error, Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    // Always shows the reserved bucket, matching the tab highlighted in
                    // onCreateView.
                    currentList = reservedList;
                    adapter = new BespeakAdapter(activity, currentList);
                    bespeakListView.setAdapter(adapter);
                    break;
                case 3:
                    // Opens the detail fragment by the same tag it sets in onResume.
                    activity.showFragment("预 约 详 情");
                    break;
                default:
                    break;
            }

            activity.hideLoading();
        }
    };

    private void resetTabStyles() {
        // Every tab text goes grey and every underline light grey before the caller highlights
        // one.
        orgTabText.setTextColor(activity.getResources().getColor(R.color.grgray));
        noTabText.setTextColor(activity.getResources().getColor(R.color.grgray));
        useTabText.setTextColor(activity.getResources().getColor(R.color.grgray));
        outTabText.setTextColor(activity.getResources().getColor(R.color.grgray));

        orgTabLine.setBackgroundColor(activity.getResources().getColor(R.color.lightgray));
        noTabLine.setBackgroundColor(activity.getResources().getColor(R.color.lightgray));
        useTabLine.setBackgroundColor(activity.getResources().getColor(R.color.lightgray));
        outTabLine.setBackgroundColor(activity.getResources().getColor(R.color.lightgray));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Marks this page as the current fragment on the host activity each time it resumes.
        MainActivity.currFragTag = "我 的 预 约";
    }
}
