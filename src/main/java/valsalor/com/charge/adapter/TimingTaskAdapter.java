/*
 * Lists timed charging tasks with the station and terminal names and the start time. Tasks in
 * state 0 show a cancel button that passes the task id to the owning TimingChargeTaskFragment's
 * cancelTimingTask. The adapter never changes its own list, so any refresh after a cancel is left
 * to the fragment.
 */
package valsalor.com.charge.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import valsalor.com.bean.TimerCharge;
import valsalor.com.charge.R;
import valsalor.com.charge.TimingChargeTaskFragment;

/**
 * 定时任务列表；未开始的任务可取消
 */
public class TimingTaskAdapter extends BeanAdapter<TimerCharge> {
	private TimingChargeTaskFragment fragment;

	public TimingTaskAdapter(Context context, TimingChargeTaskFragment fragment) {
		super(context, null);
		this.fragment = fragment;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = row(convertView, parent, R.layout.item_timing_task);
		final TimerCharge item = items.get(position);
		((TextView) convertView.findViewById(R.id.timing_item_station)).setText(item.getStationName() + " " + item.getTerminalName());
		((TextView) convertView.findViewById(R.id.timing_item_time)).setText(item.getStartTime());
		View cancel = convertView.findViewById(R.id.timing_item_cancel);
		// Set on every bind, because a recycled row may come from a task in another state.
		cancel.setVisibility(item.getState() == 0 ? View.VISIBLE : View.GONE);
		// Replaced on each bind, so a button always cancels the task its row shows now; hidden
		// buttons get a listener too.
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fragment.cancelTimingTask(item.getId());
			}
		});
		return convertView;
	}
}
