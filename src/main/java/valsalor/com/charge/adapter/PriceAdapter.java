/*
 * Fills the shared three-text row for each of a terminal's price periods. The title is the period
 * name, the detail joins start and end times with "-", and the extra line shows the energy price
 * and service charge per KWh. The list starts empty and is filled through setData.
 */
package valsalor.com.charge.adapter;

import android.content.Context;
import android.widget.TextView;

import valsalor.com.bean.ChargingModelBean;

/**
 * A terminal's price periods: name, time span, energy price and service charge.
 */
public class PriceAdapter extends RowAdapter<ChargingModelBean> {

	public PriceAdapter(Context context) {
		super(context);
	}

	@Override
	protected void bind(int position, TextView title, TextView detail, TextView extra) {
		ChargingModelBean model = items.get(position);
		title.setText(model.getModelName());
		detail.setText(model.getStartTime() + "-" + model.getEndTime());
		extra.setText("电费:" + model.getSectPrice() + "元/KWh  服务费:" + model.getServiceCharge() + "元/KWh");
	}
}
