/*
 * Lists the user's account records and opens the detail screen for a tapped one. loadBills and
 * loadBillDetail each run one request on a new thread and report to the handler with a code: 1 for
 * any failure, 2 once a detail record is stored in AppConfig.currentBill, and 3 once the bills
 * list is filled. The handler runs on the main thread. There it hides the loading indicator and
 * then updates the adapter, shows a toast or switches to the detail fragment.
 */
package valsalor.com.charge;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import valsalor.com.util.ApiClient;
import valsalor.com.util.AppConfig;
import valsalor.com.util.StringUtils;
import valsalor.com.activity.MainActivity;
import valsalor.com.bean.BillBean;
import valsalor.com.charge.adapter.BillAdapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BillFragment extends BaseFragment {
	private static final String TAG = BillFragment.class.getSimpleName();
	private MainActivity activity;

	private ListView listView;
	private BillAdapter billAdapter;
	/**
	 * Filled by the background thread in loadBills and read by the item click listener; the click
	 * position indexes it directly because this list has no header views.
	 */
	private List<BillBean> bills = new ArrayList<BillBean>();

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			activity.hideLoading();
			switch (msg.what) {
			case 1:
				Toast.makeText(activity, R.string.request_error, Toast.LENGTH_SHORT).show();
				break;
			case 2:
				if (AppConfig.currentBill != null) {
					// Switches to the fragment whose onResume sets this same tag; that fragment
					// reads AppConfig.currentBill when its view is created.
					activity.showFragment("收 支 详 情");
				} else {
					Toast.makeText(activity, "获取账单详细数据失败", Toast.LENGTH_SHORT).show();
				}
				break;
			case 3:
				billAdapter.setData(bills);
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.bill_layout, container, false);
		activity = (MainActivity) getActivity();

		listView = (ListView) view.findViewById(R.id.bill_listView);

		billAdapter = new BillAdapter(activity);
		listView.setAdapter(billAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BillBean billBean = bills.get(position);
				loadBillDetail(billBean.getId());
			}
		});

		// The first load starts as soon as the view exists, and the adapter stays empty until code
		// 3 arrives.
		loadBills();

		return view;
	}

	public void loadBills() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// The list is cleared before the request, so a failed request leaves it empty and
				// a parse error partway leaves it partly filled; code 1 never calls setData.
				bills.clear();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String userID = AppConfig.getUserId();
				params.add(new BasicNameValuePair("userId", userID));
				String responseStr = ApiClient.request("getaccounthistory", params);
				Message msg = handler.obtainMessage();
				// A reply equal to ApiClient.errorMessage or empty counts as a failure, as does a
				// reply that does not parse as a JSON array.
				if (ApiClient.errorMessage.equals(responseStr) || TextUtils.isEmpty(responseStr)) {
					msg.what = 1;
				} else {
					try {
						JSONArray jsonArray = JSON.parseArray(responseStr);
						for (int i = 0; i < jsonArray.size(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							BillBean billBean = new BillBean(jsonObject);
							bills.add(billBean);
						}
						msg.what = 3;
					} catch (Exception e) {
						msg.what = 1;
					}
				}
				handler.sendMessage(msg);
			}
		};
		new Thread(runnable).start();
	}

	/**
	 * Shows the loading indicator before the request; the handler hides it for whichever code
	 * comes back. The id is sent as text, so id 42 goes out as accountHistoryId "42".
	 */
	private void loadBillDetail(final int billID) {
		activity.showLoading();
		Runnable runnable = new Runnable() {
			public void run() {
				Message msg = new Message();
				String userId = AppConfig.getUserId();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("userId", userId));
				params.add(new BasicNameValuePair("accountHistoryId", billID + ""));
				String responseStr = ApiClient.request("getAccountHistoryInfo", params);
				if (ApiClient.errorMessage.equals(responseStr) || StringUtils.isEmpty(responseStr)){ // 请求失败
					msg.what = 1;
				} else {
					// A body that is not a JSON object ends in message 1, as a failed request does.
					try {
						JSONObject billBeanJsonObject = JSON.parseObject(responseStr);
						// currentBill is replaced only when the reply parses; on failure it keeps
						// whatever record was stored before.
						AppConfig.currentBill = new BillBean(billBeanJsonObject);
						msg.what = 2;
					} catch (Exception e) {
						msg.what = 1;
					}
				}
				handler.sendMessage(msg);
			}
		};
		new Thread(runnable).start();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restores this list's title tag, because the detail fragment sets its own tag in
		// onResume.
		MainActivity.currFragTag = "账单";
	}
}
