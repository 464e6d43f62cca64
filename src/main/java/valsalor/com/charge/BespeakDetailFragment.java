/*
 * Shows the reservation stored in AppConfig.currentBespeak and lets the user cancel it when its
 * state is 1. refreshViews fills the labels once, when the view is created. A cancel runs as a
 * chain: a confirm dialog, then checkOverdue, then, if overdue, a second dialog with the fee, then
 * cancelBespeak. When the cancel request is accepted, CancelResultPoller asks for the outcome on a
 * Timer thread. Each background step reports only through postResult, whose code resultHandler
 * turns into a toast, a dialog or finishing the activity on the UI thread. overdueFee, timer,
 * pollCount and pollFinished are written on worker or Timer threads and read elsewhere.
 */
package valsalor.com.charge;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import valsalor.com.util.ApiClient;
import valsalor.com.util.AppConfig;
import valsalor.com.util.DialogHelper;
import valsalor.com.util.Logger;
import valsalor.com.util.StringUtils;
import valsalor.com.util.ToastUtil;
import valsalor.com.activity.MainActivity;
import valsalor.com.bean.BespeakBean;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 预约详情 Fragment
 */
public class BespeakDetailFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = BespeakDetailFragment.class.getSimpleName();

    /**
     * Host activity, cast in onCreateView; the handler and dialogs use it for resources, the
     * loading indicator and finish() after a successful cancel.
     */
    private MainActivity activity;

    // 预约信息
    private TextView stationNameText;
    private TextView systemNameText;
    private TextView terminalNameText;
    private TextView bespeakStartTimeText;
    private TextView bespeakEndTimeText;
    private TextView bespeakStateText;

    // 充电信息
    private LinearLayout orderInfoDiv;
    private LinearLayout chargingInfoDiv;
    private LinearLayout preferAccountDiv;

    private TextView orderNoText;
    private TextView chargeStartText;
    private TextView chargeEndText;
    private TextView orderStateText;

    private TextView orderTotalText;
    private TextView orderPreTotalText;
    private TextView overdueTimeText;
    private TextView overdueOrderTotalText;
    private TextView orderPayTotalText;

    // 取消
    private Button cancelBespeakButton;
    /**
     * Fee from overdueCheck when its result is "1"; checkOverdue resets it to 0 so an earlier fee
     * is never shown, and the handler reads it when building the overdue dialog text.
     */
    float overdueFee = 0f;
    /**
     * Drives CancelResultPoller; a cancelled java.util.Timer rejects new tasks, so every accepted
     * cancel replaces it, and onDestroyView cancels it.
     */
    Timer timer = new Timer();
    /**
     * Number of getChargeBookResult requests in the current polling round; reset to 0 for each
     * accepted cancel, and polling gives up once it reaches 20.
     */
    int pollCount = 0;
    /**
     * Set once a reply arrives or the poll limit is hit, so any poller run that starts afterwards
     * returns without a request.
     */
    boolean pollFinished = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.bespeak_detail_layout, container, false);
        // Precondition: the host must be MainActivity, or this cast throws ClassCastException.
        activity = (MainActivity) this.getActivity();

        stationNameText = (TextView) layout.findViewById(R.id.station_name);
        systemNameText = (TextView) layout.findViewById(R.id.system_name);
        terminalNameText = (TextView) layout.findViewById(R.id.terminal_name);
        bespeakStartTimeText = (TextView) layout.findViewById(R.id.bespeak_charge_start_time);
        bespeakEndTimeText = (TextView) layout.findViewById(R.id.bespeak_charge_end_time);
        bespeakStateText = (TextView) layout.findViewById(R.id.bespeak_state);

        orderInfoDiv = (LinearLayout) layout.findViewById(R.id.order_info_div);
        chargingInfoDiv = (LinearLayout) layout.findViewById(R.id.charging_info_div);
        preferAccountDiv = (LinearLayout) layout.findViewById(R.id.prefer_account_div);

        orderNoText = (TextView) layout.findViewById(R.id.order_no);
        chargeStartText = (TextView) layout.findViewById(R.id.charge_start_time);
        chargeEndText = (TextView) layout.findViewById(R.id.charge_end_time);
        orderStateText = (TextView) layout.findViewById(R.id.order_state);

        orderTotalText = (TextView) layout.findViewById(R.id.order_total);
        orderPreTotalText = (TextView) layout.findViewById(R.id.order_pre_total);
        overdueTimeText = (TextView) layout.findViewById(R.id.overdue_time);
        overdueOrderTotalText = (TextView) layout.findViewById(R.id.overdue_order_total);
        orderPayTotalText = (TextView) layout.findViewById(R.id.order_pay_total);

        cancelBespeakButton = (Button) layout.findViewById(R.id.btn_cancel_bespeak);
        cancelBespeakButton.setOnClickListener(this);

        // Must run after every findViewById above; it reads AppConfig.currentBespeak, which
        // BespeakFragment stores before asking for this fragment.
        refreshViews();

        return layout;
    }

    // 刷新所有控件
    private void refreshViews() {
        // Precondition: currentBespeak is non-null, or the first getter call throws.
        BespeakBean currBespeak = AppConfig.currentBespeak;

        stationNameText.setText(currBespeak.getStationName());
        systemNameText.setText(currBespeak.getSystemName());
        terminalNameText.setText(currBespeak.getTerminalName());

        bespeakStartTimeText.setText(currBespeak.getStartTime());
        bespeakEndTimeText.setText(currBespeak.getEndTime());
        // getStateText gives an empty string for any state outside 1 to 7.
        bespeakStateText.setText(getStateText(currBespeak.getState()));

        orderNoText.setText(currBespeak.getTransid());
        // State 1 hides the order section; states 2 to 4 show charging details; any other state
        // shows only the overdue part, and only when bookcost is above 0.
        int currState = currBespeak.getState();
        if (currState == 1) {
            // 等于1的时候，无充电订单
            orderInfoDiv.setVisibility(View.GONE);
        } else if (currState > 1 && currState < 5) {
            // 已开启充电

            // 订单
            orderInfoDiv.setVisibility(View.VISIBLE);
            // 充电信息
            chargingInfoDiv.setVisibility(View.VISIBLE);
            chargeStartText.setText(currBespeak.getOrderstarttimestr());
            chargeEndText.setText(currBespeak.getOrderendtimestr());
            orderStateText.setText(getOrderStateText(currBespeak.getOrderstate()));
            String orderTotalStr;
            String orderPayTotalStr;
            // payTotal starts at the order total, is replaced by the preferential total when a
            // strategy applies, then bookcost is added; e.g. total 30, preferential 25 and
            // bookcost 5 give 25 + 5 = "30.00元".
            float payTotal = currBespeak.getOrdertotal();
            // The "0.00" pattern always prints two decimals and at least one integer digit, e.g.
            // 0.5 becomes "0.50".
            orderTotalStr = new DecimalFormat("0.00").format(currBespeak.getOrdertotal());
            orderTotalText.setText(orderTotalStr + "元");

            if (currBespeak.getPreferstrategyid() > 0) {
                // 有优惠
                orderTotalText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                orderTotalText.setTextColor(activity.getResources().getColor(R.color.head_default));
                preferAccountDiv.setVisibility(View.VISIBLE);
                payTotal = currBespeak.getOrderprefertotal();
                orderPreTotalText.setText(new DecimalFormat("0.00").format(currBespeak.getOrderprefertotal()) + "元");
            } else {
                // 没有优惠
                preferAccountDiv.setVisibility(View.GONE);
            }

            // 逾期判断
            if (currBespeak.getOverduetime() > 0) {
                // 有逾期
                overdueTimeText.setVisibility(View.VISIBLE);
                // Overdue minutes appear in brackets beside the fee, and the fee itself comes from
                // bookcost just below.
                overdueTimeText.setText("(逾期" + currBespeak.getOverduetime() + "分钟)");
            } else {
                overdueTimeText.setVisibility(View.GONE);
            }
            // bookcost is shown as the overdue amount and added to the pay total even when it is
            // 0.
            orderPayTotalStr = new DecimalFormat("0.00").format(currBespeak.getBookcost()) + "元";
            overdueOrderTotalText.setText(orderPayTotalStr);
            payTotal += currBespeak.getBookcost();
            orderPayTotalText.setText(new DecimalFormat("0.00").format(payTotal) + "元");
        } else {
            // 逾期判断
            if (currBespeak.getBookcost() > 0) {
                // 有逾期费用
                // 订单
                orderInfoDiv.setVisibility(View.VISIBLE);
                // 充电信息
                chargingInfoDiv.setVisibility(View.GONE);
                // 逾期信息
                if (currBespeak.getOverduetime() > 0) {
                    // 有逾期
                    overdueTimeText.setVisibility(View.VISIBLE);
                    // Same overdue-minutes display as the charging branch.
                    overdueTimeText.setText("(逾期" + currBespeak.getOverduetime() + "分钟)");
                } else {
                    overdueTimeText.setVisibility(View.GONE);
                }

                // Here the pay total is bookcost alone, e.g. bookcost 8 gives "8.00元"; the
                // charging fields stay unset because chargingInfoDiv is hidden.
                String bookCostStr = new DecimalFormat("0.00").format(currBespeak.getBookcost()) + "元";
                overdueOrderTotalText.setText(bookCostStr);
                float payTotal = 0;
                payTotal += currBespeak.getBookcost();
                orderPayTotalText.setText(new DecimalFormat("0.00").format(payTotal) + "元");

                // 金额为0
                // 任何信息都不显示
            } else {
                // A non-positive bookcost outside states 1 to 4 hides the whole order section.
                orderInfoDiv.setVisibility(View.GONE);
            }
        }

        // 按钮
        if (currBespeak.getState() == 1) {
            // Cancel is offered only in state 1, the same state in which no charging order exists.
            cancelBespeakButton.setVisibility(View.VISIBLE);
        } else {
            cancelBespeakButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the cancel button registers this listener.
        switch (v.getId()) {
            case R.id.btn_cancel_bespeak:
                View view = DialogHelper.createMessageView(activity, "提示", "确定取消该条预约", true);

                // The dialog cannot be dismissed by tapping outside, so the user must choose; "确定"
                // starts the overdue check, and "取消" only closes the dialog.
                new AlertDialog.Builder(activity)
                        .setCancelable(false)
                        .setView(view)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                checkOverdue();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show().getWindow().setBackgroundDrawableResource(android.R.color.white);
                break;
            default:
                break;
        }
    }

    // 检查逾期
    private void checkOverdue() {
        // Stays visible until resultHandler gets a message; when the booking is not overdue,
        // cancelBespeak(false) runs next, so the same indicator also covers the cancel request and
        // the polling.
        activity.showLoading();
        overdueFee = 0f;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("orderNo", AppConfig.currentBespeak.getTransid()));

                // Runs on a plain background thread, so the result can reach the UI only through
                // postResult.
                String result = ApiClient.request("overdueCheck", params);
                Logger.log("逾期判断结果：" + result);

                // Either the ApiClient error marker or an empty reply is reported as code 1, a
                // request-error toast.
                if (ApiClient.errorMessage.equals(result) || StringUtils.isEmpty(result)) {
                    postResult(1);
                    return;
                }

                try {
                    JSONObject resObj = JSON.parseObject(result);

                    String resultCode = resObj.getString("result");
                    // "0" cancels at once with no second prompt, "1" goes through the fee dialog
                    // (code 2), and "2" is code 3, not cancellable; any other value posts no
                    // message.
                    if ("0".equals(resultCode)) {
                        // 未逾期
                        cancelBespeak(false);
                    } else if ("1".equals(resultCode)) {
                        // 逾期
                        overdueFee = resObj.getFloat("overdueFee");
                        // The fee is stored before posting so the handler reads the new value when
                        // it builds the dialog.
                        postResult(2);
                    } else if ("2".equals(resultCode)) {
                        // 不可取消
                        postResult(3);
                    }
                } catch (Exception e) {
                    // Any exception while parsing the reply or reading its fields is reported as a
                    // request error.
                    postResult(1);
                }
            }
        };

        new Thread(runnable).start();
    }

    // 取消
    private void cancelBespeak(boolean showLoading) {
        // True only when called from the overdue dialog, because the handler hid the indicator
        // before showing that dialog.
        if (showLoading) {
            activity.showLoading();
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("orderNo", AppConfig.currentBespeak.getTransid()));
                params.add(new BasicNameValuePair("userId", AppConfig.getUserId()));
                params.add(new BasicNameValuePair("loginId", AppConfig.getLoginId()));

                // A result of "1" only means the cancel request was accepted; the final outcome
                // comes from polling.
                String result = ApiClient.request("cancelChargeBook", params);
                Logger.log("申请取消预约：" + result);

                if (ApiClient.errorMessage.equals(result) || StringUtils.isEmpty(result)) {
                    postResult(1);
                    return;
                }

                JSONObject resObj;
                try {
                    resObj = JSON.parseObject(result);
                } catch (Exception e) {
                    postResult(1);
                    return;
                }
                // "1" starts polling, "0" is code 3, and any other value, including a missing one,
                // is code 5.
                String resultCode = resObj.getString("result");
                if ("1".equals(resultCode)) {
                    // 取消申请提交成功
                    // 启动轮询，等待设备返回结果
                    // The timer being replaced is cancelled first, so its thread does not linger.
                    timer.cancel();
                    // A fresh Timer is needed because the cancelled one cannot schedule again.
                    timer = new Timer();
                    // Both values are reset before scheduling; otherwise a finished flag or count
                    // from an earlier round would stop the new poller at once.
                    pollCount = 0;
                    pollFinished = false;
                    // First poll after 1 s, then every 2 s after the previous run ends; if every
                    // reply fails, runs 1 to 20 send requests and run 21, at least 1 + 20 × 2 = 41
                    // s in, posts the timeout.
                    timer.schedule(new CancelResultPoller(), 1000, 2000);
                } else if ("0".equals(resultCode)) {
                    // 不可取消
                    postResult(3);
                } else {
                    // 取消失败
                    postResult(5);
                }
            }
        };

        new Thread(runnable).start();
    }

    /**
     * 定时获取取消预约结果
     */
    private class CancelResultPoller extends TimerTask {
        /**
         * Runs on the Timer's thread and reports only through postResult.
         */
        @Override
        public void run() {
            if (pollFinished) {
                return;
            }

            // 20次轮询超时
            if (pollCount >= 20) {
                // Code 6 shows "请求超时"; the timer is cancelled and the flag set so no later run
                // acts.
                postResult(6);
                timer.cancel();
                pollFinished = true;
                return;
            }

            // Counted before the request, so failed requests also count toward the limit of 20.
            pollCount++;

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // The pending cancel is looked up by loginId and flagType, with no order number.
            params.add(new BasicNameValuePair("loginId", AppConfig.getLoginId()));
            params.add(new BasicNameValuePair("flagType", "cancel"));
            final String result = ApiClient.request("getChargeBookResult", params);
            Logger.log("取消预约结果：" + result);

            // An error marker or empty reply leaves the timer running, so the next run tries
            // again.
            if (ApiClient.errorMessage.equals(result) || StringUtils.isEmpty(result)) {
                return;
            }

            // 获取结果成功，终止计时器
            timer.cancel();
            // Any other reply ends polling, even one that cannot be read.
            pollFinished = true;

            // The reply is read as a generic map, and val must be a string. Any val other than
            // "1", "2" or "3", or a reply that cannot be read, ends polling as a failure.
            String val = null;
            try {
                Map resObj = (Map) JSON.parse(result);
                val = (String) resObj.get("val");
            } catch (Exception e) {
                // 结果无法解析，按结果错误处理
            }
            // val "1" is code 4 (success), "2" code 5 (failure) and "3" code 6 (timeout).
            if ("1".equals(val)) {
                // 取消成功
                postResult(4);
            } else if ("2".equals(val)) {
                // 取消失败
                postResult(5);
            } else if ("3".equals(val)) {
                // 取消超时
                postResult(6);
            } else {
                // 结果错误
                postResult(5);
            }
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler resultHandler = new Handler() {
        public void handleMessage(final Message msg) {
            // Hidden first for every code; the overdue dialog's "确定" shows it again through
            // cancelBespeak(true).
            activity.hideLoading();
            switch (msg.what) {
                case 1:
                    Toast.makeText(activity, R.string.request_error, Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    // 逾期
                    View view = DialogHelper.createMessageView(activity, "提示", "您要取消的预约已经逾期，需支付逾期费(" + overdueFee + "元)，确定取消该预约？", true);

                    // overdueFee is joined as a Java float, so a fee of 5 reads "5.0元"; "确定" sends
                    // the cancel request, and "取消" drops the cancel.
                    new AlertDialog.Builder(activity)
                            .setCancelable(false)
                            .setView(view)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 请求取消
                                    cancelBespeak(true);
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show().getWindow().setBackgroundDrawableResource(android.R.color.white);
                    break;
                case 3:
                    Toast.makeText(activity, "该条预约的当前状态不允许取消", Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    // 取消成功
                    ToastUtil.getInstance().show("预约取消成功");
                    // Closes the whole host activity, not only this fragment.
                    activity.finish();
                    break;
                case 5:
                    // 取消失败
                    Toast.makeText(activity, "预约取消失败", Toast.LENGTH_SHORT).show();
                    break;
                case 6:
                    // 超时
                    Toast.makeText(activity, "请求超时", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Callable from any thread; each call posts a new Message carrying only the code.
     */
    private void postResult(int what) {
        Message msg = new Message();
        msg.what = what;
        resultHandler.sendMessage(msg);
    }

    // 解析预约状态
    private String getStateText(int state) {
        // Maps reservation states 1 to 7 to labels; any other value gives an empty string.
        String stateText = "";

        switch (state) {
            case 1:
                stateText = "正常预约";
                break;
            case 2:
                stateText = "正在充电(正常)";
                break;
            case 3:
                stateText = "正在充电(逾期)";
                break;
            case 4:
                stateText = "预约结束";
                break;
            case 5:
                stateText = "预约取消";
                break;
            case 6:
                stateText = "预约取消(逾期超时)";
                break;
            case 7:
                stateText = "预约取消(设备故障)";
                break;
            default:
                break;
        }

        return stateText;
    }

    // 解析订单状态
    private String getOrderStateText(int state) {
        // Order states 0, 1, 2 and 4 have labels; any other value, 3 included, gives an empty
        // string.
        String stateText = "";

        switch (state) {
            case 0:
                stateText = "正在充电";
                break;
            case 1:
                stateText = "充电结束未支付";
                break;
            case 2:
                stateText = "已支付";
                break;
            case 4:
                stateText = "已评价";
                break;
            default:
                break;
        }

        return stateText;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The same tag that BespeakFragment passes to showFragment to open this page.
        MainActivity.currFragTag = "预 约 详 情";
    }

    @Override
    public void onDestroyView() {
        // Cancelling the timer stops any further scheduled polls once the view is gone.
        super.onDestroyView();
        // 离开页面时停止取消结果轮询
        timer.cancel();
    }

}
