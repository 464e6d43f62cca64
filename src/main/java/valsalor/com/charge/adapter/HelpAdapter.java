package valsalor.com.charge.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import valsalor.com.bean.HelpBean;
import valsalor.com.charge.R;

/**
 * 反馈列表适配器：每行显示问题和提交时间
 */
public class HelpAdapter extends BaseAdapter {
	private Context context;
	private List<HelpBean> data;

	public HelpAdapter(Context context) {
		this.context = context;
	}

	public HelpAdapter(List<HelpBean> data, Context context) {
		this.data = data;
		this.context = context;
	}

	public void setData(List<HelpBean> data) {
		this.data = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_help, parent, false);
		}
		HelpBean help = data.get(position);
		((TextView) convertView.findViewById(R.id.help_item_request)).setText(help.getRequest());
		((TextView) convertView.findViewById(R.id.help_item_date)).setText(help.getDate());
		return convertView;
	}
}
