package valsalor.com.charge.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import valsalor.com.bean.UserIntegralBean;
import valsalor.com.charge.R;

import java.util.List;

/**
 * 积分历史：时间及积分增减
 */
public class UserIntegralAdapter extends BaseAdapter {
	private Context context;
	private List<UserIntegralBean> integrals;

	public UserIntegralAdapter(Context context, List<UserIntegralBean> integrals) {
		this.context = context;
		this.integrals = integrals;
	}

	@Override
	public int getCount() {
		return integrals.size();
	}

	@Override
	public Object getItem(int position) {
		return integrals.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.integral_item, parent, false);
		}
		UserIntegralBean integral = integrals.get(position);
		int mark = integral.getIntegralmark();
		((TextView) convertView.findViewById(R.id.integral_item_name)).setText(integral.getCreatetimeStr());
		((TextView) convertView.findViewById(R.id.integral_item_value)).setText((mark > 0 ? "+" : "") + mark);
		return convertView;
	}
}
