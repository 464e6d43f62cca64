/*
 * Shows one drop-down filter's choices in the shared three-text row, using only the title. The
 * title is coloured head_default for the selected position and darkgray for the rest, and the
 * first choice starts selected.
 */
package valsalor.com.charge.adapter;

import android.content.Context;
import android.widget.TextView;

import valsalor.com.bean.SelectBean;
import valsalor.com.charge.R;

import java.util.List;

/**
 * The choices of one drop-down filter; the selected one is highlighted.
 */
public class GirdDropDownAdapter extends RowAdapter<SelectBean> {

	private int selectedPosition = 0;

	public GirdDropDownAdapter(Context context, List<SelectBean> items) {
		super(context);
		// Replaces the base list directly; a null list here makes getCount return 0.
		this.items = items;
	}

	public void setSelectedPosition(int position) {
		// The refresh recolours every visible row, so the old highlight is cleared.
		selectedPosition = position;
		notifyDataSetChanged();
	}

	@Override
	protected void bind(int position, TextView title, TextView detail, TextView extra) {
		title.setText(items.get(position).getText());
		title.setTextColor(context.getResources().getColor(position == selectedPosition ? R.color.head_default : R.color.darkgray));
	}
}
