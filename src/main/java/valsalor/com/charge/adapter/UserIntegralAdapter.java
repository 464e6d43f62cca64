/*
 * Shows the points history in integral_item rows, with the creation time in the name slot and the
 * point change in the value slot.
 */
package valsalor.com.charge.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import valsalor.com.bean.UserIntegralBean;
import valsalor.com.charge.R;

import java.util.List;

/**
 * 积分历史：时间及积分增减
 */
public class UserIntegralAdapter extends BeanAdapter<UserIntegralBean> {

	public UserIntegralAdapter(Context context, List<UserIntegralBean> integrals) {
		super(context, integrals);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = row(convertView, parent, R.layout.integral_item);
		UserIntegralBean integral = items.get(position);
		// Only positive marks get a "+": mark 10 shows "+10", -5 shows "-5" from its own sign, and
		// 0 shows "0".
		int mark = integral.getIntegralmark();
		((TextView) convertView.findViewById(R.id.integral_item_name)).setText(integral.getCreatetimeStr());
		((TextView) convertView.findViewById(R.id.integral_item_value)).setText((mark > 0 ? "+" : "") + mark);
		return convertView;
	}
}
