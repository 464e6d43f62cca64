/*
 * Lists charging orders with station and terminal, trade time, fee, energy and a state label. An
 * order counts as unpaid when its pay state is 1, or 10 with a fee above zero. Tapping such a row
 * stores its order number and fee in AppConfig.finishInfo and opens the payment page through
 * whichever host activity owns the list. Taps on any other row do nothing.
 */
package valsalor.com.charge.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import valsalor.com.activity.BaseActivity;
import valsalor.com.activity.FunctionHomeActivity;
import valsalor.com.activity.MainActivity;
import valsalor.com.bean.OrderBean;
import valsalor.com.charge.R;
import valsalor.com.util.AppConfig;
import valsalor.com.util.NumberUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 订单列表；未付款的订单点击去支付
 */
public class OrderAdapter extends BeanAdapter<OrderBean> {
	/**
	 * Must be a MainActivity or a FunctionHomeActivity; any other host makes the cast in the click
	 * handler throw ClassCastException.
	 */
	private Activity host;// MainActivity 或 FunctionHomeActivity

	public OrderAdapter(List<OrderBean> orders, Activity host, BaseActivity activity) {
		super(activity, orders);
		this.host = host;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = row(convertView, parent, R.layout.item_order);
		final OrderBean order = items.get(position);
		// && binds tighter than ||, so this means state 1, or state 10 with a fee above 0.
		// Example: state 10 with fee "0.00" is not unpaid.
		final boolean unpaid = order.getPayState() == 1
				|| order.getPayState() == 10 && NumberUtil.parseFloat(order.getFee(), 0f) > 0f;
		int state = order.getPayState();
		((TextView) convertView.findViewById(R.id.order_item_station)).setText(order.getStationName() + " " + order.getTerminalName());
		((TextView) convertView.findViewById(R.id.order_item_time)).setText(order.getTradeTime());
		((TextView) convertView.findViewById(R.id.order_item_fee)).setText(order.getFee() + "元  " + order.getEnergy() + "KWh");
		((TextView) convertView.findViewById(R.id.order_item_state)).setText(
				unpaid ? "未付款" : state == 0 ? "进行中" : state == 2 ? "待评价" : state == 4 ? "已完成" : "");
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!unpaid) {
					return;
				}
				// 去支付该订单
				Map<String, String> info = new HashMap<String, String>();
				info.put("transid", order.getOrderNo());
				info.put("cost", order.getFee());
				// Written before either navigation call.
				AppConfig.finishInfo = info;
				if (host instanceof MainActivity) {
					((MainActivity) host).showFragment("订单支付");
				} else {
					((FunctionHomeActivity) host).startMainWithExtra("chargingFunDetail", "订单支付");
				}
			}
		});
		return convertView;
	}
}
