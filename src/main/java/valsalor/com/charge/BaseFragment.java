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
		case "新 出 行": return new ChargingFragment();
		case "详 细 页 面": return new BaseWebFragment();
		case "消 息 中 心": return new MessageFragment();
		case "消 息 详 情": return new MessageDetailFragment();
		default:
			return null;
		}
	}

	@Override
	public void onClick(View v) {
	}
}
