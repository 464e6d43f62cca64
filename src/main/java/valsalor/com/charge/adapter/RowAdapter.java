package valsalor.com.charge.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import valsalor.com.charge.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The list adapters' common part: rows of R.layout.list_row (title, detail, extra) bound from a list.
 */
public abstract class RowAdapter<T> extends BaseAdapter {

	protected final Context context;
	protected List<T> items = new ArrayList<T>();

	public RowAdapter(Context context) {
		this.context = context;
	}

	public void setData(List<T> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.list_row, parent, false);
		bind(position, (TextView) row.findViewById(R.id.row_title), (TextView) row.findViewById(R.id.row_detail),
				(TextView) row.findViewById(R.id.row_extra));
		return row;
	}

	/** Fills the row's three texts for the item at position. */
	protected abstract void bind(int position, TextView title, TextView detail, TextView extra);
}
