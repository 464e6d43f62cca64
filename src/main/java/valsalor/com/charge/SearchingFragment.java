/*
 * Shows a list of charging stations filtered by one criterion at a time: price, distance, state or
 * type. onCreateView starts a search from the criterion saved in AppConfig, then builds the four
 * dropdown lists. A click in any list resets the other three to their first item, selects the
 * clicked item and runs a new search. loadStations sends the request on a worker thread, turns the
 * JSON reply into StationBean rows with a computed distance, and posts them to messageHandler.
 * messageHandler replaces the shared stations list on the UI thread and refreshes the adapter.
 */
package valsalor.com.charge;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;

import valsalor.com.util.ApiClient;
import valsalor.com.util.AppConfig;
import valsalor.com.util.ListSorter;
import valsalor.com.util.StringUtils;
import valsalor.com.activity.MainActivity;
import valsalor.com.bean.SelectBean;
import valsalor.com.bean.StationBean;
import valsalor.com.charge.adapter.GirdDropDownAdapter;
import valsalor.com.charge.adapter.StationListAdapter2;
import valsalor.com.ui.DropDownMenu;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SearchingFragment extends BaseFragment {

	private static final String TAG = SearchingFragment.class.getSimpleName();

	private DropDownMenu dropDownMenu;
	/**
	 * Kept in the same order as the views added to popupViews: price, range, state, type.
	 */
	private String[] filterTitles = { "价格", "距离", "状态","类型" };
	/**
	 * The adapter holds this same list, so the handler changes it in place with clear and addAll
	 * rather than replacing it.
	 */
	private List<StationBean> stations = new ArrayList<StationBean>();
	private StationListAdapter2 stationAdapter;
	private List<View> popupViews = new ArrayList<View>();
	private MainActivity activity;
	/**
	 * Stays true until the user picks any filter item, and lets initFilterViews highlight the
	 * saved AppConfig search.
	 */
	private boolean initialSelection = true;
	
	GirdDropDownAdapter priceAdapter;
	GirdDropDownAdapter rangeAdapter;
	GirdDropDownAdapter stateAdapter;
	GirdDropDownAdapter typeAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.searching_layout, container,
				false);
		activity = (MainActivity) getActivity();

		dropDownMenu = (DropDownMenu) view.findViewById(R.id.dropDownMenu);

		// Only these local copies fall back to "price" with value "", which is the price list's
		// unlimited item; AppConfig itself is left as it was.
		String type = AppConfig.searchType;
		String value = AppConfig.searchValue;
		if (StringUtils.isEmpty(type)) {
			type = "price";
			value = "";
		}

		// The search starts before initFilterViews creates stationAdapter, which is why the
		// handler checks the adapter for null.
		loadStations(value, type);

		initFilterViews();

		return view;
	}

	private void initFilterViews() {
		// 下拉显示的view

		final ListView priceView = new ListView(activity);
		final List<SelectBean> priceItems = new ArrayList<SelectBean>();
		// Each list starts with an empty-value unlimited item at position 0, and this is the
		// position every listener resets the other lists to.
		priceItems.add(new SelectBean("", "不限"));
		priceItems.add(new SelectBean("1.5", "1.5元以下"));
		priceItems.add(new SelectBean("2.5", "2.5元以下"));
		priceItems.add(new SelectBean("3.5", "3.5元以下"));
		priceView.setDividerHeight(0);
		priceAdapter = new GirdDropDownAdapter(activity,priceItems);
		priceView.setAdapter(priceAdapter);

		final ListView rangeView = new ListView(activity);
		final List<SelectBean> rangeItems = new ArrayList<SelectBean>();
		rangeItems.add(new SelectBean("", "不限"));
		rangeItems.add(new SelectBean("5", "5公里以内"));
		rangeItems.add(new SelectBean("10", "10公里以内"));
		rangeItems.add(new SelectBean("30", "30公里以内"));
		rangeItems.add(new SelectBean("50", "50公里以内"));
		rangeView.setDividerHeight(0);
		rangeAdapter = new GirdDropDownAdapter(activity,rangeItems);
		rangeView.setAdapter(rangeAdapter);

		final ListView stateView = new ListView(activity);
		final List<SelectBean> stateItems = new ArrayList<SelectBean>();
		stateItems.add(new SelectBean("", "不限"));
		stateItems.add(new SelectBean("0", "空闲"));
		stateView.setDividerHeight(0);
		stateAdapter = new GirdDropDownAdapter(activity,stateItems);
		stateView.setAdapter(stateAdapter);

		final ListView typeView = new ListView(activity);
		final List<SelectBean> typeItems = new ArrayList<SelectBean>();
		typeItems.add(new SelectBean("", "不限"));
		typeItems.add(new SelectBean("1", "直流"));
		typeItems.add(new SelectBean("2", "交流"));
		typeItems.add(new SelectBean("3", "混合"));
		typeView.setDividerHeight(0);
		typeAdapter = new GirdDropDownAdapter(activity,typeItems);
		typeView.setAdapter(typeAdapter);
		
		
		/******************************************选中之前的搜索条件 begin*****************************************/
		if(initialSelection){
			List<SelectBean> items= new ArrayList<SelectBean>();
			GirdDropDownAdapter btnAdapter = null;
			int index = 0;
			
			// If searchType matches none of the four types, btnAdapter stays null and items stays
			// empty, so nothing is highlighted.
			if (AppConfig.searchType.equals("price")) {
				btnAdapter = priceAdapter;
				items = priceItems;
			} else if (AppConfig.searchType.equals("range")) {
				btnAdapter = rangeAdapter;
				items = rangeItems;
			} else if (AppConfig.searchType.equals("state")) {
				btnAdapter = stateAdapter;
				items = stateItems;
			} else if (AppConfig.searchType.equals("type")) {
				btnAdapter = typeAdapter;
				items = typeItems;
			}
			
			// index counts items until a value equals searchValue; for example, searchType "range"
			// with searchValue "10" stops at index 2, the 10 km item.
			for(SelectBean b:items){
				if(b.getVal().equals(AppConfig.searchValue)){
					break;
				}
				index ++;
			}
			
			if(btnAdapter!=null){
				btnAdapter.setSelectedPosition(index);
			}
		}
		/******************************************选中之前的搜索条件 end*****************************************/

		
		popupViews.clear();
		popupViews.add(priceView);
		popupViews.add(rangeView);
		popupViews.add(stateView);
		popupViews.add(typeView);




		priceView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The other three lists are reset because the request carries only one
				// selectType/selectVal pair, so only one criterion can be shown as active.
				priceAdapter.setSelectedPosition(position);
				rangeAdapter.setSelectedPosition(0);
				stateAdapter.setSelectedPosition(0);
				typeAdapter.setSelectedPosition(0);
				
				loadStations(priceItems.get(position).getVal(), "price");
				dropDownMenu.closeMenu();
				initialSelection = false;

			}
		});

		rangeView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				priceAdapter.setSelectedPosition(0);
				rangeAdapter.setSelectedPosition(position);
				stateAdapter.setSelectedPosition(0);
				typeAdapter.setSelectedPosition(0);

				
				loadStations(rangeItems.get(position).getVal(), "range");
				dropDownMenu.closeMenu();
				initialSelection = false;
			}
		});

		stateView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				priceAdapter.setSelectedPosition(0);
				rangeAdapter.setSelectedPosition(0);
				stateAdapter.setSelectedPosition(position);
				typeAdapter.setSelectedPosition(0);

				
				loadStations(stateItems.get(position).getVal(), "state");
				dropDownMenu.closeMenu();
				initialSelection = false;
			}
		});

		typeView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				priceAdapter.setSelectedPosition(0);
				rangeAdapter.setSelectedPosition(0);
				stateAdapter.setSelectedPosition(0);
				typeAdapter.setSelectedPosition(position);
				
				loadStations(typeItems.get(position).getVal(), "type");
				dropDownMenu.closeMenu();
				initialSelection = false;
			}
		});

		// The list under the menu, backed by stations through stationAdapter.
		ListView contentView = new ListView(activity);
		contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		stationAdapter = new StationListAdapter2(stations, activity);
		contentView.setAdapter(stationAdapter);

		// 初始化dropDownMenu
		dropDownMenu.setup(Arrays.asList(filterTitles), popupViews, contentView);

	}

	
	
	
	/**
	 * The what codes are 0 when the reply equals ApiClient.errorMessage (shown as the toast), 1
	 * for an empty reply or a parse failure, and 2 for success with the rows in obj.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(activity, ApiClient.errorMessage, Toast.LENGTH_SHORT)
						.show();
				break;
			case 1:
				Toast.makeText(activity, R.string.request_error,
						Toast.LENGTH_SHORT).show();
				break;
			case 2:
				// The worker's rows replace the shown list here, on the UI thread.
				stations.clear();
				stations.addAll((List<StationBean>) msg.obj);
				if (stationAdapter != null)
					stationAdapter.notifyDataSetChanged();
				break;
			}
		}
	};

	private void loadStations(final String value, final String type) {
		// The search runs only when the location state is "0"; any other value shows the toast and
		// leaves the current list unchanged.
		if (!"0".equals(AppConfig.getLocationState())) {// 定位失败
			Toast.makeText(activity, "定位失败，请检查GPS或网络！", Toast.LENGTH_LONG)
					.show();
		} else {
			Runnable runnable = new Runnable() {

				@Override
				public void run() {

					// The location string holds longitude then latitude, split on ";"; index 0 is
					// sent as position_x and index 1 as position_y.
					String[] positions = AppConfig.getLocation().split(";");// 经,纬

					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("loginName", AppConfig
							.getLoginId()));
					params.add(new BasicNameValuePair("selectType", type));
					params.add(new BasicNameValuePair("selectVal", value));
					params.add(new BasicNameValuePair("position_x",
							positions[0]));
					params.add(new BasicNameValuePair("position_y",
							positions[1]));

					String jsonStr = ApiClient.request("searchstation", params);

					Message msg = messageHandler.obtainMessage();

					// This is checked before the emptiness test, so an error text from ApiClient
					// is reported as itself and not as a generic request error.
					if (ApiClient.errorMessage.equals(jsonStr)) {
						msg.what = 0;
					} else if (StringUtils.isEmpty(jsonStr)) {
						msg.what = 1;
					} else {
						try {
							String strX, strY;

							// The position is read again here for the distance; latitude (index 1)
							// and longitude (index 0) are passed in the order formatDistance
							// expects, and the station's stY and stX are passed the same way.
							String[] currentPositions = AppConfig.getLocation().split(";");// 经,纬

							// A station with an empty stX/stY keeps "" as its distance; a non-numeric
							// one throws in Double.valueOf and makes the whole result a request error
							// (what = 1).
							List<Map> lst = (List<Map>) JSON.parse(jsonStr);
							List<StationBean> rows = new ArrayList<StationBean>();
							for (Map map : lst) {
								strX = toText(map.get("stX"));
								strY = toText(map.get("stY"));
								String distance = "";
								if (!StringUtils.isEmpty(strX) && !StringUtils.isEmpty(strY)) {
									distance = formatDistance(Double.valueOf(currentPositions[1]),
											Double.valueOf(currentPositions[0]),
											Double.valueOf(strY), Double.valueOf(strX));
								}
								StationBean sb = new StationBean(
										toText(map.get("stId")),
										toText(map.get("stName")),
										toText(map.get("stAddress")),
										toText(map.get("stPrice")),
										toText(map.get("stAllGrade")),
										toText(map.get("stRealGrade")),
										toText(map.get("stType")),
										toText(map.get("stCollect")), strX,
										strY, toText(map.get("zlNum")),
										toText(map.get("zlState")),
										toText(map.get("jlNum")),
										toText(map.get("jlState")),
										distance);
								rows.add(sb);
							}
							
							// Only range searches are reordered, ascending by the "stRange"
							// property; every other search keeps the server's order.
							if("range".equals(type)){
								//如果是按照距离，进行排序
								ListSorter<StationBean> sorter = new ListSorter<StationBean>();
								sorter.sort(rows, "stRange", "asc");
							}

							// The rows are built in a separate list on the worker thread, so the
							// shared stations list is touched only in the handler on the UI
							// thread.
							msg.obj = rows;
							msg.what = 2;
						} catch (Exception e) {
							msg.what = 1;
						}
					}

					messageHandler.sendMessage(msg);
				}
			};
			new Thread(runnable).start();
		}

	}

	/**
	 * Maps missing JSON fields to "", so StationBean never receives null and a missing coordinate
	 * counts as empty in the distance check.
	 */
	private String toText(Object obj) {
		return obj == null ? "" : obj.toString();
	}

	// 求弧度
	private double toRadians(double d) {
		return d * Math.PI / 180;
	}

	/**
	 * Haversine distance on a sphere with the equatorial radius of 6378137 m, rounded to whole
	 * metres and returned as kilometres with two decimals. For example, 1234.4 m rounds to 1234
	 * and is formatted as "1.23"; identical points give "0.00". DecimalFormat uses the default
	 * locale, so the decimal separator can differ.
	 */
	public String formatDistance(double lat1, double lon1, double lat2,
			double lon2) {
		double radGlat1 = toRadians(lat1);
		double radGlat2 = toRadians(lat2);
		double a = radGlat1 - radGlat2;
		double b = toRadians(lon1) - toRadians(lon2);
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radGlat1) * Math.cos(radGlat2)
				* Math.pow(Math.sin(b / 2), 2)));
		s = Math.round(s * 6378137); // 地球赤道半径（米）
		return new DecimalFormat("#0.00").format((float) s / 1000);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Marks this fragment as the current one in MainActivity each time it becomes visible.
		MainActivity.currFragTag = "充电桩列表";
	}

	@Override
	public void onStop() {
		// Closes an open dropdown before stopping, so it is not still open when the fragment
		// returns.
		if (dropDownMenu.isMenuOpen()) {
			dropDownMenu.closeMenu();
		}
		super.onStop();
	}

}
