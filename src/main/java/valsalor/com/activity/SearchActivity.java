/*
 * Builds the fragment named in the Intent extra by reflection and lets it send the chosen result
 * back to MainActivity as a page title.
 */
package valsalor.com.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import valsalor.com.charge.R;

/**
 * 承载搜索页面（如 SearchStationFrg）的 Activity，选中结果后在 MainActivity 打开对应页面
 */
public class SearchActivity extends BaseActivity {

	private static final String EXTRA_FRAGMENT = "fragment";

	/**
	 * The class is passed by name; Fragment.instantiate needs it to have a public no-argument
	 * constructor.
	 */
	public static void launch(Activity activity, Class<? extends Fragment> fragmentClass) {
		Intent intent = new Intent(activity, SearchActivity.class);
		intent.putExtra(EXTRA_FRAGMENT, fragmentClass.getName());
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		// Only on first creation: after recreation the FragmentManager restores the fragment
		// itself, and adding it again would stack a duplicate.
		if (savedInstanceState == null) {
			Fragment fragment = Fragment.instantiate(this, getIntent().getStringExtra(EXTRA_FRAGMENT));
			getFragmentManager().beginTransaction().add(R.id.search_content, fragment).commit();
		}
	}

	// 在 MainActivity 打开标题为 title 的页面
	public void openMain(String title) {
		// Each call starts a MainActivity that reads this extra in onCreate.
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("chargingFunDetail", title);
		startActivity(intent);
	}
}
