package valsalor.com.charge.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import valsalor.com.bean.TimerCharge;
import valsalor.com.charge.R;
import valsalor.com.charge.TimingChargeTaskFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 定时任务列表；未开始的任务可取消
 */
public class TimingTaskAdapter extends BaseAdapter {
	private Context context;
	private TimingChargeTaskFragment fragment;
	private List<TimerCharge> data = new ArrayList<TimerCharge>();

	public TimingTaskAdapter(Context context, TimingChargeTaskFragment fragment) {
		this.context = context;
		this.fragment = fragment;
	}

	public void setData(List<TimerCharge> data) {
		this.data = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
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
			convertView = LayoutInflater.from(context).inflate(R.layout.item_timing_task, parent, false);
		}
		final TimerCharge item = data.get(position);
		((TextView) convertView.findViewById(R.id.timing_item_station)).setText(item.getStationName() + " " + item.getTerminalName());
		((TextView) convertView.findViewById(R.id.timing_item_time)).setText(item.getStartTime());
		View cancel = convertView.findViewById(R.id.timing_item_cancel);
		cancel.setVisibility(item.getState() == 0 ? View.VISIBLE : View.GONE);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fragment.cancelTimingTask(item.getId());
			}
		});
		return convertView;
	}
}
