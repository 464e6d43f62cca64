/*
 * Shows the logged-in user's orders in a list with five filter tabs. On each resume loadOrders
 * empties both lists, fetches every order on a background thread, converts each JSON map to an
 * OrderBean and passes the list to handler on the UI thread. The handler replaces allOrders and
 * reapplies the remembered filterState through filterOrders, which refills filteredOrders, the
 * list the adapter was built on, and toggles the empty-order view. Tab clicks call filterOrders
 * with a pay state, and highlightTab moves the red text and underline to the clicked tab.
 */
package valsalor.com.charge;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;

import valsalor.com.util.ApiClient;
import valsalor.com.util.AppConfig;
import valsalor.com.util.Logger;
import valsalor.com.util.NumberUtil;
import valsalor.com.util.StringUtils;
import valsalor.com.activity.BaseActivity;
import valsalor.com.activity.FunctionHomeActivity;
import valsalor.com.activity.MainActivity;
import valsalor.com.bean.OrderBean;
import valsalor.com.charge.adapter.OrderAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class OrderFragment extends BaseFragment {
    /**
     * Cast from getActivity; MainActivity hides the order header, while FunctionHomeActivity keeps
     * it.
     */
    private BaseActivity activity;
    private LinearLayout orderHead, noOrderView; //orderHead 订单头部，noOrderView 没有订单时显示的视图
    private ListView listView;  //订单列表视图
    private OrderAdapter adapter; //适配器

    //订单状态textview
    RelativeLayout unpaidButton = null; // 未付款
    RelativeLayout inProgressButton = null; // 进行中
    RelativeLayout reviewButton = null;  // 待评价
    RelativeLayout doneButton = null; // 已完成
    RelativeLayout allButton = null;  //全部
    private RelativeLayout currentTab; // 当前选中的标签
    /**
     * 1 pending payment, 0 in progress, 2 awaiting review, 4 done and -1 all. Kept so that freshly
     * loaded orders are filtered by the last chosen tab.
     */
    private int filterState = 1; //订单过滤状态
    private List<OrderBean> allOrders = new ArrayList<>(); // 从服务器加载的全部订单信息
    /**
     * The adapter holds this exact list object, so it is only cleared and refilled, never
     * reassigned.
     */
    private List<OrderBean> filteredOrders = new ArrayList<>();// 经过筛选后的订单信息显示到listview中
    private View rootView = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.order_layout, container, false);
        activity = (BaseActivity) getActivity();
        orderHead = (LinearLayout) rootView.findViewById(R.id.order_head);
        // Both host types build the same adapter over filteredOrders; only MainActivity hides the
        // header.
        if (activity instanceof MainActivity) {
            //在MainActivity中隐藏订单头部
            adapter = new OrderAdapter(filteredOrders, activity, activity);
            orderHead.setVisibility(View.GONE);
        } else if (activity instanceof FunctionHomeActivity) {
            adapter = new OrderAdapter(filteredOrders, activity, activity);
        }

        listView = (ListView) rootView.findViewById(R.id.listview_message);
        listView.setAdapter(adapter);
        noOrderView = (LinearLayout) rootView.findViewById(R.id.no_order_con);

        //未付款
        unpaidButton = (RelativeLayout) rootView.findViewById(R.id.bn_dfk);
        unpaidButton.setOnClickListener(tabClickListener);  //设置监听，可以对其中的内容进行过滤
        //进行中
        inProgressButton = (RelativeLayout) rootView.findViewById(R.id.bn_jxz);
        inProgressButton.setOnClickListener(tabClickListener);
        //待评价
        reviewButton = (RelativeLayout) rootView.findViewById(R.id.bn_dpj);
        reviewButton.setOnClickListener(tabClickListener);
        //已完成
        doneButton = (RelativeLayout) rootView.findViewById(R.id.bn_ywc);
        doneButton.setOnClickListener(tabClickListener);
        //全部
        allButton = (RelativeLayout) rootView.findViewById(R.id.bn_all);
        allButton.setOnClickListener(tabClickListener);

        // A jumpTab of "dpj" opens the review tab and is then cleared, so later creations default
        // to unpaid. The lists themselves are filled only in onResume.
        currentTab = unpaidButton;// 默认选中未付款
        if (AppConfig.jumpTab.equals("dpj")) {
            // 跳转到待评价
            highlightTab(reviewButton);
            AppConfig.jumpTab = "";
            filterState = 2;
        } else {
            // 首页加载时显示未付款
            filterState = 1;
        }

        return rootView;
    }

    //状态按钮的点击监听
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each tab maps to a pay-state code; the highlight moves after filtering, whichever
            // branch ran.
            switch (v.getId()) {
                case R.id.bn_dfk:
                    //待付款的状态
                    filterOrders(1);
                    break;
                case R.id.bn_jxz:
                    //进行中中的状态
                    filterOrders(0);
                    break;
                case R.id.bn_dpj:
                    //待评价中的状态
                    filterOrders(2);
                    break;
                case R.id.bn_ywc:
                    //已完成中的状态
                    filterOrders(4);
                    break;
                case R.id.bn_all:
                    //全部订单,给一个-1的状态码
                    filterOrders(-1);
                    break;
            }
            //获得当前点击的按钮引用
            highlightTab((RelativeLayout) v);
        }
    };


    // 标签切换
    private void highlightTab(RelativeLayout tab) {
        // Returning when the tab is already current means repeated clicks leave it highlighted
        // rather than toggling it.
        if (tab == null || tab == currentTab) {
            return;
        }
        //获得按钮上的文本和底部下划线的引用
        TextView currentText = (TextView) tab.getChildAt(0);
        TextView previousText = (TextView) currentTab.getChildAt(0);
        View currentUnderline = tab.getChildAt(1);
        View previousUnderline = currentTab.getChildAt(1);
        if (currentText == null || previousUnderline == null) {
            return;
        }
        //将前面选中的状态变为未选中，当前点击的变为选中状态
        previousText.setTextColor(getResources().getColor(R.color.gray));
        currentText.setTextColor(getResources().getColor(R.color.qianred));
        currentUnderline.setVisibility(View.VISIBLE);
        previousUnderline.setVisibility(View.INVISIBLE);
        currentTab = tab;
    }


    /**
     * 0 is ApiClient's error string, 1 an empty or unparsable reply, and 2 a parsed order list
     * carried in msg.obj.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    //请求失败
                    Toast.makeText(activity, ApiClient.errorMessage, Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    //解析出错或其它未知错误
                    Toast.makeText(activity, R.string.request_error, Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    //成功
                    allOrders = (List<OrderBean>) msg.obj;
                    filterOrders(filterState);//更新显示列表
                    break;

            }
        }


    };


    //加载全部订单信息
    private void loadOrders() {
        // Clearing and notifying before the request makes stale orders disappear while loading;
        // when logged out no request is made and the list stays empty.
        allOrders.clear();
        filteredOrders.clear();
        adapter.notifyDataSetChanged();  //数据集中的数据发生变化
        if (AppConfig.isLoggedIn()) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    String userId = AppConfig.getUserId();   //用户id
                    String loginId = AppConfig.getLoginId(); //loginId是登陆的标识
                    List<NameValuePair> params = new ArrayList<>();
                    params.add(new BasicNameValuePair("userId", userId));
                    params.add(new BasicNameValuePair("loginId", loginId));
                    //请求数据
                    String response = ApiClient.request("getorder", params);
                    Logger.log("订单列表：" + response);
                    Message msg = handler.obtainMessage();
                    if (ApiClient.errorMessage.equals(response)) {
                        msg.what = 0;
                    } else if (StringUtils.isEmpty(response)) {
                        msg.what = 1;
                    } else {
                        try{
                            // The reply must be a JSON array of objects; any other shape fails the
                            // cast and is reported as message 1.
                            List<Map> list = (List<Map>) JSON.parse(response);
                            //订单先放进本线程的集合，由UI线程在handler中替换allOrders
                            List<OrderBean> orders = new ArrayList<>();
                            for (Map json : list) {
                                //将服务器返回的Json转换为OrderBean
                                OrderBean order = OrderBean.JSONObjectToBean(json);
                                orders.add(order);//添加到订单集合
                            }

                            if (orders.size() >= 0) {
                                msg.obj = orders;
                                msg.what = 2;
                            }
                        } catch (Exception e) {
                            msg.what = 1;
                        }
                    }
                    //将消息发送到UI线程
                    handler.sendMessage(msg);
                }
            };
            new Thread(runnable).start();
        }
    }

    //按状态筛选订单，-1表示全部
    private void filterOrders(int state) {
        // filterState is stored even when logged out, so the choice still applies to orders loaded
        // later.
        filterState = state;
        if (AppConfig.isLoggedIn()) {
            filteredOrders.clear();//清除当前显示的内容
            // Unpaid also takes orders in pay state 10 whose fee parses above zero: a fee of
            // "5.00" is shown, while "0" or an unparsable fee, which defaults to 0.0, is not.
            if (state == 1) {
                // 待付款：状态为待付款的订单，以及状态为10且费用大于0的订单
                for (OrderBean order : allOrders) {
                    if (order.getPayState() == state) {
                        filteredOrders.add(order);
                    } else if (order.getPayState() == 10 && NumberUtil.parseFloat(order.getFee(), 0.0F) > 0.0F) {
                        filteredOrders.add(order);
                    }
                }
            } else if (state == -1) {
                // 全部：排除状态为10且费用不大于0的订单
                for (OrderBean order : allOrders) {
                    // All excludes pay-state-10 orders without a positive fee and includes every
                    // other order.
                    if (order.getPayState() == 10) {
                        if (NumberUtil.parseFloat(order.getFee(), 0.0F) > 0.0F) {
                            filteredOrders.add(order);
                        }
                    } else {
                        filteredOrders.add(order);
                    }
                }
            } else {
                // 按照选中的状态过滤订单
                for (OrderBean order : allOrders) {
                    if (order.getPayState() == state) {
                        filteredOrders.add(order);
                    }
                }
            }
            // The empty-order view is shown exactly when no order passed the filter.
            if (filteredOrders.size() > 0) {
                // 显示过滤后的订单
                noOrderView.setVisibility(View.GONE);   //影藏没有订单视图
            } else {
                noOrderView.setVisibility(View.VISIBLE); //显示
            }
            if (null != adapter) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onResume() {
        // Runs on every resume, so returning to this screen refetches all orders and reapplies
        // filterState.
        super.onResume();
        MainActivity.currFragTag = "订 单 管 理";
        loadOrders();   //执行订单加载
    }


}
