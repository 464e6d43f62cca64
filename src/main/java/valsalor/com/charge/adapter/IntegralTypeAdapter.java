/*
 * Lists the ways to earn points. Each integral_item row shows the type's name, its point value
 * with a "+" in front, and its remark.
 */
package valsalor.com.charge.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import valsalor.com.bean.IntegralTypeBean;
import valsalor.com.charge.R;

import java.util.List;

/**
 * 积分类型列表：名称、分值、说明
 */
public class IntegralTypeAdapter extends BeanAdapter<IntegralTypeBean> {

	public interface OnIntegralTypeActionListener {
		void onDataChanged();
	}

	// the listener is for actions on a type; the list has none yet
	public IntegralTypeAdapter(Context context, List<IntegralTypeBean> types, OnIntegralTypeActionListener listener) {
		super(context, types);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The same integral_item layout serves the points history list, which fills only the name
		// and value texts.
		convertView = row(convertView, parent, R.layout.integral_item);
		IntegralTypeBean type = items.get(position);
		((TextView) convertView.findViewById(R.id.integral_item_name)).setText(type.getName());
		((TextView) convertView.findViewById(R.id.integral_item_value)).setText("+" + type.getIntegral());
		((TextView) convertView.findViewById(R.id.integral_item_remark)).setText(type.getRemark());
		return convertView;
	}
}
