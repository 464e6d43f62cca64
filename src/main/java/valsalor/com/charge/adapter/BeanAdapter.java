/*
 * Base for list adapters that hold a typed item list, report its size and reuse or inflate row
 * views; subclasses write getView. A null list at construction keeps the empty default, while
 * setData swaps the list and refreshes the view.
 */
package valsalor.com.charge.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表适配器的共用部分：一组 bean，每行一个布局
 */
public abstract class BeanAdapter<T> extends BaseAdapter {
	protected Context context;
	/**
	 * Starts empty so that a null constructor argument still gives a count of 0.
	 */
	protected List<T> items = new ArrayList<T>();

	protected BeanAdapter(Context context, List<T> items) {
		this.context = context;
		if (items != null) {
			this.items = items;
		}
	}

	public void setData(List<T> items) {
		// Unlike the constructor, this stores null as given; getCount then returns 0 through its
		// null check.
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

	protected View row(View convertView, ViewGroup parent, int layout) {
		// Any given convertView is reused as it is, so every row of one adapter must use the same
		// layout.
		return convertView != null ? convertView : LayoutInflater.from(context).inflate(layout, parent, false);
	}
}
