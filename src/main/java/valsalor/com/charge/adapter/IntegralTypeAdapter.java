package valsalor.com.charge.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import valsalor.com.bean.IntegralTypeBean;
import valsalor.com.charge.R;

import java.util.List;

/**
 * 积分类型列表：名称、分值、说明
 */
public class IntegralTypeAdapter extends BaseAdapter {

	public interface OnIntegralTypeActionListener {
		void onDataChanged();
	}

	private Context context;
	private List<IntegralTypeBean> types;

	// the listener is for actions on a type; the list has none yet
	public IntegralTypeAdapter(Context context, List<IntegralTypeBean> types, OnIntegralTypeActionListener listener) {
		this.context = context;
		this.types = types;
	}

	@Override
	public int getCount() {
		return types.size();
	}

	@Override
	public Object getItem(int position) {
		return types.get(position);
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
		IntegralTypeBean type = types.get(position);
		((TextView) convertView.findViewById(R.id.integral_item_name)).setText(type.getName());
		((TextView) convertView.findViewById(R.id.integral_item_value)).setText("+" + type.getIntegral());
		((TextView) convertView.findViewById(R.id.integral_item_remark)).setText(type.getRemark());
		return convertView;
	}
}
