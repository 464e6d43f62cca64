/*
 * Binds feedback entries to item_help rows showing the question text and its date. One constructor
 * starts empty for a later setData; the other takes an initial list, and null there also leaves it
 * empty.
 */
package valsalor.com.charge.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import valsalor.com.bean.HelpBean;
import valsalor.com.charge.R;

/**
 * 反馈列表适配器：每行显示问题和提交时间
 */
public class HelpAdapter extends BeanAdapter<HelpBean> {

	public HelpAdapter(Context context) {
		super(context, null);
	}

	/**
	 * The list comes before the context here, the reverse of the other adapters' constructors.
	 */
	public HelpAdapter(List<HelpBean> data, Context context) {
		super(context, data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = row(convertView, parent, R.layout.item_help);
		HelpBean help = items.get(position);
		((TextView) convertView.findViewById(R.id.help_item_request)).setText(help.getRequest());
		((TextView) convertView.findViewById(R.id.help_item_date)).setText(help.getDate());
		return convertView;
	}
}
