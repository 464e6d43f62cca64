/*
 * Recharges the wallet: the user types an amount, picks one of three payment rows and taps the pay
 * button. That click stores the amount, sets AppConfig.payScene and dispatches on payType. For
 * payType 1 a worker thread posts "rechargepayali", hands the returned order string to Alipay's
 * PayTask, and payHandler reports the status on the main thread. For payType 0 a worker thread
 * posts "rechargepaywx", and the UI thread turns the JSON reply into a WeChat PayReq sent through
 * wxApi. payType 2 only shows a notice, and resetPayType, run on creation and on every resume,
 * restores selection 1 and clears the amount.
 */
package valsalor.com.charge;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import valsalor.com.util.ApiClient;
import valsalor.com.util.AppConfig;
import valsalor.com.util.DialogHelper;
import valsalor.com.util.StringUtils;
import valsalor.com.util.ToastUtil;
import valsalor.com.activity.MainActivity;
import valsalor.com.bean.PayResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 钱包充值
 */ 
public class WalletRechargeFragment extends BaseFragment {
	private MainActivity activity;
	private EditText moneyInput;
	// 支付方式
	private LinearLayout aliLayout, wxLayout, unionLayout;
	private ImageView aliImage, wxImage, unionImage;
	// 充值按钮
	private Button payButton;
	// 微信支付
	private IWXAPI wxApi;
	// 支付方式：0，微信；1，支付宝；2，银联
	private int payType = 1;
	// 充值金额
	private String money = "";
	
	/**
	 * Binds the amount field, the three method rows and the pay button to clickListener, then
	 * resets the selection and the amount.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.wallet_recharge_layout, container, false);
		activity = (MainActivity) getActivity();
		moneyInput = (EditText) view.findViewById(R.id.wallet_recharge_money);
		// Disabling state saving stops Android from restoring an old amount into the field when
		// the view is recreated.
		moneyInput.setSaveEnabled(false);
		moneyInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// 限制金额最多两位小数
				String text = s.toString();
				// Example: "12.345" has the dot at index 2 and three decimals, so index 5 is
				// deleted, leaving "12.34". Editing s re-fires this watcher, so a longer pasted
				// tail is trimmed one digit per pass. Text with no dot, or whose dot is the first
				// character, is left as typed.
				int posDot = text.indexOf(".");
				if (posDot <= 0) return;
				if (text.length() - posDot - 1 > 2) {
					s.delete(posDot + 3, posDot + 4);
				}
			}
		});
		aliLayout = (LinearLayout) view.findViewById(R.id.wallet_recharge_ali);
		aliLayout.setOnClickListener(clickListener);
		aliImage = (ImageView) view.findViewById(R.id.wallet_recharge_ali_img);
		wxLayout = (LinearLayout) view.findViewById(R.id.wallet_recharge_wx);
		wxLayout.setOnClickListener(clickListener);
		wxImage = (ImageView) view.findViewById(R.id.wallet_recharge_wx_img);
		unionLayout = (LinearLayout) view.findViewById(R.id.wallet_recharge_union);
		unionLayout.setOnClickListener(clickListener);
		unionImage = (ImageView) view.findViewById(R.id.wallet_recharge_union_img);
		payButton = (Button) view.findViewById(R.id.wallet_recharge_btn);
		payButton.setOnClickListener(clickListener);
		resetPayType();
		return view;
	}
	
	/**
	 * Returning null keeps the typed source as it is. When dest splits into more than one piece,
	 * the source is shortened from its end by the second piece's length minus one.
	 */
	InputFilter amountFilter = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
				int dstart, int dend) {
			if (!"".equals(source.toString())) {  
                String temp = dest.toString();  
                String[] res = temp.split("//.");  
                if(res.length > 1){  
                    int res_len = res[1].length() + 1;  
                    int len = res_len - 2;  
                    if(len > 0){  
                        return source.subSequence(start, end - len);  
                    }  
                }  
            } 
			return null;
		}
	};
	
	@SuppressWarnings("deprecation")
	private void resetPayType() {
		// Makes Alipay (1) the selection again and empties the amount; this runs on view creation
		// and on every resume.
		payType = 1;
		aliImage.setImageDrawable(getResources().getDrawable(R.drawable.select_yes));
		wxImage.setImageDrawable(getResources().getDrawable(R.drawable.select_no));
		unionImage.setImageDrawable(getResources().getDrawable(R.drawable.select_no));
		moneyInput.setText("");
	}
	
	@SuppressWarnings("deprecation")
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.wallet_recharge_ali:
				// Each method row sets payType and marks only its own image as selected, so
				// exactly one row shows the selected drawable.
				payType = 1;
				aliImage.setImageDrawable(getResources().getDrawable(R.drawable.select_yes));
				wxImage.setImageDrawable(getResources().getDrawable(R.drawable.select_no));
				unionImage.setImageDrawable(getResources().getDrawable(R.drawable.select_no));
				break;
			case R.id.wallet_recharge_wx:
				payType = 0;
				aliImage.setImageDrawable(getResources().getDrawable(R.drawable.select_no));
				wxImage.setImageDrawable(getResources().getDrawable(R.drawable.select_yes));
				unionImage.setImageDrawable(getResources().getDrawable(R.drawable.select_no));
				break;
			case R.id.wallet_recharge_union:
				payType = 2;
				aliImage.setImageDrawable(getResources().getDrawable(R.drawable.select_no));
				wxImage.setImageDrawable(getResources().getDrawable(R.drawable.select_no));
				unionImage.setImageDrawable(getResources().getDrawable(R.drawable.select_yes));
				break;
			case R.id.wallet_recharge_btn:
				// The amount is read only here, at payment time, into the money field used by both
				// order requests; emptiness is the only check made.
				money = moneyInput.getText().toString();
				if (StringUtils.isEmpty(money)) {
					Toast.makeText(activity, "请输入充值金额", Toast.LENGTH_SHORT).show();
					return;
				}
				// payScene is set before any branch runs, including the UnionPay branch that only
				// shows a notice.
				AppConfig.payScene = "recharge";
				if (payType == 0) {
					payWx();
				} else if (payType == 1) {
					payAli();
				} else if (payType == 2) {
					showUnionUnavailable();
				}
				break;
			default:
				break;
			}
		}
	};
	
	
	/**
	 * The server builds the order string, and the request and PayTask.pay run on their own thread,
	 * as the comment below requires. The outcome returns through payHandler as message code 1.
	 */
	public void payAli() {
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userId", AppConfig.getUserId()));
		params.add(new BasicNameValuePair("money", money));
		// The order request carries the user id, the amount and the device IP address from
		// DialogHelper.
		params.add(new BasicNameValuePair("ip", DialogHelper.getIpAddress()));
		Runnable runnable = new Runnable() { 
			@Override
			public void run() {
				// The order request runs on this thread too. A failed request is message code 0.
				String payResponse = ApiClient.post("rechargepayali", params);
				if (ApiClient.errorMessage.equals(payResponse) || StringUtils.isEmpty(payResponse)) {
					payHandler.sendEmptyMessage(0);
					return;
				}
				// 构造PayTask 对象
				PayTask alipay = new PayTask(activity);
				// 调用支付接口，获取支付结果
				String result = alipay.pay(payResponse, true);
				// alipay.pay blocks this worker thread until the payment flow returns its result
				// string, which then travels to payHandler as code 1.
				Message msg = new Message();
				msg.what = 1;
				msg.obj = result;
				payHandler.sendMessage(msg);
			}
		};
		// 必须异步调用
		Thread payThread = new Thread(runnable);
		payThread.start();
	}
	
	@SuppressLint("HandlerLeak")
	private Handler payHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			 case 0:
				// Code 0 covers both an error reply and an empty body from the order request, and
				// both show the same error text.
				Toast.makeText(activity, ApiClient.errorMessage, Toast.LENGTH_SHORT).show();
				break;
			 case 1: {
				 	// Only status "9000" leaves the page through handleBack. Status "8000" and every
				 	// other value keep the user here with a toast.
				 	PayResult payResult = new PayResult((String) msg.obj);
					/**
					 * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
					 */
					payResult.getResult();
					String resultStatus = payResult.getResultStatus();
					// 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
					if (TextUtils.equals(resultStatus, "9000")) {
						Toast.makeText(activity, "支付成功", Toast.LENGTH_SHORT).show();
						activity.handleBack();
						
					} else {
						
						// 判断resultStatus 为非“9000”则代表可能支付失败
						// “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
						if (TextUtils.equals(resultStatus, "8000")) {
							Toast.makeText(activity, "支付结果确认中", Toast.LENGTH_SHORT).show();

						} else {
							// 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
							Toast.makeText(activity, "支付失败", Toast.LENGTH_SHORT).show();

						}
					}
					break;
				}
				default:
					break;
			}	
		};
	};
	
	private void payWx() {
		// Created lazily on the first WeChat payment and reused for every later one.
		if (wxApi == null) {
			wxApi = WXAPIFactory.createWXAPI(activity, "YOUR_WX_APP_ID");
		}
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userId", AppConfig.getUserId()));
		params.add(new BasicNameValuePair("money", money));
		params.add(new BasicNameValuePair("ip", DialogHelper.getIpAddress()));
		// The order request runs on its own thread. Its reply is handled on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String response = ApiClient.post("rechargepaywx", params);
				// The whole reply is checked on the UI thread, so the toasts and wxApi.sendReq
				// both run there.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (ApiClient.errorMessage.equals(response) || StringUtils.isEmpty(response)) {
							Toast.makeText(activity, ApiClient.errorMessage, Toast.LENGTH_SHORT).show();
							return;
						}
						// A body that is not a JSON object is handled as a failed request.
						JSONObject json;
						try {
							json = JSON.parseObject(response);
						} catch (Exception e) {
							json = null;
						}
						// Two checks run in order: return_code must be "SUCCESS", then result_code
						// must be "SUCCESS". Either failure logs, shows a toast and stops before
						// any PayReq is built.
						String return_code = json == null ? null : json.getString("return_code");
						if (json == null || !"SUCCESS".equals(return_code)) {			
							// The log shows the raw body when it was not JSON, otherwise the
							// server's return_msg.
							Log.d("PAY_GET", "返回错误" + (json == null ? response : json.getString("return_msg")));
							Toast.makeText(activity, "支付请求失败", Toast.LENGTH_SHORT).show();
							return;
						}
						String result_code = json.getString("result_code");
						if (!"SUCCESS".equals(result_code)) {
							Log.d("PAY_GET", "返回错误" +json.getString("err_code_des"));
							Toast.makeText(activity, "返回错误：" +json.getString("err_code_des"), Toast.LENGTH_SHORT).show();
							return;
						}
						// Every PayReq field except extData is copied from the reply under its
						// lowercase key.
						PayReq req = new PayReq();
						req.appId = json.getString("appid");
						req.partnerId = json.getString("partnerid");
						req.prepayId = json.getString("prepayid");
						req.nonceStr = json.getString("noncestr");
						req.timeStamp = json.getString("timestamp");
						req.packageValue = json.getString("package");
						req.sign = json.getString("sign");
						req.extData = "app data"; // optional
						AppConfig.wxPayFrom = 1;//说明是从充值界面进行的微信支付		
						Log.d("--result", "weixinPay: req=" + req.toString());
						wxApi.sendReq(req);
					}
				});
			}
		}).start();
	}

	private void showUnionUnavailable() {
		// Only a toast is shown; no request is made for payType 2.
		ToastUtil.getInstance().show("银联支付正在维护中，请选择其他支付方式。");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Because of this reset, returning to the page always shows Alipay selected and an empty
		// amount field.
		resetPayType();
		MainActivity.currFragTag = "充值";
	}
}
