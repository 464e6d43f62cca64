package valsalor.com.charge.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import valsalor.com.bean.BillBean;
import valsalor.com.charge.BillDetailFragment;
import valsalor.com.charge.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 账单列表：收支类型、金额、时间，提现另显示处理情况
 */
public class BillAdapter extends BaseAdapter {
	private static final String[] TYPE_NAMES = { "充值", "消费", "提现" };
	private Context context;
	private List<BillBean> bills = new ArrayList<BillBean>();

	public BillAdapter(Context context) {
		this.context = context;
	}

	public void setData(List<BillBean> bills) {
		this.bills = bills;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return bills.size();
	}

	@Override
	public Object getItem(int position) {
		return bills.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.bill_item, parent, false);
		}
		BillBean bill = bills.get(position);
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
