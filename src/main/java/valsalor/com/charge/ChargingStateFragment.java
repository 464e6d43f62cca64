/*
 * Runs the start-charging screen. The user picks a mode (full, amount, energy or time) and
 * submits, which sets off two background HTTP checks before the charge request is sent. A click
 * reads the input and shows the loading indicator. fetchDeposit then queries the deposit on a
 * worker thread and posts to depositHandler, which calls fetchTerminalState when the deposit is
 * enough. That result reaches stateHandler, which calls startCharging, and ChargeManager's answer
 * comes back as a StopChargeEvent through EventBus. The fields chargeType, inputValue and deposit,
 * plus static AppConfig values, carry data between these steps.
 */
package valsalor.com.charge;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.model.ChargeRequest;
import com.model.StopChargeEvent;
import com.manager.ChargeManager;

import valsalor.com.util.ApiClient;
import valsalor.com.util.AppConfig;
import valsalor.com.util.NumberUtil;
import valsalor.com.util.StringUtils;
import valsalor.com.util.ToastUtil;
import valsalor.com.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 充电状态的管理类
 */
public class ChargingStateFragment extends BaseFragment {
	private static final String TAG = "--log--";

	private MainActivity activity;

	private RadioGroup chargeTypeGroup;// 选择充电类型的radioGroup按钮

	private EditText contactEdit;// 充电度数或金钱输入区

	private TextView unionText;// 单位文字
	// 充电站信息
	private TextView stationNameView;// 充电站名称
	private TextView systemNameView;// 充电系统名称
	private TextView terminalNameView;// 枪名称
	private TextView chargingNumTitle;
	// 按钮
	private Button submitButton;// 提交
	private LinearLayout contactLayout;// 输入框布局

	// 传入到充电api接口的数据
	private String inputValue;
	/**
	 * Mode code sent as the charge type: 0 full, 1 amount, 2 energy, 3 time. The radio group
	 * listener in onCreateView keeps it in step with the checked button.
	 */
	private int chargeType = 0;// 默认为充满
	/**
	 * Sent unchanged as couponId in each request built by startCharging; nothing in this class
	 * assigns another value.
	 */
	private String couponId = "-1";
	private Timer timer = new Timer();

	/**
	 * Written on the deposit worker thread and read by depositHandler on the handler's thread. It
	 * is cleared before each request and after a passing check.
	 */
	private String deposit = "";// 押金

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.charging_state_layout,
				container, false);
		activity = (MainActivity) getActivity();
		// 绑定充电EventBus
		EventBus.getDefault().register(this);
		// 控件初始化
		this.stationNameView = (TextView) layout.findViewById(R.id.station_name);
		this.systemNameView = (TextView) layout.findViewById(R.id.system_name);
		this.terminalNameView = (TextView) layout
				.findViewById(R.id.terminal_name);
		this.chargingNumTitle = (TextView) layout
				.findViewById(R.id.charging_num_title);
		this.showStationInfo();// 显示站点信息
		this.contactLayout = (LinearLayout) layout
				.findViewById(R.id.charging_contact_layout);
		this.contactEdit = (EditText) layout.findViewById(R.id.charging_contact);
		this.unionText = (TextView) layout.findViewById(R.id.charging_union);
		// 按钮处理
		this.submitButton = (Button) layout.findViewById(R.id.bn_submit);
		this.submitButton.setOnClickListener(this.submitClickListener);
		this.chargeTypeGroup = (RadioGroup) layout
				.findViewById(R.id.charging_type_group);
		// Checked before the listener is attached, so onCheckedChanged does not fire here. The
		// next line hides the input row, and chargeType's default 0 gives the full-mode state by
		// hand.
		this.chargeTypeGroup.check(R.id.radio_full);
		contactLayout.setVisibility(View.INVISIBLE);

		this.chargeTypeGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						String unitText = "";
						// Full mode hides the input row and leaves the title text as it was; the
						// other modes show the row and set its title and unit. Example: choosing
						// radio_num sets chargeType to 2 and the unit to KWh.
						switch (checkedId) {
						case R.id.radio_full:// 充满
							unitText = "";
							contactLayout.setVisibility(View.INVISIBLE);
							chargeType = 0;
							break;
						case R.id.radio_money:// 按金额
							unitText = "元";
							chargingNumTitle.setText("指定金额");
							contactLayout.setVisibility(View.VISIBLE);
							chargeType = 1;
							break;
						case R.id.radio_num:// 按电量
							unitText = "KWh";
							chargingNumTitle.setText("指定电量");
							contactLayout.setVisibility(View.VISIBLE);
							chargeType = 2;
							break;
						case R.id.radio_time:// 按时间
							unitText = "分钟";
							chargingNumTitle.setText("定时时长");
							contactLayout.setVisibility(View.VISIBLE);
							chargeType = 3;
							break;
						}
						unionText.setText(unitText);
					}
				});
		return layout;
	}

	/**
	 *  获取终端状态信息
	 */
	private void fetchTerminalState() {
		// The network call runs off the main thread, and its results go back only through
		// stateHandler messages, since views may only be touched on the main thread.
		Runnable stateTask = new Runnable() {
			@Override
			public void run() {
				Map<String, String> stationInfo = AppConfig.terminalParams;
				String url = "terminalstate";
				List<NameValuePair> requestData = new ArrayList<NameValuePair>();
				requestData.add(new BasicNameValuePair("loginId", AppConfig.getLoginId()));
				requestData.add(new BasicNameValuePair("terminalId", stationInfo.get("terminalId")));
				
				String data = ApiClient.request(url, requestData);
				Log.d(TAG, "终端状态:" + data);
				Message msg = stateHandler.obtainMessage();
				// what 1 means failure, 2 terminal online, 3 offline; an error string or an empty
				// body from ApiClient counts as failure.
				if (ApiClient.errorMessage.equals(data) || StringUtils.isEmpty(data)) {// 请求出错或超时
					msg.what = 1;
				}else{// 解析返回的数据
					try {
						Map map = (Map) JSON.parse(data);
						String state = (String) map.get("state");
						String txState = (String) map.get("txState");
						// Stored before the online check so that startCharging can read it. A
						// missing or non-numeric state throws here and is reported as failure
						// (what 1).
						AppConfig.terminalState = Integer.valueOf(state);
						// chargingFlag becomes 1 only when state is exactly "1"; any other state,
						// including 4, which startCharging also accepts, sets it to 0.
						if ("1".equals(state)) {// 已连接
							AppConfig.chargingFlag = 1;
						}else{
							AppConfig.chargingFlag = 0;
						}
						// txState "0" is the only value that leads on to startCharging; any other
						// value, including a missing one, is treated as offline.
						if ("0".equals(txState)) {// 在线
							msg.what = 2;
						}else{
							msg.what = 3;
						}
					} catch (Exception e) {// 返回的数据无法解析，同请求出错
						msg.what = 1;
					}
				}
				stateHandler.sendMessage(msg);
			}
		};
		
		new Thread(stateTask).start();
		
	}
	/**
	 * Created with no Looper argument, so handleMessage runs on the looper of the thread that
	 * built the fragment. Only what 2 leaves the loading indicator up, because startCharging
	 * decides when to hide it.
	 */
	@SuppressLint("HandlerLeak")
	private Handler stateHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				activity.hideLoading();
				ToastUtil.getInstance().show("获取终端状态失败,请重试");
				break;
			case 2:// 可以开始启动充电了
				startCharging();
				break;
			case 3:
				activity.hideLoading();
				ToastUtil.getInstance().show("终端离线，无法充电");
				break;
			}
		};
	};
	/**
	 * 获取充电账户押金信息
	 */
	private void fetchDeposit() {
		Runnable depositTask = new Runnable() {

			@Override
			public void run() {
				// Cleared first so that a value from an earlier run is not read if this request
				// fails.
				deposit = "";
				String userId = AppConfig.getUserId();
				String loginName = AppConfig.getLoginId();

				String url = "getdeposit";
				List<NameValuePair> requestData = new ArrayList<NameValuePair>();
				requestData.add(new BasicNameValuePair("userId", userId));
				requestData.add(new BasicNameValuePair("loginName", loginName));
				String data = ApiClient.request(url, requestData);
				Message msg = depositHandler.obtainMessage();
				if (ApiClient.errorMessage.equals(data)
						|| StringUtils.isEmpty(data)) {// 请求出错或超时
					msg.what = 0;
				} else {
					try {
						Map<String, Object> resultMap = (Map<String, Object>) JSON
								.parse(data);
						String resultStr = (String) resultMap.get("result");
						// Only result "1" counts as success; any other result, or a parse
						// exception, gives what 0.
						if ("1".equals(resultStr)) {// 获取成功
							deposit = (String) resultMap.get("deposit");
							msg.what = 1;
						} else {// 返回用户数据失败
							msg.what = 0;
						}
					} catch (Exception e) {
						msg.what = 0;
					}
				}

				depositHandler.sendMessage(msg);
			}
		};

		new Thread(depositTask).start();
	}

	/**
	 * 处理充电账户押金信息返回
	 */
	Handler depositHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:// 获取账户数据失败
				activity.hideLoading();
				Toast.makeText(activity, "获取账户余额失败", Toast.LENGTH_SHORT).show();
				break;
			case 1:// 获取数据成功
				// At least 50 is needed to go on. Example: "50.00" gives 50.0 and continues, while
				// "49.5" is refused. The -1f fallback is below 50, so if parseFloat returns it the
				// charge is refused too.
				float dpFloat = NumberUtil.parseFloat(deposit, -1f);
				if (dpFloat < 50) {
					activity.hideLoading();
					ToastUtil.getInstance().show("您需缴纳50元押金,才能进行充电");
					
				} else {// 开始获取终端状态，判断是否可以充电流程
					fetchTerminalState();
					deposit = "";
				}
				break;

			}
		};
	};
	private View.OnClickListener submitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bn_submit:// 提交
				// Read before the checks. In full mode it is replaced with "0" below, so typed
				// text is ignored; nothing here checks that the text is numeric.
				inputValue = contactEdit.getText().toString();// 指定充电度数、金额或时间
				// An unfinished earlier trade blocks the whole flow. onEventMainThread sets this
				// flag to false after a successful start, and nothing in this class sets it back
				// to true.
				if (!AppConfig.tradeCompleted) {// 不能开始充电
					Toast.makeText(activity, "您有未支付完成的交易，不允许充电！",
							Toast.LENGTH_SHORT).show();
					break;
				} else if (StringUtils.isEmpty(inputValue)
						&& chargeType != 0) {// 按电量、金额及时间充电
					Toast.makeText(activity, "请输入对应数量！", Toast.LENGTH_SHORT)
							.show();
					break;
				}else{
					if (chargeType == 0) {// 充满模式
						inputValue = "0";
					}
					// 获取充值的账户押金,判断是否可以充电流程
					activity.showLoading();
					fetchDeposit();
				}
				

				
			}
		}
	};



	// 显示充电站信息
	private void showStationInfo() {
		Map<String, String> m = AppConfig.terminalParams;
		this.stationNameView.setText(m.get("stationName"));
		this.systemNameView.setText(m.get("systemName"));
		this.terminalNameView.setText(m.get("terminalName"));
	}
	/**
	 * 根据终端状态启动充电
	 */
	private void startCharging() {
		// terminalState was set by fetchTerminalState just before this runs. 0, 2 and 3 refuse
		// with their own message, 1 and 4 start charging, and any other value counts as an unknown
		// state.
		if (AppConfig.terminalState == 0) {// 请插枪
			activity.hideLoading();
			Toast.makeText(activity, "请插枪！", Toast.LENGTH_SHORT).show();
		}else if (AppConfig.terminalState == 2) {// 请换枪
			activity.hideLoading();
			Toast.makeText(activity, "正在充电，请换枪！", Toast.LENGTH_SHORT).show();
		}else if (AppConfig.terminalState == 3) {// 换枪
			activity.hideLoading();
			Toast.makeText(activity, "充电抢故障，请换枪！", Toast.LENGTH_SHORT).show();
		}else if (AppConfig.terminalState == 1 || AppConfig.terminalState == 4) {// 启动充电
			Map<String, String> station = AppConfig.terminalParams;
			String systemId = station.get("systemId");
			String terminalId = station.get("terminalId");
			ChargeRequest request = new ChargeRequest();
			request.setUserId(AppConfig.getUserId());
			request.setLoginId(AppConfig.getLoginId());
			request.setSystemId(systemId);
			request.setTerminalId(terminalId);
			// Sent as text, so chargeType 2 becomes "2"; inputValue is "0" in full mode.
			request.setChargeType("" + chargeType);
			request.setInputValue(inputValue);
			request.setCouponId(couponId);
			// The loading indicator is left showing here; onEventMainThread hides it when
			// ChargeManager's result arrives as a StopChargeEvent.
			ChargeManager.getInstance().startCharge(request, activity);
		}else{
			activity.hideLoading();
			Toast.makeText(activity, "无法获取充电枪状态！", Toast.LENGTH_SHORT).show();
		}
		
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(StopChargeEvent stopChargeEvent) {
		activity.hideLoading();
		// Result "1" is success, "2" failure and "99" timeout; any other value only hides the
		// loading indicator. Failure and timeout leave tradeCompleted unchanged.
		if ("1".equals(stopChargeEvent.getResult())) {// 启动充电成功
			// With tradeCompleted false, later submits on this screen stop at the unpaid-trade
			// check.
			AppConfig.tradeCompleted = false;
			timer.cancel();
			Toast.makeText(activity, "启动充电成功", Toast.LENGTH_SHORT).show();
			// 启动充电成功，跳转到充电情况界面,并设置相应的标志
			AppConfig.entrySource = "charging";
			AppConfig.needStart = true;
			activity.showFragment("充 电 详 情");
		} else if ("2".equals(stopChargeEvent.getResult())) {// 启动充电失败
			Toast.makeText(activity, "启动充电失败", Toast.LENGTH_SHORT).show();
		} else if ("99".equals(stopChargeEvent.getResult())) {// 请求出错或超时
			Toast.makeText(activity, "请求超时,请以桩是否实际启动为准", Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resets the connected flag each time the screen resumes; only fetchTerminalState sets it
		// to 1.
		AppConfig.chargingFlag = 0;
		MainActivity.currFragTag = "订 单 编 辑";
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Done before unregistering from EventBus, which delivers the start result to
		// onEventMainThread.
		ChargeManager.getInstance().cancelRequest();// 取消充电api请求
		EventBus.getDefault().unregister(this);// 取消绑定充电EventBus
		timer.cancel();
	}
}
