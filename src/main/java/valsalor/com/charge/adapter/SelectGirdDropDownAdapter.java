package valsalor.com.charge.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import valsalor.com.bean.SelectBean;
import valsalor.com.charge.R;

/**
 * 下拉选择适配器：显示各项名称，选中项高亮
 */
public class SelectGirdDropDownAdapter extends BaseAdapter {
	private Context context;
	private List<SelectBean> list;
	private int selectedPosition = -1;

	public SelectGirdDropDownAdapter(Context context, List<SelectBean> list) {
		this.context = context;
		this.list = list;
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_select, parent, false);
		}
		TextView text = (TextView) convertView.findViewById(R.id.select_text);
		text.setText(list.get(position).getText());
		text.setTextColor(context.getResources().getColor(
				position == selectedPosition ? R.color.head_default : R.color.darkgray));
		return convertView;
	}
}
