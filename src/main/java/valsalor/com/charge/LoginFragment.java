/*
 * Signs a user in with a phone number and password. onCreateView wires three buttons to
 * clickListener and adds a watcher that enables the login button only while the password is
 * non-empty. login validates the input, shows the loading view and starts a thread that posts
 * "login" with the encrypted password and device details, stores the raw reply in the response
 * field and sends a code to the handler. On the main thread, the handler parses that reply; on
 * result "1" it stores the user in AppConfig.userInfo and in the activity, checks for an
 * unfinished trade, leaves the screen and hides the keyboard. The handler then shows the message
 * for the reply's reason and hides the loading view.
 */
package valsalor.com.charge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;

import valsalor.com.util.DialogHelper;
import valsalor.com.util.AppConfig;
import valsalor.com.util.ApiClient;
import valsalor.com.util.PasswordEncryptUtil;
import valsalor.com.util.StringUtils;
import valsalor.com.activity.MainActivity;
import valsalor.com.bean.AndroidVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoginFragment extends BaseFragment {
	private MainActivity activity;
	Button loginButton = null;
	TextView userNameText = null;
	TextView passwordText = null;
	Button registerButton = null;
	Button forgetPasswordButton = null;
	
	/**
	 * 操作消息
	 */
	private Map<String,String> resultMessages = new HashMap<String,String>();
	           
	/**
	 * 密码输入框输入事件
	 */
	private TextWatcher passwordWatcher = new TextWatcher() {
	    @Override
	    public void onTextChanged(CharSequence s, int start, int before,
	            int count) {
	    }

	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count,
	            int after) {
	    }

	    @Override
	    public void afterTextChanged(Editable s) {
	        if(StringUtils.isEmpty(passwordText.getText().toString())){
	        	loginButton.setEnabled(false);
	        } else {
	        	loginButton.setEnabled(true);
	        }
	    }                     
   };
   
   private View.OnClickListener clickListener = new View.OnClickListener(){

	@Override
	public void onClick(View v) {
		// Register and forgot-password open other screens through activity.showFragment, using
		// their tag strings.
		switch(v.getId()){
			case  R.id.bnLogin: //登录
				login();
				break;
			case  R.id.bn_reg : //注册
				activity.showFragment("账 号 注 册");
				break;
			case  R.id.bn_wjmm : //忘记密码
				activity.showFragment("忘 记 密 码");
				break;
			default:
				break;
		}
	}
   };
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.login_layout, container, false);
		activity = (MainActivity)getActivity();
		loginButton = (Button)view.findViewById(R.id.bnLogin);
		loginButton.setOnClickListener(clickListener);
		userNameText = (TextView)view.findViewById(R.id.userNameText);
		passwordText = (TextView)view.findViewById(R.id.passwdText);
		passwordText.addTextChangedListener(passwordWatcher);
		registerButton= (Button)view.findViewById(R.id.bn_reg);
		registerButton.setOnClickListener(clickListener);
		forgetPasswordButton= (Button)view.findViewById(R.id.bn_wjmm);
		forgetPasswordButton.setOnClickListener(clickListener);
		initResultMessages();
		return view;
	}
	
	private void initResultMessages(){
			resultMessages.put("0","登录成功");
			resultMessages.put("1","用户不存在");
			resultMessages.put("2","用户被锁定");
			resultMessages.put("3","用户重复登录");
			resultMessages.put("4","用户名或密码错误");
			resultMessages.put("5","错误的验证码");
			resultMessages.put("6","权限错误");
			resultMessages.put("7","不具备管理该充电站的权限");
	}
	
	/**
	 * phone and password are set on the main thread in login and read by the worker thread;
	 * response is written by the worker thread and read by handler case 3 after the message
	 * arrives.
	 */
	String phone = "";
	String password = "";
	String response = "";
	private void login(){
		phone = userNameText.getText().toString();
		password = passwordText.getText().toString();
		
		if(StringUtils.isEmpty(phone)){
			Toast.makeText(activity, R.string.no_phone, Toast.LENGTH_SHORT).show();
		} else if(!Pattern.matches("^(1)\\d{10}$", phone)){
			Toast.makeText(activity, R.string.no_phone_err, Toast.LENGTH_SHORT).show();
		} else if(StringUtils.isEmpty(password)){
			Toast.makeText(activity, R.string.empty_psd, Toast.LENGTH_SHORT).show();
		} else {
			// The loading view shown here is hidden by the handler after any reply code.
			activity.showLoading();
			final Runnable sendRequest = new Runnable(){
	            @Override
	            public void run() {
	            	Message msg = new Message();
	            	                
	            	AndroidVersion version = DialogHelper.getVersionInfo();
	            	
	            	List<NameValuePair> nvps = new ArrayList<NameValuePair>();                
	            	nvps.add(new BasicNameValuePair("loginId", phone));
	            	// The password is sent only after PasswordEncryptUtil.encrypt; the phone
	            	// number goes as loginId unchanged.
	            	nvps.add(new BasicNameValuePair("password", PasswordEncryptUtil.encrypt(password)));
	            	nvps.add(new BasicNameValuePair("phoneBrand", version.getPhoneBrand()));
	        		nvps.add(new BasicNameValuePair("phoneVersion", version.getAndroidVersion()));
	        		nvps.add(new BasicNameValuePair("phonePlatform", "Android"));
	            	response = ApiClient.post("login", nvps);
	            	// Code 1 is the network error marker, code 2 is an empty reply, and code 3 is
	            	// a body the handler will parse.
	            	if(ApiClient.errorMessage.equals(response)){
	            		msg.what = 1;
	            	} else if(StringUtils.isEmpty(response)){
	            		msg.what = 2;
	            	} else {
	            		msg.what = 3;
	            	}
	            	
	                handler.sendMessage(msg);
	            }
	            
	        };
	        Thread thread = new Thread(sendRequest);
	        thread.start();
		}
	}

	@SuppressLint("HandlerLeak") private Handler handler = new Handler(){
            public void handleMessage(Message msg) {
                    switch (msg.what) {
                    case 1: //网络异常
                            Toast.makeText(activity,
                            		ApiClient.errorMessage, Toast.LENGTH_SHORT).show();
                            break;
                    case 2://请求异常
                    	Toast.makeText(activity, R.string.request_error, Toast.LENGTH_SHORT).show();
                    	 break;
                    case 3: 
                    	// The reply is parsed on the main thread from the shared response field;
                    	// only result "1" counts as a successful login.
                    	Map<?,?> map  = (Map<?,?>)JSON.parse(response);
                    	if("1".equals(map.get("result"))){
                    		// 保存登录信息
							AppConfig.userInfo.put("loginSuccess", true);
							AppConfig.userInfo.put("userName",	map.get("loginId"));
							AppConfig.userInfo.put("userId",	map.get("user"));
							AppConfig.userInfo.put("sex",	map.get("sex"));
							AppConfig.userInfo.put("phone",	phone);
    						AppConfig.userInfo.put("regflg",	map.get("regflg"));
							
							// The user is saved before checkUncompletedTrade runs, and handleBack
							// runs last to leave the login screen.
							activity.saveLoginInfo((String) map.get("user"), phone, (String) map.get("sex"), (String) map.get("regflg"));
							
							activity.checkUncompletedTrade();
                    		
                    		activity.handleBack();
                    		
							// 隐藏键盘
							View v = activity.getWindow().peekDecorView();
							if(v!=null){
								InputMethodManager imm = (InputMethodManager) activity.getSystemService(
										Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
							}
                    	}
                    	
                    	// Runs on both success and failure; a reason of "4", for example, shows
                    	// "user name or password wrong".
                    	Toast.makeText(activity, resultMessages.get(map.get("reason")).toString(), Toast.LENGTH_SHORT).show();
                    	break;
                    }
                    // Runs after every code, so the loading view shown in login is always removed.
                    activity.hideLoading();
            }
	};
	
	@Override
	public void onResume() {
		super.onResume();
		// Refills the phone number with the last login mobile from the activity and clears the
		// password.
		String mobile = activity.getLoginMobile(); 
		userNameText.setText(mobile);
		passwordText.setText("");
		MainActivity.currFragTag = "登　　录";
		// When AppConfig.needLogin is set, this also hides the loading view on arrival.
		if(AppConfig.needLogin){
			activity.hideLoading();
		}
	}
}
