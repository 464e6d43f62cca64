/*
 * Shows the logged-in user's name, sex and phone read from AppConfig, and logs the user out. The
 * logout click shows a loading indicator and starts a worker thread. That thread posts "logout"
 * with userId and loginId and saves the reply in the response field. It then sends handler code 1
 * for the client's error text, 2 for an empty reply, or 3 otherwise. handler runs on the looper it
 * was created with, turns each code into a toast or a completed logout, and then hides the
 * indicator.
 */
package valsalor.com.charge;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
 * 个人信息
 */
public class UserInfoFragment extends BaseFragment{
	/**
	 * Host activity, cast in onCreateView; the logout flow and handler use it for the loading
	 * indicator, the login-state refresh and back navigation.
	 */
	private MainActivity activity;
	private TextView nameText, sexText, phoneText;
	private Button logoutButton;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.profile_layout, container, false);
		activity = (MainActivity) getActivity();
		nameText = (TextView) view.findViewById(R.id.user_info_name);
		sexText = (TextView) view.findViewById(R.id.user_info_sex);
		phoneText = (TextView) view.findViewById(R.id.user_info_phone);
		nameText.setOnClickListener(nameClickListener);
		logoutButton = (Button) view.findViewById(R.id.logout_btn);
		logoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showLoading();
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						Message msg = new Message();
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("userId", AppConfig.getUserId()));
						params.add(new BasicNameValuePair("loginId", AppConfig.getLoginId()));
						// The reply is written to the shared response field before sendMessage, so
						// when the handler gets code 3 it parses the body of this same request.
						response = ApiClient.post("logout", params);
						if (ApiClient.errorMessage.equals(response)) {
							msg.what = 1;
						} else if (StringUtils.isEmpty(response)) {
							msg.what = 2;
						} else {
							msg.what = 3;
						}
						handler.sendMessage(msg);
					}
				};
				new Thread(runnable).start();
			}
		});
		
		// Sex codes "1" and "2" each pick their own label; any other value, including a missing
		// key, keeps the default label.
		Map<String, Object> map = AppConfig.userInfo;
		String sex = (String)map.get("sex");
		String sexLabel = "未知";
		if ("1".equals(sex)) { sexLabel = "男"; }
		if ("2".equals(sex)) { sexLabel = "女"; }
		sexText.setText(sexLabel);
		phoneText.setText((String)map.get("phone"));
		String userName = AppConfig.getUserName();
		nameText.setText(StringUtils.isEmpty(userName)?"未知":userName);
		
		return view;
	}
	
	String response = "";
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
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
				@SuppressWarnings("unchecked")
				Map<String, String> map = (Map<String, String>) JSON.parse(response);
				// Only result "1" clears the stored user info, refreshes the activity's login
				// state and leaves the page; any other result shows the request-error toast.
				String result = map.get("result");
				if ("1".equals(result)) {
					AppConfig.userInfo.clear();
					activity.refreshLoginState();
					Toast.makeText(activity, "退出登录成功", Toast.LENGTH_SHORT).show();
					activity.handleBack();
				} else {
					Toast.makeText(activity, R.string.request_error, Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
			// Runs after every code, including unknown ones, so the loading indicator started by
			// the logout click always ends.
			activity.hideLoading();
		}
	};
	
	private View.OnClickListener nameClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.user_info_name:
				
				break;

			default:
				break;
			}
		}
	};
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Reassigned on each resume, so the static tag holds the title of whichever page resumed
		// last.
		MainActivity.currFragTag = "个 人 信 息";
	}
}
