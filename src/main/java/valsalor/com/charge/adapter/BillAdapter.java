/*
 * Renders bill entries from a list that starts empty and is filled through setData. Types 0 to 2
 * index the labels, and the amount gets "+" for type 0 and "-" otherwise, formatted by
 * BillDetailFragment.formatMoney. Only type 2 rows show a processing state.
 */
package valsalor.com.charge.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import valsalor.com.bean.BillBean;
import valsalor.com.charge.BillDetailFragment;
import valsalor.com.charge.R;

/**
 * 账单列表：收支类型、金额、时间，提现另显示处理情况
 */
public class BillAdapter extends BeanAdapter<BillBean> {
	/**
	 * Indexed by bill type; a type outside 0 to 2 shows an empty label.
	 */
	private static final String[] TYPE_NAMES = { "充值", "消费", "提现" };

	public BillAdapter(Context context) {
		super(context, null);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = row(convertView, parent, R.layout.bill_item);
		BillBean bill = items.get(position);
		int type = bill.getType();
		((TextView) convertView.findViewById(R.id.bill_item_type))
				.setText(type >= 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : "");
		((TextView) convertView.findViewById(R.id.bill_item_money))
				.setText((type == 0 ? "+" : "-") + BillDetailFragment.formatMoney(bill.getMoney()));
		((TextView) convertView.findViewById(R.id.bill_item_date)).setText(bill.getDate());
		((TextView) convertView.findViewById(R.id.bill_item_state))
				.setText(type != 2 ? "" : bill.getState() == 0 ? "等待客服处理" : "处理完成");
		return convertView;
	}
}
