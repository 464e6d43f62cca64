/*
 * Launches an external barcode scanner through the ZXing SCAN intent action as soon as the view is
 * created, and shows a placeholder text meanwhile. A returned scan is stored in AppConfig as both
 * the scan code and the terminal id, and then the terminal page is shown. Any other result goes
 * back instead.
 */
package valsalor.com.charge;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import valsalor.com.activity.MainActivity;
import valsalor.com.util.AppConfig;
import valsalor.com.util.ToastUtil;

/**
 * 扫码充电：交给扫码应用扫描终端二维码，扫到的文字即终端号，再打开该终端页面
 */
public class ScanChargeFragment extends BaseFragment {
	/**
	 * Request code under which the scan activity is started.
	 */
	private static final int SCAN_REQUEST = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView view = new TextView(getActivity());
		view.setText("请扫描充电终端上的二维码");
		try {
			// The scan starts from onCreateView, so each time this fragment's view is created the
			// scanner opens again.
			startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), SCAN_REQUEST);
		} catch (ActivityNotFoundException e) {
			// When no app handles the action, only a toast appears and the placeholder text stays
			// on screen.
			ToastUtil.getInstance().show("未找到扫码应用");
		}
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		MainActivity activity = (MainActivity) getActivity();
		// Only RESULT_OK with data counts as a scan, and the text comes from the "SCAN_RESULT"
		// extra; a back press in the scanner takes the else branch.
		if (resultCode == Activity.RESULT_OK && data != null) {
			AppConfig.scanCode = data.getStringExtra("SCAN_RESULT");
			// Both values are set before showFragment, so they are in place when the terminal page
			// appears.
			AppConfig.terminalId = AppConfig.scanCode;
			activity.showFragment("充 电 终 端");
		} else {// 取消扫码
			activity.handleBack();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MainActivity.currFragTag = "扫 码 充 电";
	}
}
