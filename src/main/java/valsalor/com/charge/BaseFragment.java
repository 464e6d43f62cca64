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
		case "地 图 寻 桩": return new SearchpileFragment();
		case "充电桩列表": return new SearchingFragment();
		case "充 电 站": return new StationInfoFragment();
		case "充 电 终 端": return new TerminalInfoFragment();
		case "我 的 收 藏": return new CollectFragment();
		default:
			return null;
		}
	}

	@Override
	public void onClick(View v) {
	}
}
