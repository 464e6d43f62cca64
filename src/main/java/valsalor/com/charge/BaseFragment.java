/*
 * Base class for every page: a static factory maps an exact title to a fresh page, and an empty
 * click handler lets subclasses register as listener and override only what they need.
 */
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

	/**
	 * Titles must match exactly, spaces included: "个人中心" without spaces returns null, and
	 * MainActivity.showFragment then adds no page. context is not used. A null title throws
	 * NullPointerException, as switch on a String does; MainActivity passes "" instead.
	 */
	public static BaseFragment newInstance(Context context, String title) {
		switch (title) {
		case "个 人 中 心": return new MineFragment();
		// The spaces in this title are full-width, while most others use ASCII spaces; the caller
		// has to send the same characters.
		case "登　　录": return new LoginFragment();
		case "账 号 注 册": return new RegisterFragment();
		case "忘 记 密 码": return new MySettingFragment();
		case "个 人 信 息": return new UserInfoFragment();
		case "预 约 申 请": return new BespeakApplyFragment();
		case "我 的 预 约": return new BespeakFragment();
		case "预 约 详 情": return new BespeakDetailFragment();
		case "我 的 钱 包": return new WalletFragment();
		case "充值": return new WalletRechargeFragment();
		case "提现": return new WithdrawFragment();
		case "账单": return new BillFragment();
		case "收 支 详 情": return new BillDetailFragment();
		case "我 的 押 金": return new DepositFragment();
		case "我 的 积 分": return new IntegralFragment();
		case "我的优惠券": return new DiscountFragment();
		case "客 服 反 馈": return new ServiceFeedbackFrg();
		case "帮助反馈": return new HelpFragment();
		case "帮助明细": return new HelpDetailFragment();
		case "反馈提交": return new HelpAddFragment();
		case "联 系 客 服": return new ContactFragment();
		case "用户服务协议": return new ServiceFragment();
		case "订 单 编 辑": return new ChargingStateFragment();
		case "充 电 详 情": return new ChargingProcessFragment();
		case "订单支付": return new OrderPayFragment();
		case "扫 码 充 电": return new ScanChargeFragment();
		case "订 单 管 理": return new OrderFragment();
		case "定 时 充 电": return new TimingChargingFragment();
		case "定 时 任 务": return new TimingChargeTaskFragment();
		case "新 出 行": return new ChargingFragment();
		case "详 细 页 面": return new BaseWebFragment();
		case "消 息 中 心": return new MessageFragment();
		case "消 息 详 情": return new MessageDetailFragment();
		case "地 图 寻 桩": return new SearchpileFragment();
		case "充电桩列表": return new SearchingFragment();
		case "充 电 站": return new StationInfoFragment();
		case "充 电 终 端": return new TerminalInfoFragment();
		case "我 的 收 藏": return new CollectFragment();
		default:
			return null;
		}
	}

	/**
	 * Empty by default so pages with no clickable views need no override.
	 */
	@Override
	public void onClick(View v) {
	}
}
