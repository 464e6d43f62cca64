/*
 * Shows feedback in two tabs: common entries, fetched with an empty loginId, and the user's own,
 * fetched with AppConfig.getLoginId(), each on its own worker thread. Results return as Messages
 * to one main-thread handler that swaps the list behind the ListView. Tab taps send the same codes
 * without data, so they only switch which loaded list is shown. Tapping a row stores its position
 * and the shown list in AppConfig, then opens the detail screen, which reads both back.
 */
package valsalor.com.charge;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;

import valsalor.com.util.ApiClient;
import valsalor.com.util.AppConfig;
import valsalor.com.util.StringUtils;
import valsalor.com.activity.MainActivity;
import valsalor.com.bean.HelpBean;
import valsalor.com.charge.adapter.HelpAdapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 反馈列表
 */
public class HelpFragment extends BaseFragment {
	private MainActivity activity;

	// Tab（标题）
	private LinearLayout baseFeedbackLayout;
	private LinearLayout myFeedbackLayout;
	private LinearLayout baseFeedbackState;
	private LinearLayout myFeedbackState;

	private ListView listView; // 反馈列表
	private HelpAdapter adapter;

	/**
	 * Points at one of the other two lists rather than copying it; case 4 relies on this by
	 * comparing references.
	 */
	private List<HelpBean> displayedList = new ArrayList<HelpBean>();//当前显示的数据
	private List<HelpBean> baseFeedbackList = new ArrayList<HelpBean>();//常用的
	private List<HelpBean> myFeedbackList = new ArrayList<HelpBean>();// 我的Tab数据

	/**
	 * The common tab sends 2 with no obj, so the handler shows the list it already has, and the
	 * other tab sends 3; any other id sends 0, which is ignored.
	 */
	private View.OnClickListener tabClickListener = new View.OnClickListener() {//标题点击事件
		public void onClick(View view) {
			Message msg = new Message();
			switch (view.getId()) {
				case R.id.base_feedback_layout:
					baseFeedbackState.setBackgroundResource(R.drawable.shape_green);
					myFeedbackState.setBackgroundResource(R.drawable.shape_gray_head);
					msg.what = 2;
					break;
				case R.id.my_feedback_layout:
					baseFeedbackState.setBackgroundResource(R.drawable.shape_gray_head);
					myFeedbackState.setBackgroundResource(R.drawable.shape_green);
					msg.what = 3;
					break;
				default:
					break;
			}

			handler.sendMessage(msg);
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:// 提示信息
					Toast.makeText(activity,ApiClient.errorMessage,Toast.LENGTH_SHORT).show();
					break;
				case 2:// 加载常用问题列表
					if (msg.obj != null) {// 加载完成，在UI线程替换常用问题
						// Takes the worker's list itself as the new common list, so later tab taps
						// show these rows.
						baseFeedbackList = (List<HelpBean>) msg.obj;
					}
					displayedList = baseFeedbackList;
					// A new adapter is built on every switch, so the adapter always wraps the list
					// being shown.
					adapter = new HelpAdapter(displayedList, activity);
					listView.setAdapter(adapter);
					break;
				case 3:// 加载我的问题列表
					displayedList = myFeedbackList;
					adapter = new HelpAdapter(displayedList, activity);
					listView.setAdapter(adapter);
					break;
				case 4:// 我的问题加载完成，在UI线程填入
					// Filled in place so that, when the user's tab is showing, displayedList,
					// which points to this same list, sees the new rows and only needs a refresh.
					myFeedbackList.clear();
					myFeedbackList.addAll((List<HelpBean>) msg.obj);
					if (displayedList == myFeedbackList) {
						adapter.notifyDataSetChanged();
					}
					break;
			}
		}
	};

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


		View view = inflater.inflate(R.layout.help_layout, container, false);//反馈布局
		activity = (MainActivity) getActivity();

		baseFeedbackLayout = (LinearLayout)view.findViewById(R.id.base_feedback_layout);
		baseFeedbackLayout.setOnClickListener(tabClickListener);
		baseFeedbackState = (LinearLayout)view.findViewById(R.id.base_feedback_state);
		myFeedbackLayout = (LinearLayout)view.findViewById(R.id.my_feedback_layout);
		myFeedbackLayout.setOnClickListener(tabClickListener);
		myFeedbackState = (LinearLayout)view.findViewById(R.id.my_feedback_state);

		if (!AppConfig.isLoggedIn()) {
			myFeedbackLayout.setVisibility(View.GONE);//我的反馈隐藏
		} else {
			myFeedbackLayout.setVisibility(View.VISIBLE);
		}
		
		listView = (ListView)view.findViewById(R.id.listview_message);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The position indexes the list shown at the moment of the tap, which is stored
				// alongside it for the detail screen.
				AppConfig.setHelpIndex(position);
				AppConfig.helpList = displayedList;
				activity.showFragment("帮助明细");//反馈明细
			}
		});

		reloadFeedback();

		return view;
	}

	/**
	 *  刷新反馈列表
	 */
	private void reloadFeedback() {
		// Clears the lists in place; displayedList starts as its own empty list, so case 4 skips
		// its refresh until a tab or a common load has pointed it at a list.
		displayedList.clear();
		baseFeedbackList.clear();
		myFeedbackList.clear();

		// Both loads run at once; a successful common load sends 2, which also makes it the list
		// shown first.
		loadBaseFeedback();
		loadMyFeedback();
	}

	/**
	 *  获取常用反馈
	 */
	private void loadBaseFeedback() {
		Runnable runnable = new Runnable() {
			public void run() {
				Message msg = new Message();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// Sends an empty loginId, whereas loadMyFeedback sends the user's id to the same
				// endpoint.
				params.add(new BasicNameValuePair("loginId", ""));

				String response = ApiClient.request("getfeedback", params);
				if (ApiClient.errorMessage.equals(response) || StringUtils.isEmpty(response)) {
				} else {
					try {
						List<com.alibaba.fastjson.JSONObject> jsonList = (List<com.alibaba.fastjson.JSONObject>) JSON.parse(response);
						//  json转JavaBean
						if (jsonList != null) {
							List<HelpBean> rows = new ArrayList<HelpBean>();// 交给handler替换已加载的信息
							for (com.alibaba.fastjson.JSONObject json : jsonList) {
								HelpBean helpBean = new HelpBean(json);
								rows.add(helpBean);
							}
							msg.obj = rows;
						}
						// Code 2 is set even when the parse yields null; obj then stays null and
						// the handler shows the existing list.
						msg.what = 2;
					} catch (Exception e) {
						// An unreadable reply is a failed load: what stays 0.
					}
				}

				handler.sendMessage(msg);
			}
		};
		new Thread(runnable).start();
	}

	/**
	 *  获取用户反馈信息
	 */
	private void loadMyFeedback() {
		Runnable runnable = new Runnable() {
			public void run() {
				Message msg = new Message();
				String loginId = AppConfig.getLoginId();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("loginId", loginId));

				String response = ApiClient.request("getfeedback", params);
				if (ApiClient.errorMessage.equals(response) || StringUtils.isEmpty(response)) {
					// Only this load reports errors. On success what 4 fills the list, which is
					// shown when the "mine" tab is tapped (or at once if it already is).
					msg.what = 1;
				} else {
					try {
						List<com.alibaba.fastjson.JSONObject> jsonList = (List<com.alibaba.fastjson.JSONObject>) JSON.parse(response);

						// When the parse yields null, what stays 0 and the handler does nothing.
						if (jsonList != null) {
							List<HelpBean> rows = new ArrayList<HelpBean>();// 交给handler替换已加载的信息
							for (com.alibaba.fastjson.JSONObject json : jsonList) {
								HelpBean helpBean = new HelpBean(json);
								rows.add(helpBean);
							}
							msg.obj = rows;
							msg.what = 4;
						}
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
		// Marks the feedback list as current in MainActivity.currFragTag on each resume.
		MainActivity.currFragTag = "帮助反馈";
	}
}
