/*
 * Booking form for one charging terminal. fillInfo shows the terminal's names and derives the
 * default start, the latest start and the maximum length from AppConfig.bespeakSets. Two
 * TimeSelector pickers then set startTime and endTime. Submitting checks the range locally, then
 * looks up the terminal state, submits the booking and polls for the outcome with a Timer, each on
 * a background thread. Those threads pass results only through shared fields and numbered codes
 * sent to a Handler, which shows the toasts and dialogs and hides the loading indicator.
 */
package valsalor.com.charge;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import valsalor.com.util.ApiClient;
import valsalor.com.util.AppConfig;
import valsalor.com.util.DateUtils;
import valsalor.com.util.DialogHelper;
import valsalor.com.util.Logger;
import valsalor.com.util.StringUtils;
import valsalor.com.activity.MainActivity;
import valsalor.com.bean.BespeakSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.feezu.liuli.timeselector.TimeSelector;

public class BespeakApplyFragment extends BaseFragment implements View.OnClickListener{
	private static final String TAG = BespeakApplyFragment.class.getSimpleName();
	private MainActivity mainActivity;
	private TextView stationNameView;
	private TextView systemNameView;
	private TextView terminalNameView;
	private TextView startTimeText;
	private TextView endTimeText;
	private TextView noticeContent;
	private TimeSelector startTimeSelector;
	private TimeSelector endTimeSelector;
	private String startTime;
	private String endTime;
	/**
	 * Written by the checkTerminalState thread before it sends code 7, and read by the handler in
	 * that case.
	 */
	private String terminalState;
	/**
	 * Earliest selectable start (now plus 15 minutes); maxStartTime is the latest.
	 */
	private String defaultStartTime;
	private String maxStartTime;
	private int startWindowHours = 0;// 预约开始时间时间段（当前时间与可预约开始时间的差）
	private int maxBookHours = 0;// 可预约时间段（可选可预约的截止时间）
	/**
	 * Filled from the booking response before code 2 is sent; the handler branches on result and
	 * shows message.
	 */
	String result = "";
	String reason = "";
	String message = "";
	/**
	 * Polling state: the timer, the number of requests made so far and whether an outcome has
	 * already been handled.
	 */
	Timer pollTimer = new Timer();
	int pollCount = 0;
	boolean pollFinished = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.bespeak_apply_layout, container, false);
		mainActivity = (MainActivity) getActivity();
		stationNameView = (TextView) view.findViewById(R.id.station_name);
		systemNameView = (TextView) view.findViewById(R.id.system_name);
		terminalNameView = (TextView) view.findViewById(R.id.terminal_name);
		noticeContent = (TextView) view.findViewById(R.id.notice_content);
		view.findViewById(R.id.charging_start_time).setOnClickListener(this);
		view.findViewById(R.id.charging_end_time).setOnClickListener(this);
		view.findViewById(R.id.bn_submit).setOnClickListener(this);
		startTimeText = (TextView) view.findViewById(R.id.charging_start_time_text);
		endTimeText = (TextView) view.findViewById(R.id.charging_end_time_text);
		fillInfo();
		return view;
	}

	private void fillInfo() {
		// Shared AppConfig data, so terminalParams and bespeakSets must be filled before this view
		// is created.
		Map<String, String> info = AppConfig.terminalParams;
		stationNameView.setText(info.get("stationName"));
		systemNameView.setText(info.get("systemName"));
		terminalNameView.setText(info.get("terminalName"));
		String bookFee = "";
		// Type 1 gives the fee text, 5 the start window in hours and 6 the maximum length in
		// hours; other types are ignored and a repeated type keeps its last value. A missing 5 or
		// 6 leaves that limit at 0, and a non-numeric value makes Integer.valueOf throw.
		for (BespeakSet bs : AppConfig.bespeakSets) {
			if (bs.getType() == 1) {
				bookFee = bs.getValue() + bs.getUnit();
			} else if (bs.getType() == 5) {
				startWindowHours = Integer.valueOf(bs.getValue());
			} else if (bs.getType() == 6) {
				maxBookHours = Integer.valueOf(bs.getValue());
			}
		}
		noticeContent.setText("1、预约后请按时进行充电，否则逾期将收取逾期费用("+bookFee+")。 \n2、预约成功后到达指定充电桩，可以到“我的预约”、“充电站详情 --> 充电桩详情”或扫码启动开始充电。");
		// Example: at 10:00 with a 2-hour window and a 4-hour maximum, the start is 10:15, the
		// latest start 12:15 and the initial end 14:15.
		Date nextDateTime = DateUtils.addMinutes(new Date(), 15);// 15分钟后开始预约
		defaultStartTime = DateUtils.format(nextDateTime, "yyyy-MM-dd HH:mm");
		startTime = defaultStartTime;
		maxStartTime = DateUtils.format(DateUtils.addHours(nextDateTime, startWindowHours), "yyyy-MM-dd HH:mm");
		// The initial range is exactly the longest allowed. With a maximum of 0, start equals end
		// and submit rejects it as identical times.
		endTime = DateUtils.format(DateUtils.addHours(nextDateTime, maxBookHours), "yyyy-MM-dd HH:mm");
		startTimeText.setText(startTime);
		endTimeText.setText(endTime);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.charging_start_time:
			// The start picker is limited to defaultStartTime..maxStartTime. A pick opens the end
			// picker at once, so the end is chosen against the new start.
			startTimeSelector = new TimeSelector(mainActivity, new TimeSelector.ResultHandler() {

				@Override
				public void handle(String time) {
					startTimeText.setText(time);
					startTime = time;
					showEndTimePicker();
				}
			}, defaultStartTime, maxStartTime);
			startTimeSelector.setTitle("充电开始时间");
			startTimeSelector.setNextBtTip("下一步");
			startTimeSelector.setIsLoop(false);
			startTimeSelector.show();
			break;
		case R.id.charging_end_time:
			showEndTimePicker();
			break;
		case R.id.bn_submit:
			// Both strings have minute precision, so the comparison does too.
			long st = DateUtils.parseToMillis(startTime, "yyyy-MM-dd HH:mm");
			long et = DateUtils.parseToMillis(endTime, "yyyy-MM-dd HH:mm");
			Logger.log("当前时间范围：" + (et - st) + "毫秒；" + " 预约时间范围：" + maxBookHours * 60 * 60 * 1000);
			// The checks run in order: start after end, equal times, longer than maxBookHours.
			// Example: a 4-hour maximum gives 14,400,000 ms, and 10:15 to 14:30 is 15,300,000 ms,
			// so it is rejected. Only a range passing all three goes on to the terminal check.
			if (st > et) {
				Toast.makeText(mainActivity, "开始时间不能大于结束时间!", Toast.LENGTH_SHORT).show();
			} else if (st == et) {
				Toast.makeText(mainActivity, "起止时间不能相同!", Toast.LENGTH_SHORT).show();
			} else if ((et - st) > (maxBookHours * 60 * 60 * 1000)) {
				Toast.makeText(mainActivity, "超出了预约时间限制!最长能预约" + maxBookHours + "小时", Toast.LENGTH_SHORT).show();
			} else {
				checkTerminalState();
			}
			break;
		}
	}

	/**
	 * 提交预约
	 */
	private void submitBooking() {
		// Reached from handler code 7 while the loading indicator from checkTerminalState is still
		// shown.
		mainActivity.showLoading();
		// The request runs off the main thread and only sets fields and sends a code. The handler
		// does all UI work.
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				List<NameValuePair> parameters = new ArrayList<NameValuePair>();
				parameters.add(new BasicNameValuePair("userId", AppConfig.getUserId()));
				parameters.add(new BasicNameValuePair("loginId", AppConfig.getLoginId()));
				parameters.add(new BasicNameValuePair("terminalId", AppConfig.terminalId));
				parameters.add(new BasicNameValuePair("systemId", AppConfig.systemId));
				parameters.add(new BasicNameValuePair("startTime", startTime));
				parameters.add(new BasicNameValuePair("endTime", endTime));
				String json = ApiClient.request("addUserChargeBook", parameters);
				Logger.log("预约申请：" + json);
				// ApiClient.request signals failure by returning its errorMessage text; that or an
				// empty body gives code 1, which toasts the same text.
				if (ApiClient.errorMessage.equals(json) || StringUtils.isEmpty(json)) {
					sendMessageWhat(1);
				} else {
					try {
						JSONObject jsonObject = JSON.parseObject(json);
						result = jsonObject.getString("result");
						reason = jsonObject.getString("reason");
						message = jsonObject.getString("message");// 显示给用户的提示信息
						// Sent only after all three fields are set, so the handler reads complete
						// values.
						sendMessageWhat(2);
					} catch (Exception e) {
						sendMessageWhat(1);
					}
				}

			}
		};
		new Thread(runnable).start();
	}

	/**
	 * 检查终端状态
	 */
	private void checkTerminalState() {
		mainActivity.showLoading();
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				List<NameValuePair> parameters = new ArrayList<NameValuePair>();
				parameters.add(new BasicNameValuePair("loginId", AppConfig.getLoginId()));
				parameters.add(new BasicNameValuePair("terminalId", AppConfig.terminalId));
				String json = ApiClient.request("terminalstate", parameters);
				Logger.log("--log--", "终端状态:" + json);
				if (ApiClient.errorMessage.equals(json) || StringUtils.isEmpty(json)) {
					sendMessageWhat(6);
				} else {
					try {
						// A body that is not a JSON object, or a state that is not a string,
						// throws here and falls to code 6 like a failed request.
						Map<String, String> data = (Map<String, String>) JSON.parse(json);
						terminalState = data.get("state");
						sendMessageWhat(7);
					} catch (Exception e) {
						sendMessageWhat(6);
					}
				}
			}
		};
		new Thread(runnable).start();
	}

	/**
	 * Built with the no-arg constructor while fields initialize, so it runs on the looper of the
	 * thread creating the fragment. Messages from the worker and timer threads are handled there.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// Codes: 1 request or parse error, 2 booking response, 3 timeout, 4 success, 5
			// failure, 6 terminal lookup failed, 7 terminal state known.
			switch (msg.what) {
			case 1:
				Toast.makeText(mainActivity, ApiClient.errorMessage, Toast.LENGTH_SHORT).show();
				mainActivity.hideLoading();
				break;
			case 2:
				if ("1".equals(result)) {// 开始轮询
					// A cancelled Timer cannot be scheduled again, so each accepted booking gets a
					// fresh one and a reset count and flag. The one it replaces is cancelled first.
					pollTimer.cancel();
					pollTimer = new Timer();
					pollCount = 0;
					pollFinished = false;
					// First poll after 1 s, then 2 s after each run ends (fixed delay). With the
					// 20-request cap, the timeout arrives about 41 s in plus request time. Loading
					// stays visible meanwhile.
					pollTimer.schedule(new ResultPollTask(), 1 * 1000, 2 * 1000);
				} else {
					Toast.makeText(mainActivity, message, Toast.LENGTH_SHORT).show();
					mainActivity.hideLoading();
				}
				break;
			case 3:
				Toast.makeText(mainActivity, "请求超时", Toast.LENGTH_SHORT).show();
				mainActivity.hideLoading();
				break;
			case 4:
				View view = DialogHelper.createMessageView(mainActivity, "提示", "预约申请提交成功，到“我的预约”、“充电桩详情”或扫码启动充电。",
						true);
				// The dialog cannot be cancelled, so the only way out is the button, which calls
				// handleBack. The white background is set after show because the window is used
				// only then.
				new AlertDialog.Builder(mainActivity).setCancelable(false).setView(view)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								mainActivity.handleBack();
							}
						}).show().getWindow().setBackgroundDrawableResource(android.R.color.white);
				mainActivity.hideLoading();
				break;
			case 5:
				Toast.makeText(mainActivity, "预约失败", Toast.LENGTH_SHORT).show();
				mainActivity.hideLoading();
				break;
			case 6:
				Toast.makeText(mainActivity, "获取终端信息失败！", Toast.LENGTH_SHORT).show();
				mainActivity.hideLoading();
				break;
			case 7:
				// Only "0" continues to submitBooking and keeps loading shown. "1" to "4" each get
				// their own refusal, and any other value, including null, gets the lookup-failure
				// toast.
				if ("0".equals(terminalState)) {
					submitBooking();
				} else if ("1".equals(terminalState)) {
					Toast.makeText(mainActivity, "该充电枪已连接，无法预约！", Toast.LENGTH_SHORT).show();
					mainActivity.hideLoading();
				} else if ("2".equals(terminalState)) {
					Toast.makeText(mainActivity, "该充电枪正在充电中，无法预约！", Toast.LENGTH_SHORT).show();
					mainActivity.hideLoading();
				} else if ("3".equals(terminalState)) {
					Toast.makeText(mainActivity, "该充电枪正在检修，无法预约！", Toast.LENGTH_SHORT).show();
					mainActivity.hideLoading();
				} else if ("4".equals(terminalState)) {
					Toast.makeText(mainActivity, "该充电枪已被预约，无法预约！", Toast.LENGTH_SHORT).show();
					mainActivity.hideLoading();
				} else {
					Toast.makeText(mainActivity, "获取终端信息失败！", Toast.LENGTH_SHORT).show();
					mainActivity.hideLoading();
				}
				break;
			}
		};
	};

	/**
	 * Carries only the code; data travels through fields written before this call.
	 */
	private void sendMessageWhat(int what) {
		Message message = new Message();
		message.what = what;
		handler.sendMessage(message);
	}

	/**
	 * 选择结束时间
	 */
	private void showEndTimePicker() {
		// The end picker spans startTime to startTime plus maxBookHours. Example: 10:15 with a
		// 4-hour maximum gives 14:15. Its lower bound equals the start, and submit rejects an
		// equal pick.
		Date stDate = DateUtils.parse(startTime, "yyyy-MM-dd HH:mm");
		String eMax = DateUtils.format(DateUtils.addHours(stDate, maxBookHours), "yyyy-MM-dd HH:mm");
		endTimeSelector = new TimeSelector(mainActivity, new TimeSelector.ResultHandler() {

			@Override
			public void handle(String time) {
				endTimeText.setText(time);
				endTime = time;
			}
		}, startTime, eMax);
		endTimeSelector.setTitle("充电结束时间");
		endTimeSelector.setNextBtTip("确定");
		endTimeSelector.setIsLoop(false);
		endTimeSelector.show();
	}

	/**
	 * 预约结果轮询任务。
	 */
	private class ResultPollTask extends TimerTask {

		@Override
		public void run() {
			// Skips all work once a timeout or a response has been handled.
			if (!pollFinished) {
				// After 20 requests without a usable response, polling stops with the timeout
				// code.
				if (pollCount >= 20) {// 轮询超时即为申请预约超时
					sendMessageWhat(3);
					pollTimer.cancel();
					pollFinished = true;
				} else {
					pollCount++;
					List<NameValuePair> parameters = new ArrayList<NameValuePair>();
					parameters.add(new BasicNameValuePair("loginId", AppConfig.getLoginId()));
					parameters.add(new BasicNameValuePair("flagType", "apply"));
					String json = ApiClient.request("getChargeBookResult", parameters);
					Logger.log("预约结果：" + json);
					// Any non-error, non-empty response ends polling, whatever its val turns out
					// to be.
					if (!ApiClient.errorMessage.equals(json) && !StringUtils.isEmpty(json)) {
						pollTimer.cancel();
						pollFinished = true;
						try {
							Map<String, String> data = (Map<String, String>) JSON.parse(json);
							String val = data.get("val");// 1-预约成功，2-预约失败
							if ("1".equals(val)) {
								sendMessageWhat(4);
							} else if ("2".equals(val)) {
								sendMessageWhat(5);
							} else if ("3".equals(val)) {
								// "3" shares the timeout toast with the 20-request cap.
								sendMessageWhat(3);
							}
						} catch (Exception e) {
							// A parse failure shows the generic ApiClient.errorMessage through
							// code 1.
							sendMessageWhat(1);
						}
					}
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Same static label mechanism as the other fragments' onResume.
		MainActivity.currFragTag = "预 约 申 请";
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// 离开页面时停止预约结果轮询
		pollTimer.cancel();
	}

}
