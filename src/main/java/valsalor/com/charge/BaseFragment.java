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
		case "客 服 反 馈": return new ServiceFeedbackFrg();
		case "帮助反馈": return new HelpFragment();
		case "帮助明细": return new HelpDetailFragment();
		case "反馈提交": return new HelpAddFragment();
		case "联 系 客 服": return new ContactFragment();
		case "用户服务协议": return new ServiceFragment();
		default:
			return null;
		}
	}

	@Override
	public void onClick(View v) {
	}
}
