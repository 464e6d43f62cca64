/*
 * Lets the user ask to withdraw money. The view shows the balance from AppConfig and an amount
 * field, and the button posts userId and amount to the "withdraw" API on a new thread. The worker
 * hands a Message to a Handler, which hides the loading indicator and then either confirms and
 * goes back or toasts the error text. The fragment is its own click listener, and activity is set
 * in onCreateView before any click can reach onClick.
 */
package valsalor.com.charge;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import valsalor.com.util.ApiClient;
import valsalor.com.util.AppConfig;
import valsalor.com.util.StringUtils;
import valsalor.com.util.ToastUtil;
import valsalor.com.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 提现：从余额中提取输入的金额，由客服处理
 */
public class WithdrawFragment extends BaseFragment {
	private MainActivity activity;
	private EditText moneyInput;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.wallet_dash_layout, container, false);
		activity = (MainActivity) getActivity();
		((TextView) view.findViewById(R.id.wallet_dash_balance)).setText(AppConfig.balance);
		moneyInput = (EditText) view.findViewById(R.id.wallet_dash_money);
		view.findViewById(R.id.wallet_dash_btn).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		// The amount is sent as typed; only an empty field is rejected before the request.
		final String money = moneyInput.getText().toString();
		if (StringUtils.isEmpty(money)) {
			ToastUtil.getInstance().show("请输入提现金额");
			return;
		}
		// The indicator is hidden only in handleMessage, and the worker sends a message on every
		// path, so it always comes down.
		activity.showLoading();
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("userId", AppConfig.getUserId()));
				params.add(new BasicNameValuePair("money", money));
				String response = ApiClient.post("withdraw", params);
				// The message starts as failure (what 0) with ApiClient.errorMessage as its text,
				// and stays that way when the call returned that error string or an empty
				// response.
				Message msg = handler.obtainMessage(0, ApiClient.errorMessage);
				if (!ApiClient.errorMessage.equals(response) && !StringUtils.isEmpty(response)) {
					JSONObject json = JSON.parseObject(response);
					// Only a "result" of exactly "1" counts as success; in both cases the server's
					// "reason" becomes the message text.
					msg.what = "1".equals(json.getString("result")) ? 1 : 0;
					msg.obj = json.getString("reason");
				}
				handler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * The Handler takes the looper of the thread that builds the fragment, normally the main
	 * thread, which is where its view and toast calls must run.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			activity.hideLoading();
			if (msg.what == 1) {
				ToastUtil.getInstance().show("提现申请已提交，等待客服处理");
				// After a successful request the user leaves the withdraw page.
				activity.handleBack();
			} else {
				ToastUtil.getInstance().show((String) msg.obj);
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		MainActivity.currFragTag = "提现";
	}
}
