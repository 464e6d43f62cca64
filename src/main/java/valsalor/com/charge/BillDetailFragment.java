/*
 * Shows the details of one account record that must already be stored in AppConfig.currentBill
 * when this fragment opens. onCreateView finds the views and calls bindBill, which fills the
 * common fields and then shows only the section that matches the record's type. Amounts go through
 * formatMoney and the channel code through getChannelName.
 */
package valsalor.com.charge;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import valsalor.com.util.AppConfig;
import valsalor.com.activity.MainActivity;
import valsalor.com.bean.BillBean;

import java.text.DecimalFormat;

public class BillDetailFragment extends BaseFragment {
	private static final String TAG = BillFragment.class.getSimpleName();
	private MainActivity activity;

	private LinearLayout payDiv;
	private LinearLayout rechargeDiv;
	private LinearLayout reflectDiv;
	private LinearLayout dealTimeDiv;

	private TextView billNo;// 流水号
	private TextView orderNo;// 订单号
	private TextView typeText;// 收支类型
	private TextView moneyText;// 交易金额
	private TextView accountTypeText;// 支付渠道，充值方式
	private TextView timeText;// 交易时间
	private TextView dealTimeText;// 处理时间
	private TextView dealStateText;// 处理情况
	private TextView accountText;// 余额

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.bill_detail_layout, container, false);
		activity = (MainActivity) getActivity();

		payDiv = (LinearLayout)view.findViewById(R.id.bill_type_pay_div);
		rechargeDiv = (LinearLayout)view.findViewById(R.id.bill_type_recharge_div);
		reflectDiv = (LinearLayout)view.findViewById(R.id.bill_type_reflect_div);
		dealTimeDiv = (LinearLayout)view.findViewById(R.id.bill_deal_time_div);

		billNo = (TextView) view.findViewById(R.id.bill_no);
		orderNo = (TextView) view.findViewById(R.id.bill_order_no);
		typeText = (TextView) view.findViewById(R.id.bill_type);
		moneyText = (TextView)view.findViewById(R.id.bill_money);
		accountTypeText = (TextView) view.findViewById(R.id.bill_account_type);
		timeText = (TextView) view.findViewById(R.id.bill_time);
		dealTimeText = (TextView) view.findViewById(R.id.bill_deal_time);
		dealStateText = (TextView) view.findViewById(R.id.bill_deal_state);
		accountText = (TextView) view.findViewById(R.id.bill_account);

		bindBill();

		return view;
	}

	/**
	 * Reads AppConfig.currentBill without a check, so a record must be stored there first;
	 * BillFragment stores it before it asks MainActivity for this screen.
	 */
	private void bindBill() {
		BillBean billBean = AppConfig.currentBill;
		// All three type sections start hidden so that at most one is visible after the switch; a
		// type other than 0, 1 or 2 leaves them all hidden and typeText as the layout set it.
		payDiv.setVisibility(View.GONE);
		rechargeDiv.setVisibility(View.GONE);
		reflectDiv.setVisibility(View.GONE);

		billNo.setText(billBean.getId() + "");
		// Both amounts get two decimals and the currency suffix, so 12.5 shows as 12.50 followed
		// by the suffix.
		moneyText.setText(formatMoney(billBean.getMoney()) + "元");
		timeText.setText(billBean.getDate());
		accountText.setText(formatMoney(billBean.getAccount()) + "元");

		// Type 0 shows the channel, type 1 the order number, and type 2 the processing state and,
		// once processed, its time.
		switch (billBean.getType()) {
		case 0:
			rechargeDiv.setVisibility(View.VISIBLE);
			accountTypeText.setText(getChannelName(billBean.getAccounttype()));
			typeText.setText("充值");
			break;
		case 1:
			payDiv.setVisibility(View.VISIBLE);
			typeText.setText("消费");
			orderNo.setText(billBean.getTransactionid());
			break;
		case 2:
			reflectDiv.setVisibility(View.VISIBLE);
			dealStateText.setText(billBean.getState() == 0 ? "等待客服处理" : "处理完成");
			// State 0 means still waiting, so the processing time row is hidden; any other state
			// shows it with the deal date.
			if (billBean.getState() == 0) {
				dealTimeDiv.setVisibility(View.GONE);
			} else {
				dealTimeDiv.setVisibility(View.VISIBLE);
				dealTimeText.setText(billBean.getDealdate());
			}
			typeText.setText("提现");
			break;
		}
	}
	/**
	 * The #0.00 pattern gives two decimals, at least one integer digit and no grouping, so 0.5
	 * gives 0.50 and 1234.567 gives 1234.57.
	 */
	public static String formatMoney(double money) {
		DecimalFormat fnum = new DecimalFormat("#0.00");
		return fnum.format(money);
	}

	/**
	 * Codes 3, 4, 6, 7, 9 and 10 have their own labels; any other code, such as 5, keeps the
	 * default unknown label.
	 */
	private String getChannelName(int type) {
		String typeName = "未知";
		switch (type) {
		case 3:
			typeName = "支付宝";
			break;
		case 4:
			typeName = "微信";
			break;
		case 6:
			typeName = "钱包";
			break;
		case 7:
			typeName = "通联";
			break;
		case 9:
			typeName = "人工";
			break;
		case 10:
			typeName = "停车平台";
			break;
		}
		return typeName;
	}

	@Override
	public void onResume() {
		super.onResume();
		MainActivity.currFragTag = "收 支 详 情";
	}
}
