/*
 * Shows message-centre entries as message_item rows with each message's name and time. The list
 * may come with the constructor; null leaves it empty until setData.
 */
package valsalor.com.charge.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import valsalor.com.bean.MessageBean;
import valsalor.com.charge.R;

import java.util.List;

/**
 * 消息中心的列表：每行消息标题和时间
 */
public class MessageAdapter extends BeanAdapter<MessageBean> {

	public MessageAdapter(Context context, List<MessageBean> messages) {
		super(context, messages);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so both texts are written again on every bind.
		View view = row(convertView, parent, R.layout.message_item);
		MessageBean message = items.get(position);
		((TextView) view.findViewById(R.id.tv_message_name)).setText(message.getMessageName());
		((TextView) view.findViewById(R.id.tv_message_time)).setText(message.getMessageTime());
		return view;
	}
}
