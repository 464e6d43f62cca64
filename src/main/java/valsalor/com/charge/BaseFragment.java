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
		case "订 单 编 辑": return new ChargingStateFragment();
		case "充 电 详 情": return new ChargingProcessFragment();
		case "订单支付": return new OrderPayFragment();
		case "扫 码 充 电": return new ScanChargeFragment();
		case "订 单 管 理": return new OrderFragment();
		case "定 时 充 电": return new TimingChargingFragment();
		case "定 时 任 务": return new TimingChargeTaskFragment();
		default:
			return null;
		}
	}

	@Override
	public void onClick(View v) {
	}
}
