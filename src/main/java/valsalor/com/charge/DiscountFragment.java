/*
 * Shows the user's coupons under three tabs: unused, used and expired. onCreateView starts
 * loadDiscounts on a worker thread, marks the unused tab and installs an adapter with no data. The
 * worker fetches all coupons, sorts them by flag into three new lists and posts them to
 * loadHandler. loadHandler then swaps in the lists and fills the adapter with the selected tab's
 * list. Tapping a tab recolours the tabs and installs a new adapter over that tab's list.
 */
package valsalor.com.charge;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import valsalor.com.util.AppConfig;
import valsalor.com.util.ApiClient;
import valsalor.com.util.Logger;
import valsalor.com.util.StringUtils;
import valsalor.com.activity.MainActivity;
import valsalor.com.bean.DiscountBean;
import valsalor.com.charge.adapter.DiscountAdapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DiscountFragment extends BaseFragment implements View.OnClickListener {
    private MainActivity activity;
    private TextView noTab;
    private TextView useTab;
    private TextView outTab;
    private View noLine;
    private View useLine;
    private View outLine;
    private ListView discountList;
    private DiscountAdapter adapter;
    /**
     * currentList always refers to one of the three state lists below, and it starts as an empty
     * list of its own. loadHandler replaces the three lists with the ones loadDiscounts builds.
     */
    private List<DiscountBean> currentList = new ArrayList<DiscountBean>();
    private List<DiscountBean> noList = new ArrayList<DiscountBean>();
    private List<DiscountBean> useList = new ArrayList<DiscountBean>();
    private List<DiscountBean> outList = new ArrayList<DiscountBean>();
    private LinearLayout emptyLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.discount_layout, container,
                false);
        activity = (MainActivity) getActivity();

        discountList = (ListView) view.findViewById(R.id.lv_discount);

        emptyLayout = (LinearLayout) view
                .findViewById(R.id.show_no_discount_info);
        view.findViewById(R.id.discount_no_div).setOnClickListener(this);
        view.findViewById(R.id.discount_use_div).setOnClickListener(this);
        view.findViewById(R.id.discount_out_div).setOnClickListener(this);
        noTab = (TextView) view.findViewById(R.id.discount_no_text);
        useTab = (TextView) view.findViewById(R.id.discount_use_text);
        outTab = (TextView) view.findViewById(R.id.discount_out_text);
        noLine = view.findViewById(R.id.discount_no_line);
        useLine = view.findViewById(R.id.discount_use_line);
        outLine = view.findViewById(R.id.discount_out_line);

        // The load runs in the background, so the tab and adapter set up below exist before
        // loadHandler runs on the main thread.
        loadDiscounts();

        selectNoTab();

        // The adapter starts with no data. The handler fills it from the selected tab's list when
        // loading succeeds.
        adapter = new DiscountAdapter(activity, 1, null);
        discountList.setAdapter(adapter);
        return view;
    }

    /**
     * 选择未用优惠卷Tab
     */
    private void selectNoTab() {
        resetTabColors();
        noTab.setTextColor(activity.getResources().getColor(R.color.head_default));
        noLine.setBackgroundColor(activity.getResources().getColor(R.color.head_default));
    }

    /**
     * 加载优惠卷信息
     */
    private void loadDiscounts() {
        // Paired with hideLoading, which runs at the start of every loadHandler message.
        activity.showLoading();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The coupons are sorted into new lists of this thread, so a reload replaces them
                // rather than adding to them. loadHandler hands them over on the main thread.
                List<DiscountBean> noList = new ArrayList<DiscountBean>();
                List<DiscountBean> outList = new ArrayList<DiscountBean>();
                List<DiscountBean> useList = new ArrayList<DiscountBean>();

                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("userId", AppConfig.getUserId()));
                // "all" asks for coupons in every state at once. The flag sorting below needs all
                // of them.
                params.add(new BasicNameValuePair("allFlag", "all"));
                String reString = ApiClient.post("chargingmodel", params);
                Logger.log("优惠券列表：" + reString);
                Message msg = loadHandler.obtainMessage();
                if (ApiClient.errorMessage.equals(reString) || StringUtils.isEmpty(reString)) {
                    msg.what = 0;
                } else {
                    try {
                        JSONArray discounts = JSON.parseArray(reString);
                        for (int i = 0; i < discounts.size(); i++) {
                            JSONObject obj = discounts.getJSONObject(i);
                            // The flag comes as text. A value that is not a number throws, and the
                            // catch turns the whole load into a failure (what 0). Numeric flags
                            // other than 0, 1 and 2 are skipped. For example, flags 0, 2, 0 give
                            // two unused coupons, one expired and no used ones.
                            int flag = Integer.valueOf(obj.getString("flag"));
                            // flag：0 未使用，1 已使用，2 已失效
                            switch (flag) {
                                case 0:
                                    noList.add(DiscountBean.JSONObjectToBean(obj));
                                    break;
                                case 1:
                                    useList.add(DiscountBean.JSONObjectToBean(obj));
                                    break;
                                case 2:
                                    outList.add(DiscountBean.JSONObjectToBean(obj));
                                    break;
                            }
                        }
                        // An empty array, or one whose flags all fall outside 0 to 2, gives what
                        // 1. In that case only the empty view is shown and the lists stay as they
                        // were.
                        if (noList.size() <= 0 && useList.size() <= 0
                                && outList.size() <= 0) {
                            msg.what = 1;
                        } else {
                            // The order here, unused, used, expired, is the order loadHandler
                            // reads by index.
                            msg.obj = new List[] {noList, useList, outList};
                            msg.what = 2;
                        }
                    } catch (Exception e) {
                        msg.what = 0;
                    }
                }
                loadHandler.sendMessage(msg);
            }
        };
        new Thread(runnable).start();
    }

    @SuppressLint("HandlerLeak")
    private Handler loadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every outcome ends the loading state, including a network error.
            activity.hideLoading();
            switch (msg.what) {
                case 1:
                    emptyLayout.setVisibility(View.VISIBLE);
                    break;
                case 2: {
                    // After a load the list of the selected tab is shown: the unused list, which
                    // matches selectNoTab in onCreateView, unless another tab was tapped meanwhile.
                    @SuppressWarnings("unchecked")
                    List<DiscountBean>[] lists = (List<DiscountBean>[]) msg.obj;
                    // This compares by reference with the old lists, so it must run before they
                    // are replaced. For example, if the used tab was tapped during the load,
                    // currentList is useList, so lists[1] is chosen. Done after the swap, no
                    // comparison would match and the unused list would always be shown.
                    currentList = currentList == useList ? lists[1] : currentList == outList ? lists[2] : lists[0];
                    noList = lists[0];
                    useList = lists[1];
                    outList = lists[2];
                    // adapter is whichever adapter is installed at this point, including one
                    // created by a tab tap during the load.
                    adapter.setData(currentList);
                    // Hides the empty view when coupons are present, in case it was left visible.
                    emptyLayout.setVisibility(View.GONE);
                    break;
                }
                case 0:
                    // The shared network error text is shown, and the lists and adapter keep what
                    // they held.
                    Toast.makeText(activity, ApiClient.errorMessage,
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Greys every tab first, so exactly one tab is highlighted once the case below runs.
        resetTabColors();
        switch (v.getId()) {
            case R.id.discount_no_div:
                noTab.setTextColor(activity.getResources().getColor(R.color.head_default));
                noLine.setBackgroundColor(activity.getResources().getColor(R.color.head_default));
                // Before a load finishes these are the empty starting lists. loadHandler then
                // pushes the loaded data into the adapter created here.
                currentList = noList;
                adapter = new DiscountAdapter(activity, currentList, 1, null);
                discountList.setAdapter(adapter);
                break;
            case R.id.discount_use_div:
                useTab.setTextColor(activity.getResources().getColor(R.color.head_default));
                useLine.setBackgroundColor(activity.getResources().getColor(R.color.head_default));
                currentList = useList;
                adapter = new DiscountAdapter(activity, currentList, 1, null);
                discountList.setAdapter(adapter);
                break;
            case R.id.discount_out_div:
                outTab.setTextColor(activity.getResources().getColor(R.color.head_default));
                outLine.setBackgroundColor(activity.getResources().getColor(R.color.head_default));
                currentList = outList;
                adapter = new DiscountAdapter(activity, currentList, 1, null);
                discountList.setAdapter(adapter);
                break;
        }
    }

    /**
     * 重置选择Tab颜色
     */
    private void resetTabColors() {
        // grgray and lightgray are the unselected colours. Callers then set head_default on the
        // chosen tab.
        noTab.setTextColor(activity.getResources().getColor(R.color.grgray));
        useTab.setTextColor(activity.getResources().getColor(R.color.grgray));
        outTab.setTextColor(activity.getResources().getColor(R.color.grgray));
        noLine.setBackgroundColor(activity.getResources().getColor(R.color.lightgray));
        useLine.setBackgroundColor(activity.getResources().getColor(R.color.lightgray));
        outLine.setBackgroundColor(activity.getResources().getColor(R.color.lightgray));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only sets the title tag. Coupons are loaded in onCreateView, not on every resume.
        MainActivity.currFragTag = "我的优惠券";
    }
}
