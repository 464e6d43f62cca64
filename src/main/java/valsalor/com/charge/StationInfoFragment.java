/*
 * Shows one charging station, chosen through AppConfig.selectedStationId: name, address, price,
 * charger counts and states, a rating image, distance from the stored location, and a list of its
 * terminals. loadStation fetches the station on a new thread, builds a StationBean and the
 * terminal rows there, and hands them to a Handler that fills the views. From this screen the user
 * can open a terminal, navigate to the station on the map, toggle it as a favourite or open the
 * feedback page. The favourite and feedback actions require login first. Page changes go through
 * MainActivity.showFragment with a label.
 */
package valsalor.com.charge;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import valsalor.com.util.ApiClient;
import valsalor.com.util.AppConfig;
import valsalor.com.util.Logger;
import valsalor.com.util.StringUtils;
import valsalor.com.activity.MainActivity;
import valsalor.com.bean.StationBean;
import valsalor.com.bean.TerminalBean;
import valsalor.com.charge.adapter.TerminalAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class StationInfoFragment extends BaseFragment {
	/**
	 * Copied from AppConfig.selectedStationId when the view is created, and used by the request
	 * and by both action listeners.
	 */
	private String stationId;
	/**
	 * Mirrors the server's stCollect value, where "0" means not collected. The collect button
	 * flips it to "1" or "0" only after a successful request.
	 */
	String collectState;
	private MainActivity activity;
	private LinearLayout infoLayout;
	private TextView headView, detailView;
	private ImageView collectImage;
	private TextView priceView, typeView,zlcTitleView;
	private TextView zlcView,zlStateView,jlcView,jlStateView, rangeView;
	private LinearLayout jlcLayout;
	private ImageView stationImage;
	private Button navigateButton, feedbackButton;
	private ListView terminalList;

	private StationBean station;
	private TerminalAdapter terminalAdapter;
	/**
	 * Replaced by the handler with the rows from each load, and item clicks index into it.
	 */
	List<TerminalBean> terminals=new ArrayList<TerminalBean>();

	@Override
	public void onResume() {
		super.onResume();
		MainActivity.currFragTag = "充 电 站";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.station_info_layout, container,
				false);
		activity = (MainActivity) this.getActivity();

		stationId = AppConfig.selectedStationId;

		infoLayout = (LinearLayout) view.findViewById(R.id.station_info_div);

		headView = (TextView) view.findViewById(R.id.msg_head_item);
		detailView = (TextView) view.findViewById(R.id.msg_detail_item);
		collectImage = (ImageView) view.findViewById(R.id.collect_img);
		priceView = (TextView) view.findViewById(R.id.msg_price_item);
		typeView = (TextView) view.findViewById(R.id.msg_type_item);

		zlcTitleView=(TextView) view.findViewById(R.id.msg_zlc_title);
		zlcView=(TextView) view.findViewById(R.id.msg_zlc_item);
		zlStateView=(TextView) view.findViewById(R.id.msg_zlstate_item);
		jlcLayout=(LinearLayout) view.findViewById(R.id.msg_jlc_div);
		jlcView=(TextView) view.findViewById(R.id.msg_jlc_item);
		jlStateView=(TextView) view.findViewById(R.id.msg_jlstate_item);
		stationImage = (ImageView) view.findViewById(R.id.img_msg_item);
		rangeView = (TextView) view.findViewById(R.id.range);

		navigateButton = (Button) view.findViewById(R.id.bn_navigate);
		feedbackButton = (Button) view.findViewById(R.id.bn_feedback);

		terminalList=(ListView) view.findViewById(R.id.terminal_listView);

		terminalList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The row index is used directly on terminals. This matches the adapter because
				// the handler sets this list and passes it to it.
				AppConfig.terminalId=terminals.get(position).getId()+"";
				// The terminal id is stored as a string in AppConfig before the terminal page is
				// opened.
				activity.showFragment("充 电 终 端");
			}
		});
		terminalAdapter=new TerminalAdapter(activity);
		terminalList.setAdapter(terminalAdapter);

		loadStation();

		return view;
	}

	private void loadStation() {
		// The info block stays hidden but keeps its space until showStation makes it visible.
		// showLoading is matched by hideLoading at the start of handleMessage.
		infoLayout.setVisibility(View.INVISIBLE);
		activity.showLoading();

		Runnable task = new Runnable() {
			@Override
			public void run() {

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("stationId", stationId));
				params.add(new BasicNameValuePair("loginName", AppConfig.getLoginId()));
				String result = ApiClient.request("getstation", params);
				Logger.log("电站信息：" + result);
				// obtainMessage takes a pooled Message bound to this handler. Every branch below
				// sets what before it is sent.
				Message msg = handler.obtainMessage();


				if (!ApiClient.errorMessage.equals(result)
						&& !StringUtils.isEmpty(result)) {

					try {
						// The reply must be a JSON object. Any other shape throws here, lands in
						// the catch and gives what=0.
						Map<String, Object> stationObject = (Map<String, Object>) JSON.parse(result);
						String x = stringOf(stationObject.get("stX"));
						String y = stringOf(stationObject.get("stY"));
						String distance = "";
						String position= AppConfig.getLocation();
						String[] cxys = position.split(";");
						if (cxys != null && cxys.length == 2 && !StringUtils.isEmpty(x) && !StringUtils.isEmpty(y)) {
							// The stored position is "longitude;latitude", so cxys[1] is passed as
							// latitude. Distance stays "" unless there are exactly two parts and the
							// station has both coordinates. A non-numeric part throws and is caught below.
							distance = calcDistance(Double.valueOf(cxys[1]), Double.valueOf(cxys[0]), Double.valueOf(y), Double.valueOf(x));
						}

						// station is written on this thread before sendMessage, so showStation in
						// the handler reads the finished object. Missing keys become "" through
						// stringOf.
						station =new StationBean(stringOf(stationObject.get("stId")), stringOf(stationObject.get("stName")),
								stringOf(stationObject.get("stAddress")), stringOf(stationObject.get("stPrice")),
								stringOf(stationObject.get("stAllGrade")), stringOf(stationObject.get("stRealGrade")), stringOf(stationObject.get("stType")), stringOf(stationObject.get("stCollect"))
								, x, y,stringOf(stationObject.get("zlNum")),stringOf(stationObject.get("zlState")),
								stringOf(stationObject.get("jlNum")),stringOf(stationObject.get("jlState")), distance);

						//分终端信息
						JSONArray jsonArray = (JSONArray) stationObject.get("terminalInfos");
						// The rows are built here and handed to the UI thread with the message, so a
						// station without terminals shows none. The size check makes the do-while safe.
						List<TerminalBean> rows = new ArrayList<TerminalBean>();
						if(jsonArray!=null&&jsonArray.size()>0){
							int i = 0;
							do {
								// 获取每个对象
								JSONObject jsonObject = jsonArray.getJSONObject(i);
								TerminalBean terminalBean = new TerminalBean();
								terminalBean.setId(jsonObject.getInteger("id"));
								terminalBean.setName(jsonObject.getString("name"));
								terminalBean.setType(jsonObject.getInteger("type"));
								terminalBean.setState(jsonObject.getInteger("state"));
								terminalBean.setTxState(jsonObject.getInteger("txState"));
								rows.add(terminalBean);
								i++;
							} while (i < jsonArray.size());
						}
						// An empty list is sent when terminalInfos is missing, so the handler gets
						// a non-null list for what=1.
						msg.obj = rows;
						msg.what = 1;

					}  catch (Exception e) {
						msg.what = 0;
					}

				} else {
					// 无电站信息
					msg.what = 0;
				}

				handler.sendMessage(msg);
			}
		};

		new Thread(task).start();
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Every result, success or failure, ends the loading indicator started in loadStation.
			activity.hideLoading();
			switch (msg.what) {
			case 0:
				// The failure toast shows ApiClient.errorMessage itself.
				Toast.makeText(activity, ApiClient.errorMessage, Toast.LENGTH_SHORT)
						.show();
				break;
			case 1:
				// The field is replaced before the adapter is updated, so item clicks and adapter
				// rows use the same list.
				terminals = (List<TerminalBean>) msg.obj;
				showStation(station);
				terminalAdapter.setData(terminals);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Fills every view from station and rebinds the click listeners. Each load creates new
	 * listener objects that hold the current stationId and coordinates.
	 */
	private void showStation(StationBean station) {

		infoLayout.setVisibility(View.VISIBLE);

		headView.setText(station.getStName());
		detailView.setText(station.getStAddress());
		feedbackButton.setOnClickListener(new ActionClickListener(stationId));

		// 初始化收藏图标
		int id = !"0".equals(station.getStCollect()) ? R.drawable.icon_collect : R.drawable.icon_uncollect;
		collectImage.setImageResource(id);
		collectState = station.getStCollect();
		collectImage.setOnClickListener(new ActionClickListener(stationId));

		priceView.setText("￥" + station.getStPrice() + "/KWh");
		String stType=station.getStType();
		typeView.setText(stType);
		// Mixed (混合) stations use both rows, DC in the first and AC in the second. AC-only (交流)
		// stations show the AC count in the first row, and every other type shows the DC count
		// there. The second row is INVISIBLE, not GONE, so its space is kept.
		if("混合".equals(stType)){
			zlcTitleView.setText("直流桩");
			zlcView.setText(station.getZlNum());
			zlStateView.setText(statusLabel(station.getZlState()));

			jlcView.setText(station.getJlNum());
			jlStateView.setText(statusLabel(station.getJlState()));
			jlcLayout.setVisibility(View.VISIBLE);
		}else if("交流".equals(stType)){
			zlcTitleView.setText("充电桩");
			zlcView.setText(station.getJlNum());
			zlStateView.setText(statusLabel(station.getJlState()));
			jlcLayout.setVisibility(View.INVISIBLE);
		}else{
			zlcTitleView.setText("充电桩");
			zlcView.setText(station.getZlNum());
			zlStateView.setText(statusLabel(station.getZlState()));
			jlcLayout.setVisibility(View.INVISIBLE);
		}

		// The rating image comes from realGrade/allGrade. allGrade 0 or a ratio below 0.1 gives
		// s0, and bands at 0.3, 0.5, 0.7 and 0.9 give s1 to s5. Example: allGrade 5 and realGrade
		// 3 give 0.6, which is below 0.7, so s3.
		float allGrade=Float.valueOf(station.getStAllGrade());
		float realGrade=Float.valueOf(station.getStRealGrade());
		int gradeImageId=R.drawable.s0;
		if(allGrade!=0&&!(realGrade/allGrade<0.1)){
			if (realGrade/allGrade<0.3) {
				gradeImageId = R.drawable.s1;
			} else if (realGrade/allGrade<0.5) {
				gradeImageId = R.drawable.s2;
			} else if (realGrade/allGrade<0.7) {
				gradeImageId = R.drawable.s3;
			} else if (realGrade/allGrade<0.9) {
				gradeImageId = R.drawable.s4;
			} else {
				gradeImageId = R.drawable.s5;
			}
		}
		stationImage.setImageResource(gradeImageId);

		rangeView.setText(station.getStRange());

		// Built with stX as longitude and stY as latitude, the same order loadStation uses for the
		// distance.
		navigateButton.setOnClickListener(new NavigateClickListener(station
				.getStX(), station.getStY()));
	}

	private String statusLabel(String state){
		// 0:有空闲, 3:故障, 其余为满载
		return "0".equals(state)?"有空闲":"3".equals(state)?"故障":"满载";
	}

	private String stringOf(Object object) {
		// Null becomes "" so a missing JSON key never reaches StationBean as null. Other values
		// are passed as their toString form.
		return object == null ? "" : object.toString();
	}

	/**
	 * Holds the station coordinates captured when showStation ran.
	 */
	private class NavigateClickListener implements View.OnClickListener {

		String longitude;
		String latitude;

		public NavigateClickListener(String longitude, String latitude) {
			this.longitude = longitude;
			this.latitude = latitude;
		}

		@Override
		public void onClick(View v) {

			// States "2" and "3" are location failures, each with its own message. Any other
			// state, including null, goes on to the map.
			String locationStatus = AppConfig.getLocationState();
			if ("2".equals(locationStatus)) {
				Toast.makeText(activity, "定位失败，请检查网络是否通畅!",
						Toast.LENGTH_SHORT).show();
			} else if ("3".equals(locationStatus)) {
				Toast.makeText(activity, "定位失败，请检查是否打开GPS，并添加应用权限!",
						Toast.LENGTH_SHORT).show();
			} else {
				// The station is flagged as selected, and its id and coordinates are stored in
				// AppConfig before the map page is shown.
				AppConfig.setStationSelected(true);
				AppConfig.navigateStationId = AppConfig.selectedStationId;
				AppConfig.setDestination(longitude, latitude);
				activity.showFragment("地 图 寻 桩");
			}
		}

	}

	/**
	 * One class serves both the collect image and the feedback button. onClick branches on the
	 * clicked view's id after the shared login check.
	 */
	private class ActionClickListener implements View.OnClickListener {

		String stationId;

		public ActionClickListener(String stationId) {
			this.stationId = stationId;
		}

		@Override
		public void onClick(View view) {
			if (!AppConfig.isLoggedIn()) {
				Toast.makeText(activity, "您还未登录，请先登录！",
						Toast.LENGTH_SHORT).show();
				activity.showFragment("登　　录");
				return;
			}
			switch (view.getId()) {
			case R.id.collect_img:
				String loginName = AppConfig.getLoginId();
				// The list is final so the worker thread can add the type parameter to it.
				final List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("stationId", stationId));
				params.add(new BasicNameValuePair("loginName", loginName));
				// collectState "0" means not collected. Any other value takes the remove branch.
				// For dealcollect, success is the reply "0". The request runs on a worker thread;
				// its answer is shown on the UI thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						if ("0".equals(collectState)) {
							params.add(new BasicNameValuePair("type", "add"));
							final String result = ApiClient.request("dealcollect", params);
							// Posting to handler runs the result check on the handler's thread,
							// where the icon and the toast can be updated.
							handler.post(new Runnable() {
								public void run() {
									String msg = "添加收藏失败！";
									if("0".equals(result)){
										msg = "添加收藏成功！";
										collectState = "1";
										collectImage.setImageResource(R.drawable.icon_collect);
									}
									Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
								}
							});
						} else {
							params.add(new BasicNameValuePair("type", "del"));
							final String result = ApiClient.request("dealcollect", params);
							handler.post(new Runnable() {
								public void run() {
									String msg = "取消收藏失败！";
									if("0".equals(result)){
										msg = "取消收藏成功！";
										collectState = "0";
										collectImage.setImageResource(R.drawable.icon_uncollect);
									}
									Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				}).start();
				break;
			case R.id.bn_feedback:
				// Writes back the id this listener was built with, then opens the feedback page.
				AppConfig.selectedStationId = stationId;
				activity.showFragment("反馈提交");
				break;
			}
		}
	}

	/**
	 * Converts degrees to radians: 180 gives π.
	 */
	private double toRadians(double d) {
		return Math.PI * d / 180.0;
	}

	/**
	 * 根据经纬度计算两点间的相对距离返回千米
	 *
	 * @param d1 ： 纬度
	 * @param d2 ： 经度
	 * @param d3 ： 纬度
	 * @param d4 ： 经度
	 */
	public String calcDistance(double d1, double d2, double d3, double d4) {
		double r = 6378137.0; //地球半径，米
		double Lat1 = toRadians(d1); //纬度
		double Lat2 = toRadians(d3); //纬度
		double Lon1 = toRadians(d2); //经度
		double Lon2 = toRadians(d4); //经度

		// Haversine formula: a and b combine into the central angle c, and c times the radius in
		// metres gives the distance. Math.round cuts it to whole metres, the float division by
		// 1000 turns it into kilometres, and two decimals are kept. Example: c·r = 1234.4 m rounds
		// to 1234, giving 1.234 km, shown as "1.23".
		double a = Math.pow(Math.sin((Lat1 - Lat2) / 2), 2);
		double b = Math.cos(Lat1) * Math.cos(Lat2) * Math.pow(Math.sin((Lon1 - Lon2) / 2), 2);
		double c = 2 * Math.asin(Math.sqrt(a + b));
		double distance = Math.round(c * r) / 1000f;
		DecimalFormat decimalFormat = new DecimalFormat("#0.00");
		return decimalFormat.format(distance);
	}

}
