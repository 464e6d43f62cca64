package valsalor.com.charge.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import valsalor.com.bean.BespeakBean;
import valsalor.com.charge.R;

/**
 * 我的预约列表：电站、终端及预约起止时间
 */
public class BespeakAdapter extends BaseAdapter {

	private Context context;
	private List<BespeakBean> list;

	public BespeakAdapter(Context context, List<BespeakBean> list) {
		this.context = context;
		this.list = list;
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
			convertView = LayoutInflater.from(context).inflate(R.layout.bespeak_list_item, parent, false);
		}
		BespeakBean item = list.get(position);
		((TextView) convertView.findViewById(R.id.station_name)).setText(item.getStationName());
		((TextView) convertView.findViewById(R.id.terminal_name)).setText(item.getSystemName() + " " + item.getTerminalName());
		((TextView) convertView.findViewById(R.id.bespeak_time)).setText(item.getStartTime() + " 至 " + item.getEndTime());
		return convertView;
	}
}
