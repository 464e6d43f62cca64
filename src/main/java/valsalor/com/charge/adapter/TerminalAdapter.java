/*
 * Shows a station's terminals in the shared row: the name, "直流" for type 1 and "交流" otherwise, and
 * a state label. An offline flag (txState 1) overrides the state; otherwise states 0 to 4 index
 * STATES and any other value shows "未知".
 */
package valsalor.com.charge.adapter;

import android.content.Context;
import android.widget.TextView;

import valsalor.com.bean.TerminalBean;

/**
 * A station's terminal rows: name, DC/AC and state.
 */
public class TerminalAdapter extends RowAdapter<TerminalBean> {

	private static final String[] STATES = { "空闲", "已连接", "充电中", "故障", "预约中" };

	public TerminalAdapter(Context context) {
		super(context);
	}

	@Override
	protected void bind(int position, TextView title, TextView detail, TextView extra) {
		TerminalBean terminal = items.get(position);
		title.setText(terminal.getName());
		detail.setText(terminal.getType() == 1 ? "直流" : "交流");
		int state = terminal.getState();
		// Example: txState 0 with state 2 shows STATES[2]; state 7 falls outside the array and
		// shows the unknown label.
		extra.setText(terminal.getTxState() == 1 ? "离线" : state >= 0 && state < STATES.length ? STATES[state] : "未知");
	}
}
