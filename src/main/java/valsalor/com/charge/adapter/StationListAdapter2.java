/*
 * Reuses StationAdapter's rows for the station list page and makes each row open its station. A
 * tap stores the station id in AppConfig.selectedStationId and shows the station fragment through
 * the MainActivity passed in as the context.
 */
package valsalor.com.charge.adapter;

import android.view.View;
import android.view.ViewGroup;

import valsalor.com.activity.MainActivity;
import valsalor.com.bean.StationBean;
import valsalor.com.util.AppConfig;

import java.util.List;

/**
 * The station list's rows over the list the page fills; a row opens its station's page.
 */
public class StationListAdapter2 extends StationAdapter {

	public StationListAdapter2(List<StationBean> stations, final MainActivity activity) {
		super(activity);
		// Holds the caller's own list, so the page's later changes to it show after a
		// notifyDataSetChanged.
		this.items = stations;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		// The listener is set again on each call, so a recycled row opens the station at its
		// current position.
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppConfig.selectedStationId = items.get(position).getStId();
				((MainActivity) context).showFragment("充 电 站");
			}
		});
		return row;
	}
}
