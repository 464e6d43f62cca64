/*
 * Shows the user's bookings, one bespeak_list_item row per BespeakBean. Each row holds the station
 * name, the system and terminal names joined by a space, and the start and end times joined by
 * "至".
 */
package valsalor.com.charge.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import valsalor.com.bean.BespeakBean;
import valsalor.com.charge.R;

/**
 * 我的预约列表：电站、终端及预约起止时间
 */
public class BespeakAdapter extends BeanAdapter<BespeakBean> {

	public BespeakAdapter(Context context, List<BespeakBean> list) {
		super(context, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Every field is set again on each bind, so a recycled row keeps no text from an earlier
		// booking.
		convertView = row(convertView, parent, R.layout.bespeak_list_item);
		BespeakBean item = items.get(position);
		((TextView) convertView.findViewById(R.id.station_name)).setText(item.getStationName());
		((TextView) convertView.findViewById(R.id.terminal_name)).setText(item.getSystemName() + " " + item.getTerminalName());
		((TextView) convertView.findViewById(R.id.bespeak_time)).setText(item.getStartTime() + " 至 " + item.getEndTime());
		return convertView;
	}
}
