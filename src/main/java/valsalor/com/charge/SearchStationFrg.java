/*
 * Searches charging stations by keyword and keeps a history of picked stations. Each edit that
 * leaves text starts a background request and shows the result list; an empty box shows the
 * history stored in SharedPreferences instead. Replies come back through searchHandler, which
 * drops any reply whose keyword no longer matches the box. The stations field holds whichever list
 * is on screen, and both item click handlers index into it, so it is replaced whenever the visible
 * list changes. Choosing a station stores its id in AppConfig and asks SearchActivity to open the
 * main screen.
 */
package valsalor.com.charge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;

import valsalor.com.util.AppConfig;
import valsalor.com.util.ApiClient;
import valsalor.com.util.ClickBinder;
import valsalor.com.util.Logger;
import valsalor.com.util.PreferenceUtils;
import valsalor.com.util.StringUtils;
import valsalor.com.activity.SearchActivity;
import valsalor.com.bean.KeyStaBean;
import valsalor.com.charge.adapter.StationListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SearchStationFrg extends BaseFragment {

	private EditText keywordEdit; // 搜索关键字输入框
	private ImageView clearKeywordIcon; // 清除关键字图标
	private TextView cancelText; // 取消按钮
	private TextView clearHistoryText; // 清除历史按钮
	private RelativeLayout historyLayout; // 历史记录容器布局
	private ListView resultListView; // 搜索结果列表
	private ListView historyListView; // 搜索历史列表

	private SearchActivity activity; // 所属Activity
	private StationListAdapter resultAdapter; // 搜索结果适配器
	private StationListAdapter historyAdapter; // 搜索历史适配器

	/**
	 * Backs whichever list is showing. searchHandler sets it for results and loadHistory for
	 * history, and it is nulled when history is cleared; both click listeners read rows from it by
	 * position.
	 */
	private ArrayList<KeyStaBean> stations; // 搜索结果

	/** 标识SharedPreferences标识 */
	private static final String SP_STATION_SEARCH = "SP_STATION_SEARCH";
	private SharedPreferences prefs; // 历史记录存储
	private View rootView; // 根布局

	/** 查询结果Handler */
	@SuppressLint("HandlerLeak")
	private Handler searchHandler = new Handler() {
		public void handleMessage(Message msg) {
			activity.hideLoading();

			switch (msg.what) {
			case 1: // 加载数据成功
				// A reply for a keyword no longer in the box (cleared, or typed past) is dropped.
				if (!keywordEdit.getText().toString().equals(msg.getData().getString("keyword"))) {
					break;
				}
				stations = (ArrayList<KeyStaBean>) msg.obj;
				// parseStations returns an empty list on every failure, so request errors also end
				// in this not-found toast.
				if (stations == null || stations.size() == 0) {
					// 数据集为空
					Toast.makeText(activity, "未查询到相关信息！", Toast.LENGTH_SHORT)
							.show();
				} else {
					resultAdapter.setData(stations, 2);
				}
				break;
			}
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_search_station_frg,
				container, false);
		// 注意：所属activity 是SearchActivity
		activity = (SearchActivity) getActivity();
		// History is read from this private preferences file in loadHistory and cleared in
		// onClick.
		prefs = activity.getSharedPreferences(SP_STATION_SEARCH,
				Context.MODE_PRIVATE);

		initViews();
		bindListeners();

		return rootView;
	}

	/**
	 * 初始化界面
	 * 
	 */
	private void initViews() {
		// 输入框
		keywordEdit = (EditText) rootView.findViewById(R.id.keyword_et);
		// 右侧删除按钮、取消按钮
		clearKeywordIcon = (ImageView) rootView
				.findViewById(R.id.clear_keyword_iv);
		cancelText = (TextView) rootView.findViewById(R.id.cancle_tv);
		// 历史记录提示、清空按钮
		clearHistoryText = (TextView) rootView.findViewById(R.id.clear_his_tv);
		// 历史记录容器布局
		historyLayout = (RelativeLayout) rootView.findViewById(R.id.his_con_rl);
		// 搜索结果列表
		resultListView = (ListView) rootView.findViewById(R.id.search_sta_lv);
		// 历史记录列表
		historyListView = (ListView) rootView.findViewById(R.id.his_sta_lv);

		// 绑定事件监听
		ClickBinder.bind(this, clearHistoryText, cancelText, clearKeywordIcon);

		// 加载适配器 搜索结果
		resultAdapter = new StationListAdapter(activity, 2);
		resultListView.setAdapter(resultAdapter);
		// 加载适器 历史记录
		historyAdapter = new StationListAdapter(activity, 1);
		historyListView.setAdapter(historyAdapter);
		// Starts on the history view, since the keyword box is empty when the view is created.
		loadHistory();
	}

	/**
	 * 界面控件绑定
	 */
	private void bindListeners() {
		keywordEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// 判断输入信息长度
				if (s.length() == 0) {
					// 隐藏右侧图标
					clearKeywordIcon.setVisibility(View.GONE);
					// 加载历史记录
					loadHistory();
				} else {
					// 开启进度框
					activity.showLoading();
					// 显示右侧图标
					clearKeywordIcon.setVisibility(View.VISIBLE);
					historyLayout.setVisibility(View.GONE);
					historyListView.setVisibility(View.GONE);
					resultListView.setVisibility(View.VISIBLE);
					// Old results are cleared at once so a stale list is not shown while the new
					// request runs.
					resultAdapter.setData(null, 2);
					// 搜索电站
					startSearch(s.toString());
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// 电站搜索结果列表选中项监听事件
		resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// 数据集为空 不处理
				if (stations == null || stations.size() == 0) {
					return;
				}

				// 保存选中项的信息
				String stationName = stations.get(position).getStationName(); // 电站名称
				String stationId = stations.get(position).getStationId(); // 电站编号

				// Saved as name then id; loadHistory later splits each stored entry as name|id.
				String[] datas = { stationName, stationId };
				// 保存到历史记录
				PreferenceUtils.saveHistory(activity, SP_STATION_SEARCH, datas);
				AppConfig.selectedStationId = stationId;
				activity.openMain("充 电 站");
			}
		});

		// 历史记录列表选中项监听事件
		historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// 数据集为空 不处理
				if (stations == null || stations.size() == 0) {
					return;
				}

				// 保存选中项的信息
				String stationId = stations.get(position).getStationId(); // 电站编号
				AppConfig.selectedStationId = stationId;
				activity.openMain("充 电 站");
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clear_keyword_iv: // 清除按钮 - 置空关键字
			keywordEdit.setText("");
			break;

		case R.id.cancle_tv: // 取消按钮 - 返回
			activity.onBackPressed();
			break;

		case R.id.clear_his_tv: { // 清空按钮 - 清空历史
			// Writes an empty string, which loadHistory treats as no history; commit() writes
			// synchronously.
			prefs.edit().putString(SP_STATION_SEARCH, "").commit();
			historyAdapter.setData(null, 1);
			// Nulled so that a tap on a lingering history row is ignored by the null check.
			stations = null;
			break;
		}
		}
	}

	/**
	 * 搜索电站
	 */
	private void startSearch(final String keyword) {

		// Starts a new thread for each keystroke; the keyword travels in the message's data bundle
		// so searchHandler can match the reply to its query.
		Runnable runnable = new Runnable() {
			public void run() {
				Message msg = new Message();
				// 设置参数
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// City and position come from AppConfig as they stand when the thread runs.
				params.add(new BasicNameValuePair("cityCode", AppConfig.cityCode));
				params.add(new BasicNameValuePair("keyWord", keyword));
				params.add(new BasicNameValuePair("lng", AppConfig.longitude));
				params.add(new BasicNameValuePair("lat", AppConfig.latitude));

				// 获取结果
				msg.obj = parseStations(params);
				msg.getData().putString("keyword", keyword);
				msg.what = 1;
				searchHandler.sendMessage(msg);
			}
		};
		new Thread(runnable).start();
	}

	/**
	 * 获取查询电站信息
	 */
	private ArrayList<KeyStaBean> parseStations(
			List<NameValuePair> params) {

		// Never returns null: the list stays empty on ApiClient's error string, an empty reply, a
		// result other than "1" or any parse exception. On success, the "message" array is
		// converted to KeyStaBean objects.
		String result = ApiClient.request("keywordSearchStation", params);
		ArrayList<KeyStaBean> stations = new ArrayList<KeyStaBean>();
		Logger.log("请求结果: -----------" + result);

		if (!ApiClient.errorMessage.equals(result) && !StringUtils.isEmpty(result)) {
			try {
				if (TextUtils.equals("1", (String) JSON.parseObject(result).get("result"))) {
					stations = (ArrayList<KeyStaBean>) JSON
							.parseArray(JSON.parseObject(result)
									.getJSONArray("message").toJSONString(),
									KeyStaBean.class);
				}
			} catch (Exception e) {
				// 无法解析的结果 按未查询到处理
			}
		}

		return stations;
	}

	/**
	 * 加载历史记录
	 */
	private void loadHistory() {
		// Shows the history views and hides the results; the adapter is emptied first so an empty
		// history leaves nothing on screen.
		historyLayout.setVisibility(View.VISIBLE);
		historyListView.setVisibility(View.VISIBLE);
		resultListView.setVisibility(View.GONE);
		historyAdapter.setData(null, 1);

		// 加载搜索历史记录
		String history = prefs.getString(SP_STATION_SEARCH, "");
		Logger.log("历史记录: -----------" + history);
		if (!TextUtils.isEmpty(history)) {
			ArrayList<KeyStaBean> stations = new ArrayList<KeyStaBean>();
			// Stored history is comma-separated name|id pairs; for example, "A|12,,B|34" gives
			// stations (A,12) and (B,34), and the empty piece between the commas is skipped.
			String[] entries = history.split(",");
			for (String entry : entries) {
				if (!TextUtils.isEmpty(entry)) {
					KeyStaBean station = new KeyStaBean();
					station.setStationName(entry.split("\\|")[0]);
					station.setStationId(entry.split("\\|")[1]);
					stations.add(station);
				}
			}

			this.stations = stations;
			historyAdapter.setData(stations, 1);
		} else {
			// With no history, stations is nulled so taps on history rows are ignored.
			this.stations = null;
		}
	}

}
