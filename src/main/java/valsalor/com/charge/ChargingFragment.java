/*
 * Builds the home screen: a banner carousel, an activities section, a news list with header and
 * footer views, two search bars that swap as the list scrolls, the city name and an unread message
 * badge. Each loader runs one request on a new thread and posts a code to the handler, which
 * updates views on the main thread. Banner, activity and news lists are cached in AppConfig, each
 * with its own needs-refresh flag. A loader clears its flag only after a non-empty reply, so a
 * recreated view reuses the cache and a failed section retries on the next loadContent.
 */
package valsalor.com.charge;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;

import valsalor.com.util.ApiClient;
import valsalor.com.util.AppConfig;
import valsalor.com.util.DisplayUtils;
import valsalor.com.util.Logger;
import valsalor.com.util.NumberUtil;
import valsalor.com.util.StringUtils;
import valsalor.com.activity.FunctionHomeActivity;
import valsalor.com.activity.MainActivity;
import valsalor.com.activity.SearchActivity;
import valsalor.com.bean.NewBean;
import valsalor.com.charge.adapter.BannerAdapter;
import valsalor.com.charge.adapter.NewsAdapter;
import valsalor.com.citysearch.LetterSortActivity;
import valsalor.com.ui.FunhomeControl;
import valsalor.com.ui.bannerview.CircleFlowIndicator;
import valsalor.com.ui.bannerview.ViewFlow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ChargingFragment extends BaseFragment {
	private FunctionHomeActivity homeActivity;

	private RelativeLayout recentNews;
	private LinearLayout homeHeadSearchPush;
	private LinearLayout homeHeadSearch;
	private ImageView initImage;
	private ViewFlow viewFlow;
	private CircleFlowIndicator flowIndicator;// 指示器
	private ListView newsList;
	private NewsAdapter newsAdapter;
	private FunhomeControl funHomeControl;
	private TextView cityNameUp;
	private TextView cityNameDown;
	private View headView;
	private View footView;
	private View recentNewsView;
	private SwipeRefreshLayout refreshLayout;
	private TextView msgCountUp;
	private TextView msgCountDown;

	/**
	 * Header and search bar heights in pixels, measured on a scroll event after layout; zero means
	 * not yet measured.
	 */
	private int headHeight;
	private int searchBarHeight;

	private ArrayList<String> bannerImages = new ArrayList<String>();// banner 图片
	private ArrayList<String> bannerLinks = new ArrayList<String>(); // banner 链接

	private String fromPage = "";

	List<NewBean> actItems = new ArrayList<NewBean>();// 活动内容
	List<NewBean> newsItems = new ArrayList<NewBean>();// 新闻内容
	/**
	 * Last background resource applied to recentNewsView, kept so the scroll listener sets the
	 * background only when the color actually changes.
	 */
	private int bgColor = R.color.white;

	/**
	 * Written by the message count thread before it posts code 5, then read by the handler to
	 * choose badge visibility.
	 */
	int messageCount;

	/**
	 * 处理新闻线程加载进来的数据
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// Codes: 1 shows the banner with autoplay, 2 shows the fallback banner without it, 3 sets
		// activities, 4 sets news (both from the rows in msg.obj), 5 sets the message badge, 6
		// means no data.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				showBanner(true);
				break;
			case 2:
				showBanner(false);
				break;
			case 3:
				actItems.clear();
				// The rows come in a new list built by loadNews, so the contents of the cached
				// lists are replaced only here, on the main thread.
				actItems.addAll((List<NewBean>) msg.obj);
				funHomeControl.setActData(actItems);
				break;
			case 4:
				newsItems.clear();
				newsItems.addAll((List<NewBean>) msg.obj);
				newsAdapter.setData(newsItems);
				// Only news and the no-data case stop the pull-to-refresh spinner; code 6 can also
				// come from the activities load, so the spinner stops on whichever of these
				// arrives first.
				refreshLayout.setRefreshing(false);
				break;
			case 5:
				// A count of zero or less hides both badges; the up and down badges always change
				// together.
				if (messageCount>0) {
					msgCountDown.setVisibility(View.VISIBLE);
					msgCountUp.setVisibility(View.VISIBLE);
				}else {
					msgCountDown.setVisibility(View.GONE);
					msgCountUp.setVisibility(View.GONE);
				}
				break;
			case 6:
				Toast.makeText(homeActivity, "无数据", Toast.LENGTH_SHORT).show();
				refreshLayout.setRefreshing(false);
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.charging_layout, container, false);
		homeActivity = (FunctionHomeActivity) getActivity();

		// Bind to the shared cached lists so content survives recreating the view. The handler
		// refills these same lists with the rows the loaders build.
		bannerImages = AppConfig.bannerImages;
		bannerLinks = AppConfig.bannerLinks;
		actItems = AppConfig.actItems;
		newsItems = AppConfig.newsItems;

		homeHeadSearch = (LinearLayout) view.findViewById(R.id.home_head_search);
		homeHeadSearchPush = (LinearLayout) view.findViewById(R.id.home_head_search_push);

		view.findViewById(R.id.search_sta_up).setOnClickListener(this);
		view.findViewById(R.id.search_sta_down).setOnClickListener(this);
		view.findViewById(R.id.search_city_up).setOnClickListener(this);
		view.findViewById(R.id.search_city_down).setOnClickListener(this);
		cityNameUp = (TextView) view.findViewById(R.id.city_name_up);
		cityNameDown = (TextView) view.findViewById(R.id.city_name_down);
		view.findViewById(R.id.msg_con_up).setOnClickListener(this);
		view.findViewById(R.id.msg_con_down).setOnClickListener(this);
		msgCountDown = (TextView) view.findViewById(R.id.msg_count_down);
		msgCountUp = (TextView) view.findViewById(R.id.msg_count_up);

		recentNews = (RelativeLayout) view.findViewById(R.id.recent_news);
		// These three views are inflated without a parent because the list adds them as its own
		// header and footer items; headView holds the banner and activity widgets found below.
		headView = LayoutInflater.from(getActivity()).inflate(R.layout.head_home_list_lay, null);
		recentNewsView = LayoutInflater.from(getActivity()).inflate(R.layout.recent_news, null);
		footView = LayoutInflater.from(getActivity()).inflate(R.layout.home_foot_lay, null);

		initImage = (ImageView) headView.findViewById(R.id.init_show_img);
		// 新闻ViewFlow
		viewFlow = (ViewFlow) headView.findViewById(R.id.view_flow);
		flowIndicator = (CircleFlowIndicator) headView.findViewById(R.id.view_flow_in_dic);
		// init runs before any setActData call, which can happen a few lines below when the cached
		// activities are still valid.
		funHomeControl = (FunhomeControl) headView.findViewById(R.id.fun_home);
		funHomeControl.init(homeActivity);
		fromPage = "activity";

		newsList = (ListView) view.findViewById(R.id.news_lv);
		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_lay);
		refreshLayout.setColorSchemeResources(R.color.viewfinder_mask, R.color.darkgray);
		// The spinner's end position is 100 dp converted to pixels for this screen.
		refreshLayout.setProgressViewEndTarget(true,DisplayUtils.dip2px(homeActivity, 100.0F));

		// Headers and footer are added before setAdapter, which older Android versions require.
		// While the list is at the top, headView is child 0 and recentNewsView is child 1, and the
		// scroll listener relies on that.
		newsList.addHeaderView(headView);
		newsList.addHeaderView(recentNewsView);
		newsList.addFooterView(footView);
		newsAdapter = new NewsAdapter(homeActivity);
		newsList.setAdapter(newsAdapter);
		if (!AppConfig.newsNeedRefresh) {// 本地缓存不需要刷新
			newsAdapter.setData(newsItems);
		}
		// Activities follow the same rule as news: cached rows show at once, otherwise they wait
		// for code 3 from loadContent.
		if (!AppConfig.actNeedRefresh) {
			funHomeControl.setActData(actItems);
		}

		setListeners();
		// Runs after the listeners are set and loads only the sections whose flags ask for it.
		loadContent();

		Log.d("ChargingFragment", "onCreateView---->");

		return view;
	}

	private void setListeners() {
		newsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Only news rows have this text view; its text is stored in AppConfig.webUrl
				// before the detail screen is started.
				TextView link = (TextView) view.findViewById(R.id.tv_link_url);
				if (link != null) {// 点击头部和底部时空指针
					AppConfig.webUrl = link.getText().toString();
					homeActivity.startMainWithExtra("chargingFunDetail", "详 细 页 面");
				}
			}
		});
		newsList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				Logger.d("scroll:", "firstVisibleItem:" + firstVisibleItem);
				// The logic works only while child 1 exists. At the top of the list child 1 is
				// recentNewsView, so its top edge tells how far the header has scrolled.
				if (newsList != null && newsList.getChildAt(1) != null) {
					if (firstVisibleItem == 0) {
						int top = newsList.getChildAt(1).getTop();
						Logger.d("scroll:","top:"+top);
						// Heights are read lazily because they are zero until the views are laid
						// out, and they are read again while either is still zero.
						if (searchBarHeight ==0 || headHeight==0) {
							headHeight = headView.getHeight();
							searchBarHeight = homeHeadSearch.getHeight();
						}
						// Once recentNewsView reaches the bar, the pinned bar is pushed up by the
						// overlap: with a 50 px bar and top 30, translationY is -20.
						if (top<=searchBarHeight) {
							homeHeadSearchPush.setTranslationY(top-searchBarHeight);
							if (bgColor!= R.color.grayAl) {
								bgColor = R.color.grayAl;
								recentNewsView.setBackgroundResource(bgColor);
							}
						}else {
							homeHeadSearchPush.setTranslationY(0);
							if (bgColor!= R.color.white) {
								bgColor = R.color.white;
								recentNewsView.setBackgroundResource(bgColor);
							}
							// headHeight minus top is how far the header has scrolled. With a 400
							// px header, a 50 px bar and top 340 it is 60, so homeHeadSearch hides
							// and homeHeadSearchPush shows; top 380 gives 20 and swaps them back.
							if ((headHeight-top)>=searchBarHeight){
								if (homeHeadSearch.getVisibility()==View.VISIBLE) {
									homeHeadSearch.setVisibility(View.INVISIBLE);
								}
								if (homeHeadSearchPush.getVisibility()==View.INVISIBLE) {
									homeHeadSearchPush.setVisibility(View.VISIBLE);
								}
							}else {
								if (homeHeadSearch.getVisibility()==View.INVISIBLE) {
									homeHeadSearch.setVisibility(View.VISIBLE);
								}
								if (homeHeadSearchPush.getVisibility()==View.VISIBLE) {
									homeHeadSearchPush.setVisibility(View.INVISIBLE);
								}
							}
						}
						// At the top recentNews is hidden; once the first item has scrolled away,
						// recentNews is shown and homeHeadSearchPush is moved up by the full bar
						// height.
						recentNews.setVisibility(View.GONE);
					}else if (firstVisibleItem>0){
						recentNews.setVisibility(View.VISIBLE);
						homeHeadSearchPush.setTranslationY(-searchBarHeight);
					}
				}

			}
		});

		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// refresh ignores the needs-refresh flags and reloads all three sections.
				refreshLayout.setRefreshing(true);
				refresh();
			}
		});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Each control exists in an up and a down version, and both ids lead to the same action.
		if (id == R.id.search_sta_up || id == R.id.search_sta_down) {
			SearchActivity.launch(homeActivity, SearchStationFrg.class);
		} else if (id == R.id.search_city_up || id == R.id.search_city_down) {
			// Request code 11 is matched in onActivityResult to show the chosen city.
			LetterSortActivity.startForResult(homeActivity, this,11);
		}else if (id == R.id.msg_con_up || id == R.id.msg_con_down) {
			// The message center needs a signed-in user; otherwise a toast and the login screen
			// appear instead.
			if (!AppConfig.isLoggedIn()) {
				showLoginPrompt();
			}else {
				homeActivity.startMainWithDetail("消 息 中 心");
			}
		}
	}

	private void showLoginPrompt() {
		Toast.makeText(homeActivity, "您还未登录，请先登录！", Toast.LENGTH_SHORT).show();
		Intent intent = new Intent(homeActivity, MainActivity.class);
		// MainActivity is started with the login label under the chargingFunDetail extra.
		intent.putExtra("chargingFunDetail", "登　　录");
		startActivity(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code is not checked; the city name is read back from AppConfig.cityName for
		// both bars.
		if (requestCode==11) {
			cityNameUp.setText(AppConfig.cityName);
			cityNameDown.setText(AppConfig.cityName);
		}
	}

	/**
	 * 加载内容
	 */
	public void loadContent() {
		// Each section loads only when its flag asks for it. When the banner needs no refresh, the
		// cached banner is shown straight away.
		if (AppConfig.bannerNeedRefresh) {
			loadBanner();
		}else {
			showBanner(true);
		}
		if (AppConfig.actNeedRefresh) {
			loadNews("1", actItems);
		}
		if (AppConfig.newsNeedRefresh) {
			loadNews("2", newsItems);
		}
	}

	/**
	 * Fetches one section by newsType: 1 for activities, 2 for news. An empty or failed reply
	 * posts code 6 and leaves the flag set, so the next loadContent tries again.
	 */
	private void loadNews(final String newsType, final List<NewBean> items) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("newsType", newsType));
				List<Map<String, Object>> resultItems = requestNews(params);
				Message msg = new Message();
				if (resultItems != null && resultItems.size() > 0) {
					// The flag is cleared before the rows are built, as soon as the reply holds at
					// least one item.
					if (TextUtils.equals("1", newsType)) {
						AppConfig.actNeedRefresh = false;
					}else if (TextUtils.equals("2", newsType)) {
						AppConfig.newsNeedRefresh = false;
					}
					// Each item is read for title, time, name, img and id; the link is derived
					// from the id through toLinkUrl.
					List<NewBean> rows = new ArrayList<NewBean>();
					for (int i = 0; i < resultItems.size(); i++) {
						NewBean newsItem = new NewBean();
						newsItem.setTitle(resultItems.get(i).get("title").toString());
						newsItem.setTime(resultItems.get(i).get("time").toString());
						newsItem.setName(resultItems.get(i).get("name").toString());
						newsItem.setImageUrl(toImageUrl(resultItems.get(i).get("img").toString()));
						newsItem.setLinkUrl(toLinkUrl(resultItems.get(i).get("id").toString()));
						rows.add(newsItem);
					}
					msg.obj = rows;
					if (TextUtils.equals("1", newsType)) {
						// Points the shared cache at the list passed in, which is the same list
						// the handler then refills from msg.obj.
						AppConfig.actItems = items;
						msg.what = 3;
					}else if (TextUtils.equals("2", newsType)) {
						AppConfig.newsItems = items;
						msg.what = 4;
					}
					handler.sendMessage(msg);
				}else {
					msg.what = 6;
					handler.sendMessage(msg);
				}
			}
		};
		new Thread(runnable).start();
	}

	/**
	 * 加载banner
	 */
	private void loadBanner() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// Banner items use newsType 0 and only their img and id are read.
				params.add(new BasicNameValuePair("newsType", "0"));
				List<Map<String, Object>> resultItems = requestNews(params);
				ArrayList<String> images = new ArrayList<String>();
				ArrayList<String> links = new ArrayList<String>();
				if (resultItems!=null && resultItems.size()>0) {
					AppConfig.bannerNeedRefresh = false;
					for (int i = 0; i < resultItems.size(); i++) {
						String imageUrl = resultItems.get(i).get("img").toString();
						String linkUrl = resultItems.get(i).get("id").toString();
						images.add(toImageUrl(imageUrl));
						links.add(toLinkUrl(linkUrl));
					}
					msg.what = 1;
				} else {
					// The fallback is one bundled default image with an empty link, posted as code
					// 2 so the carousel does not autoplay; bannerNeedRefresh stays set.
					images.add("drawable://" + R.drawable.banner_def);
					links.add("");
					msg.what = 2;
				}
				// Only complete lists are handed to showBanner, so concurrent loads never share one.
				bannerImages = images;
				bannerLinks = links;
				handler.sendMessage(msg);
			}
		};
		new Thread(runnable).start();
	}

	/**
	 * 加载消息数量
	 */
	private void loadMessageCount() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String userID = AppConfig.getUserId();
				params.add(new BasicNameValuePair("userId", userID));
				// The reply is expected as a JSON object whose result and messageCount values are
				// read as strings.
				String responseStr = ApiClient.request("getMessageCount", params);
				Logger.log("请求结果：" + responseStr);
				if (ApiClient.errorMessage.equals(responseStr) || StringUtils.isEmpty(responseStr)){ // 请求失败
					msg.what = 0;// the handler ignores a failure
				} else {
					try {
						Map<String, Object> retItem = (Map<String, Object>) JSON.parse(responseStr);
						String result = (String) retItem.get("result");
						// Only result "1" updates the badge. Otherwise, or for an unreadable reply,
						// what stays 0 and the handler ignores the message.
						if ("1".equals(result)) {
							msg.what = 5;
							// The count is parsed with 0 as the fallback value passed to
							// NumberUtil.parseInt.
							messageCount = NumberUtil.parseInt((String) retItem.get("messageCount"), 0);

						}
					} catch (Exception e) {
						msg.what = 0;
					}
				}
				handler.sendMessage(msg);
			}
		};
		new Thread(runnable).start();
	}

	/**
	 * Starts three independent threads, so their codes can reach the handler in any order.
	 */
	public void refresh() {
		loadBanner();
		loadNews("1", actItems);
		loadNews("2", newsItems);
	}

	/**
	 * Publishes the current banner lists to the AppConfig cache, hides the placeholder image and
	 * rebuilds the carousel adapter on every call; any exception is only logged.
	 */
	private void showBanner(boolean play) {
		try {
			AppConfig.bannerImages = bannerImages;
			AppConfig.bannerLinks = bannerLinks;
			initImage.setVisibility(View.GONE);
			viewFlow.setVisibility(View.VISIBLE);
			viewFlow.setAdapter(new BannerAdapter(homeActivity, homeActivity,bannerImages, bannerLinks).setInfiniteLoop(true));
			// The side buffer equals the image count.
			viewFlow.setmSideBuffer(bannerImages.size());
			viewFlow.setFlowIndicator(flowIndicator);
			viewFlow.setTimeSpan(4500);
			// 设置banner图片数量的1000倍
			viewFlow.setSelection(bannerImages.size() * 1000);
			if (play) {
				viewFlow.startAutoFlowTimer();
			} else {
				viewFlow.stopAutoFlowTimer();
			}
		} catch (Exception e) {
			Log.e("ChargingFragment", e.getMessage());
		}
	}

	/**
	 * 请求新闻
	 */
	private List<Map<String, Object>> requestNews(List<NameValuePair> params) {
		// Returns the parsed items, or null when the reply equals ApiClient.errorMessage, is empty
		// or does not parse as a JSON array; callers treat null and an empty list alike.
		List<Map<String, Object>> items = null;
		String responseStr = ApiClient.request("getnewstitle", params);
		Logger.log("请求结果：" + responseStr);
		if (ApiClient.errorMessage.equals(responseStr) || StringUtils.isEmpty(responseStr)){ // 请求失败
			items = null;
		} else {
			try {
				items = (List<Map<String, Object>>) JSON.parse(responseStr);
			} catch (Exception e) {
				items = null;
			}
		}
		return items;
	}

	// 新闻图片链接
	private String toImageUrl(String uri) {
		// Image addresses are used exactly as the server sends them.
		return uri;
	}

	/**
	 * 新闻详细链接
	 * @param newsID
	 * @return
	 */
	private String toLinkUrl(String newsID) {
		// Appends the id to a fixed page address, so id 42 makes a link ending in /42.
		return "http://portal.example/android/shownews/" + newsID;
	}

	@Override
	public void onResume() {
		super.onResume();
		// City names are refreshed on every resume. The message count is fetched only when logged
		// in, so otherwise the badge keeps its last state.
		FunctionHomeActivity.currentPage = "新 出 行";
		cityNameUp.setText(AppConfig.cityName);
		cityNameDown.setText(AppConfig.cityName);
		if (AppConfig.isLoggedIn()) {
			loadMessageCount();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		viewFlow.destroyDrawingCache();
	}
}
