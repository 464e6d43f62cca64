/*
 * Serves the station search screen with two looks over one row layout. Type 2 shows each station's
 * name and address; any other type hides the address, as search history rows do. setData with a
 * type switches the look and the data in one refresh.
 */
package valsalor.com.charge.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import valsalor.com.bean.KeyStaBean;
import valsalor.com.charge.R;

import java.util.List;

/**
 * 电站搜索的列表：type 1 为搜索历史（只有名称），type 2 为搜索结果（名称和地址）
 */
public class StationListAdapter extends BeanAdapter<KeyStaBean> {

	private int type;

	public StationListAdapter(Context context, int type) {
		super(context, null);
		this.type = type;
	}

	public void setData(List<KeyStaBean> stations, int type) {
		this.type = type;
		// The type is set first so that the refresh triggered by setData draws the rows in the new
		// look.
		setData(stations);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = row(convertView, parent, R.layout.station_list_item);
		KeyStaBean station = items.get(position);
		((TextView) view.findViewById(R.id.tv_sta_name)).setText(station.getStationName());
		TextView address = (TextView) view.findViewById(R.id.tv_sta_address);
		address.setText(station.getAddress());
		address.setVisibility(type == 2 ? View.VISIBLE : View.GONE);
		return view;
	}
}
