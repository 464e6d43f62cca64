package valsalor.com.charge.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import valsalor.com.bean.KeyStaBean;
import valsalor.com.charge.R;

import java.util.List;

/**
 * 电站搜索的列表：type 1 为搜索历史（只有名称），type 2 为搜索结果（名称和地址）
 */
public class StationListAdapter extends BaseAdapter {

	private Context context;
	private List<KeyStaBean> stations;
	private int type;

	public StationListAdapter(Context context, int type) {
		this.context = context;
		this.type = type;
	}

	public void setData(List<KeyStaBean> stations, int type) {
		this.stations = stations;
		this.type = type;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return stations == null ? 0 : stations.size();
	}

	@Override
	public Object getItem(int position) {
		return stations.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.station_list_item, parent, false);
		KeyStaBean station = stations.get(position);
		((TextView) view.findViewById(R.id.tv_sta_name)).setText(station.getStationName());
		TextView address = (TextView) view.findViewById(R.id.tv_sta_address);
		address.setText(station.getAddress());
		address.setVisibility(type == 2 ? View.VISIBLE : View.GONE);
		return view;
	}
}
