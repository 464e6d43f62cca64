package valsalor.com.charge;

import android.app.FragmentManager;
import android.content.Context;
import android.view.View;

import valsalor.com.activity.BackHandledFragment;

/**
 * 所有页面的基类；newInstance 按页面标题创建页面
 */
public class BaseFragment extends BackHandledFragment implements View.OnClickListener {

	protected FragmentManager fragmentManager;

	public static BaseFragment newInstance(Context context, String title) {
		switch (title) {
		case "我 的 钱 包": return new WalletFragment();
		case "充值": return new WalletRechargeFragment();
		case "提现": return new WalletDashFragment();
		case "账单": return new BillFragment();
		case "收 支 详 情": return new BillDetailFragment();
		case "我 的 押 金": return new DepositFragment();
		case "我 的 积 分": return new IntegralFragment();
		case "我的优惠券": return new DiscountFragment();
		default:
			return null;
		}
	}

	@Override
	public void onClick(View v) {
	}
}
