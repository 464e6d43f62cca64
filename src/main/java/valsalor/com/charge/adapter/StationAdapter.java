package valsalor.com.charge.adapter;

import android.content.Context;
import android.widget.TextView;

import valsalor.com.bean.StationBean;

/**
 * Station rows: name, address, price, DC/AC pile counts and distance from the current location.
 */
public class StationAdapter extends RowAdapter<StationBean> {

	public StationAdapter(Context context) {
		super(context);
	}

	@Override
	protected void bind(int position, TextView title, TextView detail, TextView extra) {
		StationBean station = items.get(position);
		title.setText(station.getStName());
		detail.setText(station.getStAddress());
		extra.setText("￥" + station.getStPrice() + "/KWh  直流:" + station.getZlNum() + " 交流:" + station.getJlNum()
				+ "  " + station.getStRange() + "km");
	}
}
