/*
 * Lists coupons in two modes. Mode 2 shows each coupon's points cost and an exchange button; any
 * other mode shows the expiry date and hides the button. An exchange posts userId and discountId
 * to "exchangediscount" on a new thread, and exchangeHandler then toasts the outcome. Only on
 * success does it call the listener so the page can reload. Nothing tracks pending exchanges, so
 * repeated taps start separate requests.
 */
package valsalor.com.charge.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import valsalor.com.bean.DiscountBean;
import valsalor.com.charge.BillDetailFragment;
import valsalor.com.charge.R;
import valsalor.com.util.ApiClient;
import valsalor.com.util.AppConfig;
import valsalor.com.util.StringUtils;
import valsalor.com.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 优惠券列表。mode 1：用户的优惠券；mode 2：积分商城，每张券可用积分兑换，兑换成功后通知 listener
 */
public class DiscountAdapter extends BeanAdapter<DiscountBean> {

	/**
	 * Callback for the owning page once an exchange has succeeded.
	 */
	public interface OnDiscountActionListener {
		void onDataChanged();
	}

	/**
	 * 2 means the points-exchange look; every other value gives the user's coupon look.
	 */
	private int mode;
	private OnDiscountActionListener listener;

	/**
	 * Starts with an empty list, which is filled later through setData.
	 */
	public DiscountAdapter(Context context, int mode, OnDiscountActionListener listener) {
		this(context, null, mode, listener);
	}

	public DiscountAdapter(Context context, List<DiscountBean> discounts, int mode, OnDiscountActionListener listener) {
		super(context, discounts);
		this.mode = mode;
		this.listener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = row(convertView, parent, R.layout.discount_item);
		final DiscountBean discount = items.get(position);
		((TextView) convertView.findViewById(R.id.discount_item_name)).setText(discount.getName());
		((TextView) convertView.findViewById(R.id.discount_item_money))
				.setText(BillDetailFragment.formatMoney(discount.getMoney()) + "元");
		TextView info = (TextView) convertView.findViewById(R.id.discount_item_info);
		Button exchange = (Button) convertView.findViewById(R.id.discount_item_exchange);
		// Visibility is set in both branches instead of relying on the layout's default.
		if (mode == 2) {
			info.setText(discount.getIntegral() + "积分");
			exchange.setVisibility(View.VISIBLE);
			// The listener captures this row's coupon and is replaced on every bind, so a recycled
			// button exchanges the coupon it now shows.
			exchange.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					exchange(discount.getId());
				}
			});
		} else {
			info.setText("有效期至 " + discount.getEnddate());
			exchange.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * 积分兑换优惠券
	 */
	private void exchange(final int discountId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("userId", AppConfig.getUserId()));
				params.add(new BasicNameValuePair("discountId", discountId + ""));
				String response = ApiClient.post("exchangediscount", params);
				// The outcome starts as failure with ApiClient.errorMessage, and stays so when the
				// call returns that error string or nothing.
				Message msg = exchangeHandler.obtainMessage(0, ApiClient.errorMessage);
				if (!ApiClient.errorMessage.equals(response) && !StringUtils.isEmpty(response)) {
					JSONObject json = JSON.parseObject(response);
					msg.what = "1".equals(json.getString("result")) ? 1 : 0;
					// Success shows a fixed message; failure shows the server's "reason".
					msg.obj = msg.what == 1 ? "兑换成功" : json.getString("reason");
				}
				exchangeHandler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Built with the looper of the thread that creates the adapter, normally the main thread, so
	 * the toast and the listener call run there.
	 */
	@SuppressLint("HandlerLeak")
	private Handler exchangeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ToastUtil.getInstance().show((String) msg.obj);
			// listener may be null, in which case only the toast appears.
			if (msg.what == 1 && listener != null) {
				listener.onDataChanged();
			}
		}
	};
}
