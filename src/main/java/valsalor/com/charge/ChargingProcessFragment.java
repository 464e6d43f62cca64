/*
 * Shows a live charging session and handles stopping it and moving on to payment. Status arrives
 * as ChargeStatusEvent on the main thread. onEventMainThread maps the event status to
 * AppConfig.chargeState, stores the info map in AppConfig.chargeInfo and posts to statusHandler,
 * which updates the text views or, for states 4 to 6, stops the animation, timer and polling and
 * shows a dialog. A java.util.Timer runs ChargeTimerTask every second off the UI thread and posts
 * to timeHandler, which renders elapsedSeconds as HH:mm:ss. The stop button queries terminal state
 * on a worker thread, stopHandler decides whether to call sendStopRequest, and a StopChargeEvent
 * result then starts order polling.
 */
package valsalor.com.charge;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;

import com.model.ChargeRequest;
import com.model.ChargeStatusEvent;
import com.model.StopChargeEvent;
import com.manager.ChargeManager;
import valsalor.com.util.AppConfig;
import valsalor.com.util.ApiClient;
import valsalor.com.util.DialogHelper;
import valsalor.com.util.StringUtils;
import valsalor.com.util.ToastUtil;
import valsalor.com.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressLint("HandlerLeak")
public class ChargingProcessFragment extends BaseFragment {
	private MainActivity activity;
	private TextView terminalView, timeView, numView, moneyView, rateView;
	private LinearLayout imgLayout;
	private Button stopButton;
	private Animation tipAnimation;
	/**
	 * Replaced by a fresh Timer each time counting restarts, because a cancelled java.util.Timer
	 * cannot schedule new tasks.
	 */
	Timer timer = new Timer();
	/**
	 * Receives the outcome code from queryTerminalState's worker thread on the main thread. Code 1
	 * means the query failed or could not be parsed, 2 means the terminal reported txState "0",
	 * and 3 covers any other txState. Only code 2 goes on to sendStopRequest, and it leaves the
	 * loading indicator showing.
	 */
	private Handler stopHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// 获取终端状态失败
				activity.hideLoading();
				ToastUtil.getInstance().show("获取终端状态失败,请重试");
				break;
			case 2:
				// 调用停止充电接口
				sendStopRequest();
				break;
			case 3:
				// 给出提示，无法停止充电
				activity.hideLoading();
				ToastUtil.getInstance().show("终端离线，停止失败");
				break;
			}
		}
	};

	/**
	 * 充电信息状态接口
	 */
	private Handler statusHandler = new Handler() {
		// Reads the shared AppConfig.chargeState and chargeInfo rather than the message, so it
		// renders whatever onEventMainThread stored last.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (AppConfig.chargeState == 3) {
				// 充电中
				Map<String, String> infoMap = AppConfig.chargeInfo;
				terminalView.setText(infoMap.get("terminal"));
				numView.setText(infoMap.get("energy"));
				moneyView.setText(infoMap.get("cost"));
				spendTime = infoMap.get("spend_time");
				rateView.setText(infoMap.get("energy_state") + "%");
				// tipAnimation is null only before onCreateView has run, so the start logic below
				// waits until the views and animation exist.
				if (tipAnimation == null) {
					return;
				}
				// Search entry means an existing session is being resumed. needParseSpendTime is
				// set true so the first tick seeds elapsedSeconds from the server's spend_time
				// instead of counting from zero. Clearing needStart makes this run once.
				if (AppConfig.needStart && "search".equals(AppConfig.entrySource)) {
					// 修改充电按钮状态以及启动动画和计时
					AppConfig.needStart = false;
					stopButton.setEnabled(true);
					imgLayout.startAnimation(tipAnimation);
					timer.cancel();
					timer = new Timer();
					needParseSpendTime = true;
					elapsedSeconds = 0;
					timer.schedule(new ChargeTimerTask(), 0, 1000);
				}
			} else if (AppConfig.chargeState == 4) {
				// 充电结束去支付
				if (tipAnimation != null) {
					imgLayout.clearAnimation();
				}
				stopButton.setEnabled(false);
				activity.hideLoading();
				// Stops the status polling started in onCreateView and cancels the clock, which
				// freezes the time display at its last value while the dialog is up.
				ChargeManager.getInstance().stopQuery();
				timer.cancel();
				String payState = AppConfig.finishInfo.get("cost");
				// A missing or non-positive cost such as "0.00" skips payment and only offers a
				// return home. A positive value such as "12.5" offers the pay button.
				if(StringUtils.isEmpty(payState)||Double.valueOf(payState)<=0){
					//没有充电量
					View contentView = DialogHelper.createMessageView(activity, "提示", "充电结束,金额为0无需支付", true);
					new AlertDialog.Builder(activity).setCancelable(false)
					.setView(contentView)
					.setPositiveButton("回到首页", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							activity.finish();
						}
					}).show().getWindow().setBackgroundDrawableResource(android.R.color.white);
				}else{
					View contentView = DialogHelper.createMessageView(activity, "提示", "充电结束去支付", true);
					new AlertDialog.Builder(activity).setCancelable(false)
					.setView(contentView)
					.setPositiveButton("支付", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Routed through payHandler, which switches the activity to the order
							// payment fragment.
							payHandler.obtainMessage(1).sendToTarget();
						}
					}).setNegativeButton("返回", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show().getWindow().setBackgroundDrawableResource(android.R.color.white);
					
				}
			} else if (AppConfig.chargeState == 5) {
				// 充电结束支付成功
				if (tipAnimation != null) {
					imgLayout.clearAnimation();
				}
				stopButton.setEnabled(false);
				activity.hideLoading();
				ChargeManager.getInstance().stopQuery();
				timer.cancel();

				View contentView = DialogHelper.createMessageView(activity, "提示", "充电结束支付成功", true);
				new AlertDialog.Builder(activity).setCancelable(false)
				.setView(contentView)
				.setPositiveButton("回到首页", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				}).show().getWindow().setBackgroundDrawableResource(android.R.color.white);

			} else if (AppConfig.chargeState == 6) {
				// 充电结束去支付(无效)
				if (tipAnimation != null) {
					imgLayout.clearAnimation();
				}
				stopButton.setEnabled(false);
				activity.hideLoading();
				ChargeManager.getInstance().stopQuery();
				timer.cancel();

				View contentView = DialogHelper.createMessageView(activity, "提示", "充电结束去支付（该订单金额无效）", true);
				new AlertDialog.Builder(activity).setCancelable(false)
				.setView(contentView)
				.setPositiveButton("回到首页", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				}).show().getWindow().setBackgroundDrawableResource(android.R.color.white);

			}
		}
	};

	/**
	 * <pre>
	 * *****************************计时类相关的属性和方法*****************************
	 * </pre>
	 */
	int elapsedSeconds = 0;// 计时器内部使用
	/**
	 * Server-reported elapsed time in HH:mm:ss, refreshed on each state-3 update; ChargeTimerTask
	 * reads it only while needParseSpendTime is true.
	 */
	String spendTime = "";
	/**
	 * True asks the next timer tick to seed elapsedSeconds from spendTime; that tick clears it, so
	 * the seeding happens once per start.
	 */
	boolean needParseSpendTime = true;

	/**
	 * Runs on the Timer's background thread every 1000 ms. It only changes elapsedSeconds and
	 * posts to timeHandler, leaving view updates to the main thread.
	 */
	private class ChargeTimerTask extends TimerTask {

		@Override
		public void run() {
			// 判断spendTime是否为空
			if (StringUtils.isEmpty(spendTime) || !needParseSpendTime) {
				// Plain counting is used when no server time is known or when it has already been
				// applied.
				elapsedSeconds++;
			} else {
				needParseSpendTime = false;
				// spendTime = HH:mm:ss
				String[] parts = spendTime.split(":");
				int h = Integer.valueOf(parts[0]);
				int m = Integer.valueOf(parts[1]);
				int s = Integer.valueOf(parts[2]);
				// Example: "01:02:03" gives 1*3600 + 2*60 + 3 = 3723 seconds, and counting
				// continues from there on later ticks.
				elapsedSeconds = h * 60 * 60 + m * 60 + s;
			}
			timeHandler.obtainMessage(1).sendToTarget();
		}

	}

	@SuppressLint("HandlerLeak")
	private Handler timeHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Example: 3723 seconds gives hours 1, mins 2 and secs 3, each zero-padded to two
			// digits, so the display shows 01:02:03. Hours above 99 print with more digits.
			int secs = elapsedSeconds % 60;
			int mins = (elapsedSeconds / 60) % 60;
			int hours = elapsedSeconds / 3600;
			String text = ("" + (hours > 9 ? hours : "0" + hours ) + ":" + (mins > 9 ? mins : "0" + mins ) + ":" + (secs > 9 ? secs : "0" + secs ));
			timeView.setText(text);
		};
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.charging_process_layout, container, false);
		// The cast requires the fragment to be hosted by MainActivity.
		activity = (MainActivity) getActivity();
		EventBus.getDefault().register(this);
		numView = (TextView) view.findViewById(R.id.charging_num);
		rateView = (TextView) view.findViewById(R.id.charging_rate);
		timeView = (TextView) view.findViewById(R.id.charging_time);
		moneyView = (TextView) view.findViewById(R.id.charging_money);
		terminalView = (TextView) view.findViewById(R.id.charging_terminal);
		imgLayout = (LinearLayout) view.findViewById(R.id.charging_img_layout);
		stopButton = (Button) view.findViewById(R.id.charging_stop_btn);
		// Disabled until charging is confirmed, either below for a fresh start or in statusHandler
		// for a resumed session.
		stopButton.setEnabled(false);
		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 点击“停止充电”按钮，调用后台获取终端状态的接口
				activity.showLoading();
				queryTerminalState();
			}
		});
		// 为imgLayout设置动画
		tipAnimation = AnimationUtils.loadAnimation(activity, R.anim.tip);
		tipAnimation.setInterpolator(new LinearInterpolator());
		// 调用接口
		ChargeManager.getInstance().startStatusQuery(AppConfig.getUserId(), AppConfig.getLoginId());
		needParseSpendTime = true;
			// 刚开始充电时带过来的信息
			if (AppConfig.needStart && "charging".equals(AppConfig.entrySource)) {
				// 修改充电按钮状态以及启动动画和计时
				AppConfig.needStart = false;
				// A fresh start from the charging screen shows zeros and sets needParseSpendTime
				// false, so the clock counts up from 0 instead of taking spend_time from the first
				// status update.
				terminalView.setText(AppConfig.startInfo.get("terminalName"));
				numView.setText("0.00");
				moneyView.setText("0.00");
				rateView.setText("0%");
				stopButton.setEnabled(true);
				imgLayout.startAnimation(tipAnimation);
				timer.cancel();
				timer = new Timer();
				needParseSpendTime = false;
				elapsedSeconds = 0;
				timer.schedule(new ChargeTimerTask(), 0, 1000);
			}
		return view;
	}

	/**
	 * Builds the stop request from the systemId and terminalId in the latest status map. It is
	 * reached only through stopHandler code 2, and its outcome comes back as StopChargeEvent.
	 */
	private void sendStopRequest() {
		Map<String, String> infoMap = AppConfig.chargeInfo;
		String systemId = infoMap.get("systemId");
		String terminalId = infoMap.get("terminalId");
		ChargeRequest request = new ChargeRequest();
		request.setUserId(AppConfig.getUserId());
		request.setLoginId(AppConfig.getLoginId());
		request.setSystemId(systemId);
		request.setTerminalId(terminalId);
		ChargeManager.getInstance().stopCharge(request, activity);
	}

	private void queryTerminalState() {
		// Keeps the synchronous ApiClient.request call off the main thread and hands the outcome
		// to stopHandler as a message code.
		Runnable runnable = new Runnable() {
			public void run() {
				// 提交到后台
				String terminalId = AppConfig.chargeInfo.get("terminalId");
				String loginId = AppConfig.getLoginId();
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				NameValuePair nvp = new BasicNameValuePair("loginId", loginId);
				NameValuePair nvp2 = new BasicNameValuePair("terminalId", terminalId);
				nvps.add(nvp);
				nvps.add(nvp2);
				String result = ApiClient.request("terminalstate", nvps);
				Log.d("--log--", "终端状态:" + result);
				Message msg = stopHandler.obtainMessage();
				// 发送
				if (ApiClient.errorMessage.equals(result) || StringUtils.isEmpty(result)) {
					msg.what = 1;
				} else {
					try {
						// A body that is not a JSON object, or a txState that is not a string,
						// throws here and ends in the catch as code 1.
						Map<String, Object> mapJson = (Map<String, Object>) JSON.parse(result);
						String txState = (String) mapJson.get("txState");
						if ("0".equals(txState)) {
							// 可以停止充电
							msg.what = 2;
						} else {
							// 终端离线
							msg.what = 3;
						}
					} catch (Exception e) {
						// 返回的数据无法解析，同获取终端状态失败
						msg.what = 1;
					}
				}
				stopHandler.sendMessage(msg);
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(ChargeStatusEvent event) {
		// A comm_status of "1" returns before any change to chargeState or chargeInfo, so the
		// screen keeps its previous values.
		Map<String, String> infoMap = event.getData();
		String commStatus = infoMap.get("comm_status");
		// 桩离线时只给出提示
		if ("1".equals(commStatus)) {
			ToastUtil.getInstance().show("桩离线,无法获取充电信息");
			return;
		}
		// Status "0" always redraws. Statuses "1", "2" and "3" redraw only when entering states 4,
		// 5 or 6, so a repeated end status does not stack another dialog. Other statuses keep the
		// old state but still redraw.
		boolean hasDataChanged = true;
		String chargingStatus = event.getStatus();
		if ("0".equals(chargingStatus)) {
			AppConfig.chargeState = 3;
		} else if ("1".equals(chargingStatus)) {
			// 充电结束待支付
			if (AppConfig.chargeState == 4) {
				hasDataChanged = false;
			}
			AppConfig.chargeState = 4;
			AppConfig.finishInfo = infoMap;
		} else if ("2".equals(chargingStatus)) {
			// 支付成功
			if (AppConfig.chargeState != 5) {
				hasDataChanged = true;
			} else {
				hasDataChanged = false;
			}
			AppConfig.chargeState = 5;
			AppConfig.chargeFinished = true;
		} else if ("3".equals(chargingStatus)) {
			// 订单金额无效
			if (AppConfig.chargeState != 6) {
				hasDataChanged = true;
			} else {
				hasDataChanged = false;
			}
			AppConfig.chargeState = 6;
			AppConfig.chargeFinished = true;
		} else {
			// 其他状态也刷新界面
			hasDataChanged = true;
		}
		// Stored even when no redraw follows, so sendStopRequest and queryTerminalState use the
		// newest terminal ids.
		AppConfig.chargeInfo = infoMap;
		// 发送消息
		if (hasDataChanged) {
			statusHandler.obtainMessage(1).sendToTarget();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(StopChargeEvent event) {
		// Result "1" keeps the loading indicator visible while order polling runs. Results "2",
		// "99" and "0" hide it, and any other result changes nothing.
		if ("1".equals(event.getResult())) {
			if (tipAnimation != null) {
				imgLayout.clearAnimation();
			}
			timer.cancel();
			ChargeManager.getInstance().startOrderQuery(AppConfig.getUserId(), AppConfig.getLoginId());
			stopButton.setEnabled(false);
			Toast.makeText(activity, "停止充电成功，正在获取订单信息", Toast.LENGTH_SHORT).show();
		} else if ("2".equals(event.getResult())) {
			// 停止充电失败
			activity.hideLoading();
			Toast.makeText(activity, "停止充电失败", Toast.LENGTH_SHORT).show();
		} else if ("99".equals(event.getResult())) {
			// 请求超时
			activity.hideLoading();
			Toast.makeText(activity, "请求超时,请以桩是否实际停止为准", Toast.LENGTH_SHORT).show();
		}else if ("0".equals(event.getResult())) {
			activity.hideLoading();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Records this screen's title in MainActivity's static currFragTag each time the fragment
		// resumes.
		MainActivity.currFragTag = "充 电 详 情";
	}

	@Override
	public void onDestroyView() {
		// Undoes onCreateView. It stops and releases polling, unregisters from EventBus so no
		// further events reach the destroyed views, and cancels the clock.
		super.onDestroyView();
		Log.e("ChargingProcessFragment", "ondestoryView");
		ChargeManager.getInstance().stopQuery();
		ChargeManager.getInstance().release();
		EventBus.getDefault().unregister(this);
		timer.cancel();
	}

	/**
	 * <pre>
	 * ***********************与订单相关的属性和方法***********************
	 * </pre>
	 */
	// 跳转到订单支付界面
	@SuppressLint("HandlerLeak")
	private Handler payHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any message switches to the payment fragment; only what = 1 is ever sent.
			activity.showFragment("订单支付");
		}
	};

}
