/*
 * Shows the wallet balance and opens the related wallet pages. The three rows share clickListener,
 * which asks MainActivity.showFragment for a page by name. loadBalance posts "getbalance" with
 * userId and loginName on a worker thread. On result "1" it stores the account value in
 * AppConfig.balance and sends handler code 1; any failure sends code 0. handler then fills
 * balanceText or shows a toast on its own looper.
 */
package valsalor.com.charge;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;

import valsalor.com.util.ApiClient;
import valsalor.com.util.AppConfig;
import valsalor.com.util.StringUtils;
import valsalor.com.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 我的钱包
 */
public class WalletFragment extends BaseFragment {
	private MainActivity activity;
	// 我的钱包功能
	private LinearLayout rechargeLayout, dashLayout,historyLayout;
	TextView balanceText = null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.wallet_layout, container, false);
		activity = (MainActivity) getActivity();
		rechargeLayout = (LinearLayout) view.findViewById(R.id.wallet_recharge);
		rechargeLayout.setOnClickListener(clickListener);
		dashLayout = (LinearLayout) view.findViewById(R.id.wallet_dash);
		dashLayout.setOnClickListener(clickListener);
		historyLayout = (LinearLayout) view.findViewById(R.id.wallet_history);
		historyLayout.setOnClickListener(clickListener);
		balanceText = (TextView) view.findViewById(R.id.tv_balance);
		// Each newly created view fetches a fresh balance; balanceText is only filled once the
		// handler receives code 1.
		loadBalance();
		return view;
	}
	
	private void loadBalance() {
		Runnable run = new Runnable() {
			@Override
			public void run() {
				String userId = AppConfig.getUserId();
				String loginName = AppConfig.getLoginId();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("userId", userId));
				params.add(new BasicNameValuePair("loginName", loginName));
				String response = ApiClient.post("getbalance", params);
				Message msg = handler.obtainMessage();
				// The client's error text, an empty body, a result other than "1" or any parse
				// exception all end as code 0.
				if (!ApiClient.errorMessage.equals(response) && !StringUtils.isEmpty(response)) {
					try {
						@SuppressWarnings("unchecked")
						Map<String, String> map = (Map<String, String>) JSON.parse(response);
						String resultStr = map.get("result");
						if ("1".equals(resultStr)) {
							// The balance is stored globally before the message is sent, so the
							// handler reads AppConfig.balance rather than anything carried in the
							// message.
							AppConfig.balance = map.get("account");
							msg.what = 1;
						} else {
							msg.what = 0;
						}
					} catch (Exception e) {
						msg.what = 0;						
					}
				} else {
					msg.what = 0;
				}
				handler.sendMessage(msg);
			}
		};
		new Thread(run).start();
	}
	
	
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(activity, "获取账户余额失败", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				balanceText.setText(AppConfig.balance);
				break;
			default:
				break;
			}
		}
	}; 
	
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.wallet_recharge:
				// The name passed for the recharge row is the same tag that WalletRechargeFragment
				// sets on resume.
				activity.showFragment("充值");
				break;
			case R.id.wallet_dash:
				activity.showFragment("提现");
				break;
			case R.id.wallet_history:
				activity.showFragment("账单");
				break;
			default:
				break;
			}
		}
	};
	@Override
	public void onResume() {
		super.onResume();
		MainActivity.currFragTag = "我 的 钱 包";
	}
}
