package valsalor.com.charge.adapter;

import android.content.Context;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

/**
 * A terminal's bookings (the "bookList" of terminalInfo): start and end time of each.
 */
public class BookListAdapter extends RowAdapter<Object> {

	public BookListAdapter(Context context) {
		super(context);
	}

	@Override
	protected void bind(int position, TextView title, TextView detail, TextView extra) {
		JSONObject book = (JSONObject) items.get(position);
		title.setText(book.getString("startTime") + " 至 " + book.getString("endTime"));
	}
}
