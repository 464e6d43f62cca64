package valsalor.com.charge.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import valsalor.com.bean.MessageBean;
import valsalor.com.charge.R;

import java.util.List;

/**
 * 消息中心的列表：每行消息标题和时间
 */
public class MessageAdapter extends BaseAdapter {

	private Context context;
	private List<MessageBean> messages;

	public MessageAdapter(Context context, List<MessageBean> messages) {
		this.context = context;
		this.messages = messages;
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.message_item, parent, false);
		MessageBean message = messages.get(position);
		((TextView) view.findViewById(R.id.tv_message_name)).setText(message.getMessageName());
		((TextView) view.findViewById(R.id.tv_message_time)).setText(message.getMessageTime());
		return view;
	}
}
