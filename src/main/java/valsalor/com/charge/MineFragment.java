/*
 * Personal center hosted by FunctionHomeActivity. On each resume it clears the four summary fields
 * and, when logged in, fetches user info on a worker thread. The worker passes the outcome to a
 * main-thread Handler as code 1, 2 or 3. Row clicks either send the user to login or open
 * MainActivity with the row's tag as page title.
 */
package valsalor.com.charge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;

import valsalor.com.util.ApiClient;
import valsalor.com.util.AppConfig;
import valsalor.com.util.StringUtils;
import valsalor.com.activity.FunctionHomeActivity;
import valsalor.com.bean.UserInfoBean;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 个人中心：登录入口或用户信息，各行按其 tag 中的标题打开页面
 */
public class MineFragment extends BaseFragment {

	/**
	 * Every id gets this fragment as click listener. onClick casts the tag to String, so each
	 * row's tag must be its page title; a row with no tag passes null, which MainActivity turns
	 * into "".
	 */
	private static final int[] ROWS = {R.id.mine_user, R.id.mine_info, R.id.mine_wallet, R.id.mine_deposit_row,
			R.id.mine_integral_row, R.id.mine_coupon_row, R.id.mine_message, R.id.mine_help, R.id.mine_contact,
			R.id.mine_timing};

	private FunctionHomeActivity activity;
	private TextView userText, balanceText, couponText, integralText, depositText;
	private UserInfoBean userInfo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.mine_layout, container, false);
		// The host must be a FunctionHomeActivity; any other host makes this cast throw
		// ClassCastException.
		activity = (FunctionHomeActivity) getActivity();
		userText = (TextView) view.findViewById(R.id.mine_user);
		balanceText = (TextView) view.findViewById(R.id.mine_balance);
		couponText = (TextView) view.findViewById(R.id.mine_coupon);
		integralText = (TextView) view.findViewById(R.id.mine_integral);
		depositText = (TextView) view.findViewById(R.id.mine_deposit);
		for (int id : ROWS) {
			view.findViewById(id).setOnClickListener(this);
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set on every resume so the host knows which page is in front.
		FunctionHomeActivity.currentPage = "个 人 中 心";
		// Cleared before reloading so a previous user's figures or an earlier failed load do not
		// stay visible.
		balanceText.setText("");
		couponText.setText("");
		integralText.setText("");
		depositText.setText("");
		if (AppConfig.isLoggedIn()) {
			userText.setText(AppConfig.getLoginId());
			loadUserInfo();
		} else {
			userText.setText("登录/注册");
		}
	}

	// 从服务器读取余额、优惠券、积分、押金
	private void loadUserInfo() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("userId", AppConfig.getUserId()));
				params.add(new BasicNameValuePair("loginId", AppConfig.getLoginId()));
				String result = ApiClient.post("getuserinfo", params);
				// Codes for the Handler: 1 is the ApiClient error marker, 2 is an empty reply, 3
				// means userInfo was parsed.
				Message msg = new Message();
				if (ApiClient.errorMessage.equals(result)) {
					msg.what = 1;
				} else if (StringUtils.isEmpty(result)) {
					msg.what = 2;
				} else {
					// Fields are mapped by property name. If the text is not valid JSON,
					// parseObject throws on this thread and no message is sent, so the fields stay
					// blank.
					userInfo = JSON.parseObject(result, UserInfoBean.class);
					msg.what = 3;
				}
				handler.sendMessage(msg);
			}
		}).start();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Toast.makeText(activity, ApiClient.errorMessage, Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(activity, R.string.request_error, Toast.LENGTH_SHORT).show();
				break;
			case 3:
				// 个人信息页读取的姓名（userXm），登录信息中保存为 login_user_xm
				String name = userInfo.getUserName() == null ? "" : userInfo.getUserName();
				AppConfig.userInfo.put("userXm", name);
				activity.getSharedPreferences("login_info", Context.MODE_PRIVATE).edit().putString("login_user_xm", name).commit();
				// trim drops the separator when the name is empty: "" + " " + "abc" gives "abc".
				userText.setText((name + " " + AppConfig.getLoginId()).trim());
				balanceText.setText(userInfo.getBalance());
				couponText.setText(userInfo.getCouponCount());
				integralText.setText(userInfo.getIntegral());
				depositText.setText(userInfo.getDeposit());
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		// Every row, including the user row, goes to login while logged out.
		if (!AppConfig.isLoggedIn()) {
			activity.redirectToLogin();
		} else {
			activity.startMainWithExtra("chargingFunDetail", (String) v.getTag());
		}
	}
}
