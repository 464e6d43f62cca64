/*
 * Lists the user's timing charge tasks under two tabs and lets a task be cancelled.
 * loadTimingCharges fetches every task on a worker thread, and handler code 2 splits them by state
 * into a not-started list and a finished list, then shows the not-started one. onClick swaps tab
 * colors and the list given to the adapter. cancelTimingTask is public, and the adapter is
 * constructed with this fragment. It posts a cancel request and, on success, leaves the screen
 * through handleBack.
 */
package valsalor.com.charge;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import valsalor.com.util.AppConfig;
import valsalor.com.util.ApiClient;
import valsalor.com.util.Logger;
import valsalor.com.util.StringUtils;
import valsalor.com.util.ToastUtil;
import valsalor.com.activity.MainActivity;
import valsalor.com.bean.TimerCharge;
import valsalor.com.charge.adapter.TimingTaskAdapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/** 定时任务*/
public class TimingChargeTaskFragment extends BaseFragment {
	private MainActivity activity;
	private TextView finishTextView;
	private TextView notStartTextView;
	private View notStartLine;
	private View finishLine;
	private ListView listView;
	private TimingTaskAdapter adapter;
	/**
	 * allCharges holds the raw reply list and is split into the two lists below. Those two lists
	 * are cleared and refilled rather than reallocated.
	 */
	private List<TimerCharge> allCharges;
	private List<TimerCharge> notStartCharges = new ArrayList<TimerCharge>();
	private List<TimerCharge> finishCharges = new ArrayList<TimerCharge>();
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Codes: 1 is a request error, 2 means tasks are loaded, 3 means the cancel succeeded
			// and 4 means the server refused it. Each code ends by hiding the loading indicator.
			switch (msg.what) {
				case 1:
					ToastUtil.getInstance().show(R.string.request_error);
					break;
				case 2:
					// Null or empty covers both no tasks and a reply whose result was not "1". In
					// either case the split lists and the adapter keep their previous contents.
					if (allCharges == null || allCharges.size() == 0) {
						ToastUtil.getInstance().show("暂无定时任务");
						break;
					}
					splitCharges(allCharges);
					adapter.setData(notStartCharges);
					break;
				case 3:
					ToastUtil.getInstance().show("取消定时任务成功");
					// After a successful cancel the screen is left rather than reloaded, so the
					// list is not refreshed here.
					activity.handleBack();
					break;
				case 4:
					ToastUtil.getInstance().show("取消定时任务失败");
					break;
				default:
					break;
			}
			activity.hideLoading();
		}
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_timing_task, container, false);
		activity = (MainActivity) getActivity();
		
		// Both tab rows route their taps to onClick below.
		view.findViewById(R.id.timing_not_start_ll).setOnClickListener(this);
		view.findViewById(R.id.timing_finish_ll).setOnClickListener(this);
		finishTextView = (TextView) view.findViewById(R.id.timing_finish_text);
		notStartTextView = (TextView) view.findViewById(R.id.timing_not_start_text);
		notStartLine = view.findViewById(R.id.timing_not_start_line);
		finishLine = view.findViewById(R.id.timing_finish_line);
		// The not-started tab starts highlighted, to match handler code 2, which shows
		// notStartCharges after loading.
		notStartTextView.setTextColor(activity.getResources().getColor(R.color.head_default));
		notStartLine.setBackgroundColor(activity.getResources().getColor(R.color.head_default));
		
		listView = (ListView) view.findViewById(R.id.timing_listView);
		adapter = new TimingTaskAdapter(activity, this);
		listView.setAdapter(adapter);
		
		loadTimingCharges();
		
		return view;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.timing_not_start_ll:
				notStartTextView.setTextColor(activity.getResources().getColor(R.color.head_default));
				notStartLine.setBackgroundColor(activity.getResources().getColor(R.color.head_default));
				// The inactive tab gets grgray text and a lightgray underline.
				finishTextView.setTextColor(activity.getResources().getColor(R.color.grgray));
				finishLine.setBackgroundColor(activity.getResources().getColor(R.color.lightgray));
				adapter.setData(notStartCharges);
				break;
			case R.id.timing_finish_ll:
				finishTextView.setTextColor(activity.getResources().getColor(R.color.head_default));
				finishLine.setBackgroundColor(activity.getResources().getColor(R.color.head_default));
				notStartTextView.setTextColor(activity.getResources().getColor(R.color.grgray));
				notStartLine.setBackgroundColor(activity.getResources().getColor(R.color.lightgray));
				adapter.setData(finishCharges);
				break;
			default:
				break;
		}
	}
	/** 加载所有定时充电任务*/
	private void loadTimingCharges(){
		activity.showLoading();
		// The list is cleared first. A reply whose result is not "1" leaves allCharges untouched,
		// so it ends with the no-tasks message instead of old tasks.
		if(allCharges != null){
			allCharges.clear();
		}
		Runnable task = new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("userId", AppConfig.getUserId()));
				String value = ApiClient.request("queryUserAllChargeTrans", params);
				Logger.log("定时列表：" + value);
				if(ApiClient.errorMessage.equals(value) || StringUtils.isEmpty(value)){
					msg.what = 1;
				}else{
					try {
						JSONObject reply = JSON.parseObject(value);
						// Only a result of "1" replaces the list. Any other readable reply still
						// reports code 2.
						if("1".equals(reply.getString("result"))){
							allCharges = JSON.parseArray(reply.getString("data"), TimerCharge.class);
						}
						msg.what = 2;
					} catch (Exception e) {
						msg.what = 1;
					}
				}
				handler.sendMessage(msg);
			}
		};
		new Thread(task).start();
	}
	/** 将定时任务划分到待开始和已完成*/
	private void splitCharges(List<TimerCharge> allCharges){
		// Empty input returns before clearing, so the earlier split stays in place.
		if(allCharges == null || allCharges.size() == 0){
			return;
		}
		notStartCharges.clear();
		finishCharges.clear();
		for (TimerCharge timerCharge : allCharges) {
			// State 0 counts as not started, and every other state counts as finished.
			if(timerCharge.getState() == 0){
				notStartCharges.add(timerCharge);
			}else{
				finishCharges.add(timerCharge);
			}
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		MainActivity.currFragTag = "定 时 任 务";
	}
	/** 取消定时任务*/
	public void cancelTimingTask(final String transactionId){
		activity.showLoading();
		Runnable task = new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// The task id goes out under the key transdId.
				params.add(new BasicNameValuePair("transdId", transactionId));
				String value = ApiClient.request("cancelChargeTrans", params);
				Logger.log("取消定时任务：" + value);
				if(ApiClient.errorMessage.equals(value) || StringUtils.isEmpty(value)){
					msg.what = 1;
				}else{
					try {
						JSONObject reply = JSON.parseObject(value);
						// A result of "1" is success (code 3), any other result is a refusal (code
						// 4), and an unreadable reply is a request error (code 1).
						if("1".equals(reply.getString("result"))){
							msg.what = 3;
						}else{
							msg.what = 4;
						}
					} catch (Exception e) {
						msg.what = 1;
					}
				}
				handler.sendMessage(msg);
			}
		};
		new Thread(task).start();
	}
}
