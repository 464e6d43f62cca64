/*
 * Shows one charging terminal's details, price periods and booking list, and keeps its state label
 * current. onCreateView wires the views and calls loadTerminalInfo, which fetches the terminal
 * info on a worker thread and starts a Timer whose StateRefreshTask polls the terminal state. Both
 * report back through handler, which updates the views on the main thread. The parsed reply also
 * fills the params map and AppConfig.systemId, and the charging, timing and booking actions hand
 * params on through AppConfig.terminalParams before switching fragments. onDestroyView cancels the
 * Timer, so polling stops with the view.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import valsalor.com.util.AppConfig;
import valsalor.com.util.ApiClient;
import valsalor.com.util.Logger;
import valsalor.com.util.StringUtils;
import valsalor.com.activity.MainActivity;
import valsalor.com.bean.BespeakSet;
import valsalor.com.bean.ChargingModelBean;
import valsalor.com.charge.adapter.BookListAdapter;
import valsalor.com.charge.adapter.PriceAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 终端信息
 */
public class TerminalInfoFragment extends BaseFragment {
	private MainActivity activity;
	private TextView terminalNameView;
	private TextView systemCodeView;
	private TextView terminalCodeView;
	private TextView terminalTypeView;
	private TextView terminalStateView;
	private TextView priceTitleView;
	private TextView bookTitleView;
	
	private LinearLayout priceDiv;
	private LinearLayout bookDiv;
	
	private ListView priceListView;
	private ListView bookListView;
	
	private Button chargingButton;
	private Button bespeakButton;
	
	/**
	 * terminalInfo, chargingModels and bookList are written by the worker thread in
	 * loadTerminalInfo before it sends code 4. handler case 4 reads them on the main thread.
	 */
	private JSONObject terminalInfo;
	private List<ChargingModelBean> chargingModels;
	private PriceAdapter priceAdapter;
	private BookListAdapter bookAdapter;
	private JSONArray bookList;
	
	/**
	 * txState and state are written by StateRefreshTask on the Timer thread from the latest poll
	 * reply and read in handler case 1. state starts empty, which stateText shows as the fallback
	 * label.
	 */
	private String txState;
	private int bookable;
	
	/**
	 * Filled from the info reply in loadTerminalInfo. The same map object is assigned to
	 * AppConfig.terminalParams by the buttons and by handler case 3, so later screens read these
	 * values.
	 */
	Map<String, String> params = new HashMap<String, String>();
	
	private Timer timer = new Timer();
	private String state = "";
	
	/**
	 * Message codes: 1 is a state poll result, 2 is a failed request, 3 means booking settings are
	 * loaded, 4 means terminal info is loaded. Every code except the two-second poll ends by hiding
	 * the loading indicator, so a poll cannot hide it while a request is still running.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					// A txState of "1" takes priority: the label shows 离线 whatever state holds.
					// Otherwise stateText maps the state code.
					if("1".equals(txState)){
						terminalStateView.setText("离线");
					}else{
						terminalStateView.setText(stateText(state));
					}
					return;
				case 2:
					Toast.makeText(activity, R.string.request_error, Toast.LENGTH_SHORT).show();
					break;
				case 3:
					// Booking settings are already stored in AppConfig.bespeakSets by
					// requestBespeakSet. The terminal map is published again before the booking
					// screen opens.
					AppConfig.terminalParams = params;
					activity.showFragment("预 约 申 请");
					break;
				case 4:
					bindTerminalInfo(terminalInfo);
					priceAdapter.setData(chargingModels);
					bookAdapter.setData(bookList);
					break;
				default:
					break;
			}
			activity.hideLoading();
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.terminal_info_layout, container, false);
		activity = (MainActivity) getActivity();
		
		terminalNameView = (TextView) view.findViewById(R.id.terminal_name);
		systemCodeView = (TextView) view.findViewById(R.id.system_code);
		terminalCodeView = (TextView) view.findViewById(R.id.terminal_code);
		terminalTypeView = (TextView) view.findViewById(R.id.terminal_type);
		terminalStateView = (TextView) view.findViewById(R.id.terminal_state);
		
		priceTitleView = (TextView) view.findViewById(R.id.terminal_price_title);
		// The two section titles act as tabs: tapping one shows its div and hides the other.
		priceTitleView.setOnClickListener(clickListener);
		bookTitleView = (TextView) view.findViewById(R.id.terminal_book_title);
		bookTitleView.setOnClickListener(clickListener);
		
		priceDiv = (LinearLayout) view.findViewById(R.id.terminal_price_div);
		bookDiv = (LinearLayout) view.findViewById(R.id.terminal_book_div);
		
		priceListView = (ListView) view.findViewById(R.id.terminal_price_listView);
		bookListView = (ListView) view.findViewById(R.id.terminal_book_listView);
		
		chargingButton = (Button) view.findViewById(R.id.btn_to_charging);
		chargingButton.setOnClickListener(clickListener);
		
		bespeakButton = (Button) view.findViewById(R.id.btn_to_bespeak);
		bespeakButton.setOnClickListener(clickListener);
		
		view.findViewById(R.id.btn_to_timing).setOnClickListener(clickListener);
		
		priceAdapter = new PriceAdapter(activity);
		priceListView.setAdapter(priceAdapter);
		
		bookAdapter = new BookListAdapter(activity);
		bookListView.setAdapter(bookAdapter);
		
		// Loading starts here, so it runs again each time the view is created, together with a
		// fresh poll timer.
		loadTerminalInfo();
		
		return view;
	}
	/** 加载终端信息*/
	private void loadTerminalInfo() {
		// handler hides this indicator when code 2 or 4 arrives.
		activity.showLoading();
		Runnable task = new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
				requestParams.add(new BasicNameValuePair("terminalId", AppConfig.terminalId));
				String value = ApiClient.request("terminalInfo", requestParams);
				Logger.log("终端信息：" + value);
				
				Message msg = handler.obtainMessage();
				// An empty reply, or one equal to ApiClient.errorMessage, counts as a failed
				// request (code 2), and the views stay unbound.
				if(ApiClient.errorMessage.equals(value) || StringUtils.isEmpty(value)){
					msg.what = 2;
				}else{
					// Any parse or field error lands in the catch and also reports code 2, so
					// bindTerminalInfo never sees a half-read reply.
					try {
						terminalInfo = JSON.parseObject(value);
						
						// id is read as an integer and turned into text, because the map stores
						// every value as a String.
						params.put("terminalId", terminalInfo.getInteger("id")+"");
						params.put("stationName", terminalInfo.getString("stationName"));
						params.put("stationId", terminalInfo.getString("stationId"));
						params.put("systemName", terminalInfo.getString("systemName"));
						params.put("terminalName", terminalInfo.getString("name"));
						params.put("stationAddress", terminalInfo.getString("stationAddress"));
						params.put("systemId", terminalInfo.getString("systemId"));
						
						// Also kept globally because TimingChargingFragment sends
						// AppConfig.systemId with its request.
						AppConfig.systemId = terminalInfo.getString("systemId");
						
						JSONArray energyModels = terminalInfo.getJSONArray("energyModels");
						// A new list is built on each load. A missing or empty energyModels array
						// leaves it empty, so the price list shows no rows.
						chargingModels = new ArrayList<ChargingModelBean>();
						
						if(energyModels != null && energyModels.size() > 0){
							for (int i = 0; i < energyModels.size(); i++) {
								ChargingModelBean item = new ChargingModelBean();
								JSONObject model = energyModels.getJSONObject(i);
								item.setModelName(model.getString("modelname"));
								item.setSectPrice(model.getDouble("sectPrice"));
								item.setServiceCharge(model.getDouble("serviceCharge"));
								// startTime and endTime arrive as minutes since midnight and are
								// shown as HH:mm. For example, 480 becomes 08:00.
								item.setStartTime(formatMinutes(model.getInteger("startTime")));
								item.setEndTime(formatMinutes(model.getInteger("endTime")));
								chargingModels.add(item);
							}
						}
						
						bookList = terminalInfo.getJSONArray("bookList");
						msg.what = 4;
					} catch (Exception e) {
						msg.what = 2;
					}
				}
				handler.sendMessage(msg);
			}
		};
		new Thread(task).start();
		
		// The first poll runs at once (delay 0) alongside the info request, then every 2000 ms
		// until onDestroyView cancels this timer. The field's first timer is cancelled before it
		// is replaced.
		timer.cancel();
		timer = new Timer();
		timer.schedule(new StateRefreshTask(), 0, 2000);//每两秒执行一次
	}
	/** 绑定终端信息*/
	private void bindTerminalInfo(JSONObject terminalInfo){
		terminalNameView.setText(terminalInfo.getString("name"));
		systemCodeView.setText(terminalInfo.getString("systemCode"));
		terminalCodeView.setText(terminalInfo.getString("code"));
		
		// A chargeType of 1 gets the first label, and every other value gets the second.
		int chargeType = terminalInfo.getInteger("chargeType");
		String typeStr = chargeType == 1 ? "直流" : "交流";
		terminalTypeView.setText(typeStr);
		
		// A bookable value of 1 shows the booking tab title and button. Any other value hides
		// both, so booking cannot be started from this screen.
		bookable = terminalInfo.getInteger("bookable");
		if(bookable == 1){
			bookTitleView.setVisibility(View.VISIBLE);
			bespeakButton.setVisibility(View.VISIBLE);
		}else{
			bookTitleView.setVisibility(View.GONE);
			bespeakButton.setVisibility(View.GONE);
		}
	}
	/** 获取预约设置*/
	private void requestBespeakSet(){
		activity.showLoading();
		Runnable task = new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				// This local list shadows the params field and stays empty, so the request carries
				// no parameters.
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String value = ApiClient.request("getChargeBookSet", params);
				Logger.log("预约设置：" + value);
				if(ApiClient.errorMessage.equals(value) || StringUtils.isEmpty(value)){
					msg.what = 2;
				}else{
					try {
						JSONArray arr = JSON.parseArray(value);
						// A reply with fewer than two entries is treated as a failure, and the
						// booking screen is not opened.
						if(arr.size() < 2){
							msg.what = 2;
						}else{
							List<BespeakSet> items = new ArrayList<BespeakSet>();
							for (int i = 0; i < arr.size(); i++) {
								items.add(new BespeakSet(arr.getJSONObject(i)));
							}
							AppConfig.bespeakSets = items;
							msg.what = 3;
						}
					} catch (Exception e) {
						msg.what = 2;
					}
				}
				handler.sendMessage(msg);
			}
		};
		new Thread(task).start();
	}
	/** 将分钟数转换为时间 例：60-->  01:00*/
	private String formatMinutes(int minutes){
		// Each part below 10 is padded with a zero. For example, 545 gives hour 9 and minute 5, so
		// 09:05. Hours are not wrapped, so 1440 gives 24:00.
		int hour = minutes/60;
		int minute = minutes%60;
		return (hour > 9 ? hour : ("0"+hour)) + ":" + (minute > 9 ? minute : ("0"+minute));
	}
	private String stateText(String state){
		// Codes "0" to "4" each map to a label. Any other value, including null or the initial
		// empty string, gives the fallback 未知.
		return "0".equals(state) ? "空闲" : "1".equals(state) ? "已连接" : "2".equals(state) ? "充电中" : "3".equals(state) ? "故障" : "4".equals(state) ? "预约中" : "未知";
	}
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.terminal_price_title:
					bookDiv.setVisibility(View.GONE);
					priceDiv.setVisibility(View.VISIBLE);
					break;
				case R.id.terminal_book_title:
					bookDiv.setVisibility(View.VISIBLE);
					priceDiv.setVisibility(View.GONE);
					break;
				case R.id.btn_to_charging:
					// Charging, timing and booking all need a login. Without one, the user is sent
					// to the login fragment and params is not published.
					if (!AppConfig.isLoggedIn()) {
						Toast.makeText(activity, "您还未登录，请先登录！", Toast.LENGTH_SHORT).show();
						activity.showFragment("登　　录");
						return;
					}
					// params is published before switching, so the order editing screen reads this
					// terminal's fields.
					AppConfig.terminalParams = params;
					activity.showFragment("订 单 编 辑");
					break;
				case R.id.btn_to_timing:
					if (!AppConfig.isLoggedIn()) {
						Toast.makeText(activity, "您还未登录，请先登录！", Toast.LENGTH_SHORT).show();
						activity.showFragment("登　　录");
						return;
					}
					AppConfig.terminalParams = params;
					activity.showFragment("定 时 充 电");
					break;
				case R.id.btn_to_bespeak:
					if (!AppConfig.isLoggedIn()) {
						Toast.makeText(activity, "您还未登录，请先登录！", Toast.LENGTH_SHORT).show();
						activity.showFragment("登　　录");
						return;
					}
					// params is published before the request; handler case 3 publishes it again on
					// success.
					AppConfig.terminalParams = params;
					requestBespeakSet();
					break;
				default:
					break;
			}
		}
	};
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancelling stops StateRefreshTask, so no more poll results are posted once the views are
		// gone.
		timer.cancel();
	}
	@Override
	public void onResume() {
		super.onResume();
		MainActivity.currFragTag = "充 电 终 端";
	}
	/** 终端状态请求定时器*/
	private class StateRefreshTask extends TimerTask {
		@Override
		public void run() {
			// This runs on the Timer thread, not the main thread. It only stores the values and
			// posts code 1, and the handler updates the label.
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("terminalId", AppConfig.terminalId));
			String value = ApiClient.request("terminalstate", params);
			Logger.log("终端状态：" + value);
			// A failed or empty reply posts nothing. The label keeps its last text, and the next
			// run retries 2000 ms later.
			if(!ApiClient.errorMessage.equals(value) && !StringUtils.isEmpty(value)){
				// A reply that cannot be read is skipped like a failed one, and polling goes on.
				try {
					@SuppressWarnings("unchecked")
					Map<String, String> dataMap = (Map<String, String>) JSON.parse(value);
					state = dataMap.get("state");
					txState = dataMap.get("txState");
				} catch (Exception e) {
					return;
				}
				
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
			}
		}
	}
}
