/*
 * Schedules a timed charge on the terminal picked earlier. fillDefaults reads the station, system
 * and terminal names from AppConfig.terminalParams, which TerminalInfoFragment sets before opening
 * this screen, and proposes a start time from DateUtils.addHours(now, 1). Tapping the start-time
 * row opens a TimeSelector bounded by that default and by DateUtils.addDays(start, 2). Submitting
 * sends the chosen start with the user, login, terminal and system ids on a worker thread, which
 * stores result and message in fields and posts a code for handler to read on the main thread.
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

import valsalor.com.util.AppConfig;
import valsalor.com.util.ApiClient;
import valsalor.com.util.DateUtils;
import valsalor.com.util.Logger;
import valsalor.com.util.StringUtils;
import valsalor.com.util.ToastUtil;
import valsalor.com.activity.MainActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.feezu.liuli.timeselector.TimeSelector;

/**
 * 定时充电
 */
public class TimingChargingFragment extends BaseFragment implements View.OnClickListener {
	private MainActivity activity;
	private TextView stationNameView;
	private TextView systemNameView;
	private TextView terminalNameView;
	private TextView startTimeText;
	
	private TimeSelector timePicker;
	
	/**
	 * startTime is the value submitted. defaultStartTime and endTime only bound the picker and are
	 * set once, in fillDefaults.
	 */
	private String startTime;
	private String defaultStartTime;
	private String endTime;
	private int selectedCount = 0;
	
	/**
	 * result and message are filled by the submit worker and read by handler code 2.
	 */
	String result = "";
	String message = "";
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The loading indicator is hidden first, for every code.
			activity.hideLoading();
			switch (msg.what) {
				case 1:
					// Code 1 covers failed, empty and unreadable replies, and all of them show the
					// ApiClient.errorMessage text.
					ToastUtil.getInstance().show(ApiClient.errorMessage);
					break;
				case 2:
					// A result of "1" means success and closes the activity. "2" means an
					// unfinished order blocks charging. Any other result shows the server's
					// message.
					if("1".equals(result)){
						ToastUtil.getInstance().show("设置定时充电成功,可到定时任务中查看详情");
						activity.finish();
					}else if("2".equals(result)){
						ToastUtil.getInstance().show("有未完成的订单，不允许充电");
					}else{
						ToastUtil.getInstance().show(message);
					}
					break;
				default:
					break;
			}
		}
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_timing_charging, container, false);
		activity = (MainActivity) getActivity();
		
		stationNameView = (TextView) view.findViewById(R.id.station_name);
		systemNameView = (TextView) view.findViewById(R.id.system_name);
		terminalNameView = (TextView) view.findViewById(R.id.terminal_name);
		view.findViewById(R.id.charging_start_time).setOnClickListener(this);
		view.findViewById(R.id.bn_submit).setOnClickListener(this);
		startTimeText = (TextView) view.findViewById(R.id.charging_start_time_text);
		
		fillDefaults();
		
		return view;
	}
	private void fillDefaults(){
		// AppConfig.terminalParams must already hold a map, as the TerminalInfoFragment buttons
		// assign it, before this screen is created.
		Map<String, String> params = AppConfig.terminalParams;
		stationNameView.setText(params.get("stationName"));
		systemNameView.setText(params.get("systemName"));
		terminalNameView.setText(params.get("terminalName"));
		Date startDate = DateUtils.addHours(new Date(), 1);
		defaultStartTime = DateUtils.format(startDate, "yyyy-MM-dd HH:mm");
		startTime = defaultStartTime;
		endTime = DateUtils.format(DateUtils.addDays(startDate, 2), "yyyy-MM-dd HH:mm");
		startTimeText.setText(startTime);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.charging_start_time:
				// The lower bound passed is always defaultStartTime, not the current choice, so
				// reopening the picker keeps the same range.
				timePicker = new TimeSelector(activity, new TimeSelector.ResultHandler() {
					@Override
					public void handle(String time) {
						startTimeText.setText(time);
						startTime = time;
					}
				}, defaultStartTime, endTime);
				timePicker.setTitle("充电开始时间");
				timePicker.setNextBtTip("确定");
				timePicker.setIsLoop(false);
				timePicker.show();
				break;
			case R.id.bn_submit:
				submitTiming();
				break;
			default:
				break;
		}
	}
	/** 提交定时任务*/
	private void submitTiming(){
		activity.showLoading();
		// Both fields are cleared before the request, so the handler cannot show a reply from an
		// earlier submit.
		result = "";
		message = "";
		Runnable task = new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("userId", AppConfig.getUserId()));
				params.add(new BasicNameValuePair("loginId", AppConfig.getLoginId()));
				params.add(new BasicNameValuePair("terminalId", AppConfig.terminalId));
				params.add(new BasicNameValuePair("systemId", AppConfig.systemId));
				params.add(new BasicNameValuePair("startTime", startTime));
				
				String value = ApiClient.request("timerChargingRequest", params);
				Logger.log("定时充电：" + value);
				if(ApiClient.errorMessage.equals(value) || StringUtils.isEmpty(value)){
					sendResult(1);
				}else{
					try {
						JSONObject reply = JSON.parseObject(value);
						result = reply.getString("result");
						message = reply.getString("message");
						sendResult(2);
					} catch (Exception e) {
						sendResult(1);
					}
				}
			}
		};
		new Thread(task).start();
	}
	/**
	 * A new Message is built each time, and its what code picks the handler branch.
	 */
	private void sendResult(int what){
		Message msg = new Message();
		msg.what = what;
		handler.sendMessage(msg);
	}
	@Override
	public void onResume() {
		super.onResume();
		// Records this screen's title as the current fragment tag each time it resumes.
		MainActivity.currFragTag = "定 时 充 电";
	}
}
