/*
 * Shows choices in item_select rows, colouring the selected position head_default and the rest
 * darkgray. Unlike GirdDropDownAdapter, it starts with no choice selected.
 */
package valsalor.com.charge.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import valsalor.com.bean.SelectBean;
import valsalor.com.charge.R;

/**
 * 下拉选择适配器：显示各项名称，选中项高亮
 */
public class SelectGirdDropDownAdapter extends BeanAdapter<SelectBean> {
	/**
	 * -1 matches no row, so nothing is highlighted until setSelectedPosition is called.
	 */
	private int selectedPosition = -1;

	public SelectGirdDropDownAdapter(Context context, List<SelectBean> list) {
		super(context, list);
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = row(convertView, parent, R.layout.item_select);
		TextView text = (TextView) convertView.findViewById(R.id.select_text);
		text.setText(items.get(position).getText());
		// The colour is set in both cases so that a recycled row loses an old highlight.
		text.setTextColor(context.getResources().getColor(
				position == selectedPosition ? R.color.head_default : R.color.darkgray));
		return convertView;
	}
}
