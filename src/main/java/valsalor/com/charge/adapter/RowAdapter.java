package valsalor.com.charge.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import valsalor.com.charge.R;

/**
 * The list adapters' common part: rows of R.layout.list_row (title, detail, extra) bound from a list.
 */
public abstract class RowAdapter<T> extends BeanAdapter<T> {

	public RowAdapter(Context context) {
		super(context, null);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = row(convertView, parent, R.layout.list_row);
		bind(position, (TextView) row.findViewById(R.id.row_title), (TextView) row.findViewById(R.id.row_detail),
				(TextView) row.findViewById(R.id.row_extra));
		return row;
	}

	/** Fills the row's three texts for the item at position. */
	protected abstract void bind(int position, TextView title, TextView detail, TextView extra);
}
