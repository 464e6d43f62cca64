/*
 * Shows the user's deposit and lets them pay it by WeChat Pay or Alipay, or ask for a refund.
 * UnionPay can be selected but only shows a notice. Each onResume starts loadDeposit on a worker
 * thread, which stores the server's amount in deposit and posts to depositHandler so the main
 * thread can update the label. The recharge and refund buttons parse that same field to decide
 * whether to act. Payment and refund requests also run on worker threads, and their results come
 * back to the main thread through runOnUiThread or a Handler message.
 */
package valsalor.com.charge;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import valsalor.com.util.DialogUtil;
import valsalor.com.util.DialogHelper;
import valsalor.com.util.AppConfig;
import valsalor.com.util.ApiClient;
import valsalor.com.util.NumberUtil;
import valsalor.com.util.StringUtils;
import valsalor.com.util.ToastUtil;
import valsalor.com.activity.MainActivity;
import valsalor.com.bean.PayResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DepositFragment extends BaseFragment {
	private MainActivity activity;
	private Button refundButton;
	private Button rechargeButton;
	private LinearLayout aliLayout;
	private ImageView aliCheck;
	private LinearLayout wxLayout;
	private ImageView wxCheck;
	private LinearLayout unionLayout;
	private ImageView unionCheck;
	private IWXAPI wxApi;
	private String deposit;
	/**
	 * Selected payment method, set by the row taps: 0 is WeChat Pay, 1 is Alipay, 2 is UnionPay.
	 * It starts as 1 to match resetPaySelection.
	 */
	private int payType = 1;
	/**
	 * Fixed amount sent as "money" in both the WeChat and the Alipay order request.
	 */
	private String money = "50.00";
	/**
	 * Filled in onCreateView after resetPaySelection. It is read only by depositHandler, which
	 * runs after a load started from onResume, once the view exists.
	 */
	TextView depositText = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.deposit_layout, container, false);
		activity = (MainActivity) getActivity();
		aliLayout = (LinearLayout) view.findViewById(R.id.deposit_recharge_ali);
		aliLayout.setOnClickListener(clickListener);
		aliCheck = (ImageView) view.findViewById(R.id.deposit_recharge_ali_img);
		wxLayout = (LinearLayout) view.findViewById(R.id.deposit_recharge_wx);
		wxLayout.setOnClickListener(clickListener);
		wxCheck = (ImageView) view.findViewById(R.id.deposit_recharge_wx_img);
		unionLayout = (LinearLayout) view.findViewById(R.id.deposit_recharge_union);
		unionLayout.setOnClickListener(clickListener);
		unionCheck = (ImageView) view.findViewById(R.id.deposit_recharge_union_img);
		rechargeButton = (Button) view.findViewById(R.id.deposit_recharge_btn);
		rechargeButton.setOnClickListener(clickListener);
		refundButton = (Button) view.findViewById(R.id.deposit_refund_btn);
		refundButton.setOnClickListener(clickListener);
		// Calls getResources, so it needs the fragment attached. It runs before depositText is
		// found, which it does not use.
		resetPaySelection();
		depositText = (TextView) view.findViewById(R.id.tv_deposit);
		return view;
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.deposit_recharge_ali: {
				payType = 1;
				aliCheck.setImageDrawable(getResources().getDrawable(
						R.drawable.select_yes));
				wxCheck.setImageDrawable(getResources().getDrawable(
						R.drawable.select_no));
                unionCheck.setImageDrawable(getResources().getDrawable(
                        R.drawable.select_no));
				break;
			}
			case R.id.deposit_recharge_wx: {
				payType = 0;
				aliCheck.setImageDrawable(getResources().getDrawable(
						R.drawable.select_no));
				wxCheck.setImageDrawable(getResources().getDrawable(
						R.drawable.select_yes));
                unionCheck.setImageDrawable(getResources().getDrawable(
                        R.drawable.select_no));
				break;
			}
                case R.id.deposit_recharge_union: {
                    payType = 2;
                    aliCheck.setImageDrawable(getResources().getDrawable(
                            R.drawable.select_no));
                    wxCheck.setImageDrawable(getResources().getDrawable(
                            R.drawable.select_no));
                    unionCheck.setImageDrawable(getResources().getDrawable(
                            R.drawable.select_yes));
                    break;
                }
			case R.id.deposit_recharge_btn: {
				// A result of -1 is treated as an unknown deposit. For example, "0.00" parses to 0
				// and the payment goes ahead, while "50.00" parses to 50 and is refused as already
				// paid.
				float d = NumberUtil.parseFloat(deposit, -1);
				if (d == -1) {
					ToastUtil.getInstance().show("无法获取当前押金");
					return;
				} else if (d >= 50) {
					ToastUtil.getInstance().show("您已支付押金,无需再次支付");
					return;
				}
				// Set in shared AppConfig before either payment method starts, so the value is
				// already in place when a result arrives.
				AppConfig.tradeType = "deposit";// 标记交易类型
				if (payType == 0) {
					payWeixin();
				}
				else if (payType == 1) {
					payAli();
				}
                else if (payType == 2) {
                    showUnionPayUnavailable();
                }
				break;
			}
			case R.id.deposit_refund_btn: { // 点击退款
				// The refund check uses a threshold of 45, not 50. For example, "50.00" leads to
				// the confirmation dialog and "30.00" is refused as no deposit paid.
				float d = NumberUtil.parseFloat(deposit, -1);
				if (d == -1) {
					ToastUtil.getInstance().show("无法获取当前押金");
				} else if (d < 45) {
					ToastUtil.getInstance().show("未交押金,无法退款");
				} else {
					DialogUtil.showDialog(
							activity,
							"押金退还之后将无法充电,确定退款？",
							"取消",
							"确定",
							new android.view.View.OnClickListener() {
								@Override
								public void onClick(View v) {
									DialogUtil.dismissDialog();
								}
							}, new android.view.View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Only the confirm button starts the refund. The cancel button
									// just closes the dialog.
									DialogUtil.dismissDialog();
									requestRefund();
								}
							});
				}
				break;
			}
			}
		}
	};

	/**
	 * 微信支付
	 */
	private void payWeixin() {
		// The WeChat API object is created on the first WeChat payment and reused for later ones.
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
				final String reString = ApiClient.post("depositpaywx", params);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A server failure shows up either as the shared ApiClient.errorMessage
						// text or as an empty body. Both cases show that error text and stop.
						if (ApiClient.errorMessage.equals(reString) || StringUtils.isEmpty(reString)) {
							Toast.makeText(activity, ApiClient.errorMessage, Toast.LENGTH_SHORT).show();
							return;
						}
						// A body that is not a JSON object is handled as a failed request.
						JSONObject reply;
						try {
							reply = JSON.parseObject(reString);
						} catch (Exception e) {
							reply = null;
						}
						String returnCode = reply == null ? null : reply.getString("return_code");
						// The reply must pass two checks before WeChat is called: return_code
						// means the request itself was accepted, and result_code means the order
						// was created. Each check has its own error toast.
						if (reply != null && "SUCCESS".equals(returnCode)) {
							String resultCode = reply.getString("result_code");
							if ("SUCCESS".equals(resultCode)) {
								PayReq req = new PayReq();
								req.appId = reply.getString("appid");
								req.partnerId = reply.getString("partnerid");
								req.prepayId = reply.getString("prepayid");
								req.nonceStr = reply.getString("noncestr");
								req.timeStamp = reply.getString("timestamp");
								req.packageValue = reply.getString("package");
								req.sign = reply.getString("sign");
								req.extData = "app data"; // optional
								// payMode is set in shared AppConfig before sendReq hands the
								// prepaid order to WeChat.
								AppConfig.payMode = 2;
								Log.d("--result", "weixinPay: req=" + req.toString());
								wxApi.sendReq(req);
							} else {
								Log.d("PAY_GET", "返回错误" + reply.getString("err_code_des"));
								Toast.makeText(activity,
										"返回错误：" + reply.getString("err_code_des"),
										Toast.LENGTH_SHORT).show();
							}
						} else {
							Log.d("PAY_GET", "返回错误" + (reply == null ? reString : reply.getString("return_msg")));
							Toast.makeText(activity, "支付请求失败", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).start();
	}
	
	/**
	 * 支付宝支付
	 */
	public void payAli() {
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userId", AppConfig.getUserId()));
		params.add(new BasicNameValuePair("money", money));
		params.add(new BasicNameValuePair("ip", DialogHelper.getIpAddress()));
		// The order request and the Alipay call run on their own thread. A failed request sends
		// payHandler what = 0; the raw result string of the Alipay call goes with what = 1.
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				// The server builds the signed order string and passes it on unchanged to
				// PayTask.pay. That call waits for the Alipay flow to finish before it returns.
				String order = ApiClient.post("depositpayali", params);
				if (ApiClient.errorMessage.equals(order) || StringUtils.isEmpty(order)) {
					payHandler.sendEmptyMessage(0);
					return;
				}
				PayTask alipay = new PayTask(activity);
				String result = alipay.pay(order, true);
				Message msg = new Message();
				msg.what = 1;
				msg.obj = result;
				payHandler.sendMessage(msg);
			}
		};
		// 必须异步调用
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	@SuppressLint("HandlerLeak")
	private Handler payHandler = new Handler() {
		@Override
		@SuppressWarnings("unused")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(activity, ApiClient.errorMessage, Toast.LENGTH_SHORT).show();
				break;
			case 1: {
				PayResult payResult = new PayResult((String) msg.obj);
				// 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
				String resultInfo = payResult.getResult(); // 同步返回需要验证的信息
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					// 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
					Toast.makeText(activity, "支付成功", Toast.LENGTH_SHORT).show();
					// After a reported success the deposit is fetched again, so the label and the
					// button checks see the new amount.
					loadDeposit();
				} else {
					// 判断resultStatus 为非"9000"则代表可能支付失败
					// "8000"代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
					if (TextUtils.equals(resultStatus, "8000")) {
						Toast.makeText(activity, "支付结果确认中", Toast.LENGTH_SHORT)
								.show();
					} else {
						// 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
						Toast.makeText(activity, "支付失败", Toast.LENGTH_SHORT)
								.show();
					}
				}
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * 获取押金
	 */
	Handler depositHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				depositText.setText(deposit);
				break;
			case 0:
				Toast.makeText(activity, "获取账户押金失败", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	private void loadDeposit() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// The field is overwritten before the request. A failed load therefore leaves this
				// placeholder in place instead of the previous amount, which the buttons then
				// parse.
				deposit = "#.##";// 初始化账户押金
				String uid = AppConfig.getUserId();
				String loginName = AppConfig.getLoginId();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("userId", uid));
				params.add(new BasicNameValuePair("loginName", loginName));
				String reString = ApiClient.post("getdeposit", params);
				Message msg = depositHandler.obtainMessage();
				if (ApiClient.errorMessage.equals(reString)
						|| StringUtils.isEmpty(reString)) {
					msg.what = 0;
				} else {
					try {
						@SuppressWarnings("unchecked")
						Map<String, String> reply = (Map<String, String>) JSON
								.parse(reString);
						String result = reply.get("result");
						// Success is result "1" here; requestRefund instead expects "success". Any
						// parse or cast error counts as a failed load.
						if ("1".equals(result)) {
							deposit = reply.get("deposit");
							msg.what = 1;
						} else {
							msg.what = 0;
						}
					} catch (Exception e) {
						msg.what = 0;
					}
				}
				depositHandler.sendMessage(msg);
			}
		};
		new Thread(runnable).start();
	}

	private void showUnionPayUnavailable() {
		ToastUtil.getInstance().show("银联支付正在维护中，请选择其他支付方式。");
	}

	@Override
	public void onResume() {
		super.onResume();
		MainActivity.currFragTag = "我 的 押 金";
		// The deposit is reloaded each time the fragment becomes visible, so a refund or payment
		// made elsewhere is picked up.
		loadDeposit();
	}

	/**
	 * Selects Alipay both in payType and in the row images.
	 */
	private void resetPaySelection() {
		payType = 1;
		aliCheck.setImageDrawable(getResources().getDrawable(R.drawable.select_yes));
		wxCheck.setImageDrawable(getResources().getDrawable(R.drawable.select_no));
	}

	/**
	 * Written by the refund worker thread and read by refundHandler on the main thread. It carries
	 * the server's "reason" or a local message, and is shown only on failure.
	 */
	String refundReason = "";

	Handler refundHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The loading indicator shown in requestRefund is hidden whatever the outcome.
			activity.hideLoading();
			switch (msg.what) {
			case 1:
				ToastUtil.getInstance().show("退款申请成功");
				// After a successful request the user is taken back from this screen.
				activity.handleBack();
				break;
			case 0:
				ToastUtil.getInstance().show(refundReason);
				break;
			}
		}
	};

	/**
	 * 请求退款
	 */
	private void requestRefund() {
		activity.showLoading();
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				String uid = AppConfig.getUserId();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("userId", uid));
				refundReason = "";
				String reString = ApiClient.post("depositRefundwxmp", params);
				Message msg = depositHandler.obtainMessage();
				if (ApiClient.errorMessage.equals(reString)
						|| StringUtils.isEmpty(reString)) {
					msg.what = 0;
					refundReason = "网络异常";
				} else {
					try {
						@SuppressWarnings("unchecked")
						Map<String, String> reply = (Map<String, String>) JSON.parse(reString);
						String result = reply.get("result");
						// The server's reason is stored before the result is checked. If the key
						// is missing, the toast shows null text.
						refundReason = reply.get("reason");
						if ("success".equals(result)) {
							msg.what = 1;
						} else {
							msg.what = 0;
						}
					} catch (Exception e) {
						msg.what = 0;
						refundReason = "申请退款失败";
					}
				}
				// sendMessage sets this handler as the message's target, so refundHandler handles
				// it even though the message was obtained from depositHandler.
				refundHandler.sendMessage(msg);
			}
		};
		new Thread(runnable).start();
	}
}
