/*
 * Payment page for a finished charge. It shows the cost held in AppConfig.finishInfo and, on
 * click, sends payorder with that order's transid from a worker thread. The Handler then hides the
 * loading view and, on success, sets AppConfig.tradeCompleted and steps back through
 * MainActivity.handleBack.
 */
package valsalor.com.charge;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import valsalor.com.activity.MainActivity;
import valsalor.com.util.ApiClient;
import valsalor.com.util.AppConfig;
import valsalor.com.util.StringUtils;
import valsalor.com.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 订单支付：用钱包余额支付 AppConfig.finishInfo 中结束的充电订单（transid、cost）
 */
public class OrderPayFragment extends BaseFragment {
	private MainActivity activity;
	/**
	 * Written by the worker before sendMessage and read by the Handler for code 2; it holds the
	 * server's own message text.
	 */
	private String message = "";

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs for every outcome, undoing the showLoading call made in onClick.
			activity.hideLoading();
			switch (msg.what) {
			case 0:
				ToastUtil.getInstance().show(ApiClient.errorMessage);
				break;
			case 1:
				ToastUtil.getInstance().show("支付成功");
				AppConfig.tradeCompleted = true;
				activity.handleBack();
				break;
			case 2:// 余额不足等
				ToastUtil.getInstance().show(message);
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.order_pay_layout, container, false);
		activity = (MainActivity) getActivity();
		((TextView) view.findViewById(R.id.order_pay_cost)).setText(AppConfig.finishInfo.get("cost") + "元");
		view.findViewById(R.id.order_pay_btn).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		// Loading is shown before the thread starts, so it covers the whole request.
		activity.showLoading();
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("userId", AppConfig.getUserId()));
				params.add(new BasicNameValuePair("loginId", AppConfig.getLoginId()));
				params.add(new BasicNameValuePair("transid", AppConfig.finishInfo.get("transid")));
				String response = ApiClient.request("payorder", params);
				// Starting at code 0 means both the error marker and an empty body end up showing
				// ApiClient.errorMessage.
				Message msg = handler.obtainMessage(0);
				if (!ApiClient.errorMessage.equals(response) && !StringUtils.isEmpty(response)) {
					JSONObject reply = JSON.parseObject(response);
					message = reply.getString("message");
					// Only a result of "1" counts as paid; any other value, including a missing
					// one, takes code 2 and shows the server message.
					msg.what = "1".equals(reply.getString("result")) ? 1 : 2;
				}
				handler.sendMessage(msg);
			}
		}).start();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Records this page's title as current whenever it returns to the front.
		MainActivity.currFragTag = "订单支付";
	}
}
