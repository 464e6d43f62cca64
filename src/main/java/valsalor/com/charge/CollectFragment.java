/*
 * Shows the logged-in user's collected charging stations. loadCollectedStations posts the login
 * name to "getcollect" on a worker thread, turns the JSON array into StationBean records with a
 * distance from the stored location, and replaces stations. It then posts to handler, which on the
 * main thread hides the loading indicator and either passes stations to stationAdapter or shows
 * ApiClient's error text.
 */
package valsalor.com.charge;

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

import valsalor.com.util.ApiClient;
import valsalor.com.util.AppConfig;
import valsalor.com.util.Logger;
import valsalor.com.util.StringUtils;
import valsalor.com.activity.MainActivity;
import valsalor.com.bean.StationBean;
import valsalor.com.charge.adapter.StationAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CollectFragment extends BaseFragment {

	private MainActivity activity;
	private ListView listView; // 返回的消息列表
	 private StationAdapter stationAdapter; // 返回的消息事件适配

	/**
	 * Replaced as a whole on the worker thread and only then handed to the adapter by handler;
	 * item clicks index into it by position.
	 */
	private List<StationBean> stations = new ArrayList<StationBean>(); // 返回的消息事件

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.collect_layout, container,
				false);
		activity = (MainActivity) getActivity();
		this.fragmentManager = this.getActivity().getFragmentManager();
		this.listView = (ListView) layout.findViewById(R.id.listview_message); 
		this.stationAdapter = new StationAdapter(activity);
		this.listView.setAdapter(this.stationAdapter);
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Toast.makeText(activity, stations.get(position).toString() + "pos=" + position, Toast.LENGTH_SHORT).show();
				
			}
		});
		// 获取收藏站点信息
		loadCollectedStations();
		return layout;
	}
	/**
	 * 获取收藏站点信息
	 */
	private void loadCollectedStations() {
		activity.showLoading();
		Runnable loadTask = new Runnable() {
			@Override
			public void run() {
				// 提交数据
				String url = "getcollect";
				List<NameValuePair> requestData = new ArrayList<NameValuePair>();
				String loginName = AppConfig.getLoginId();
				requestData.add(new BasicNameValuePair("loginName", loginName));
				String data = ApiClient.request(url, requestData);
				Logger.log("请求结果:" + data);
				// An obtained message starts with what 0, so failure is also the result if no
				// branch below sets what.
				Message msg = handler.obtainMessage();
				if (TextUtils.isEmpty(data) || ApiClient.errorMessage.equals(data)) {// 请求出错或超时
					msg.what = 0;
				}else if (!StringUtils.isEmpty(data)) {
					try {
						String currLocation = AppConfig.getLocation();
						// clArr[1] and stY go into the slots the formula uses as latitude, with
						// clArr[0] and stX as longitude. Without a stored location, or for a station
						// with an empty coordinate, the distance stays "".
						String[] clArr = currLocation.split(";");
						// A body that is not a JSON array, or a non-numeric coordinate, throws
						// inside this try. The whole load is then reported as failure instead of
						// skipping one station.
						List<Map> list = (List<Map>) JSON.parse(data);
						List<StationBean> records = new ArrayList<StationBean>();
						for (Map m : list) {
							String stX = toText(m.get("stX"));
							String stY = toText(m.get("stY"));
							String distance = "";
							if (clArr.length == 2 && !StringUtils.isEmpty(stX) && !StringUtils.isEmpty(stY)) {
								distance = calculateDistance(Double.valueOf(clArr[1]),Double.valueOf(clArr[0]), Double.valueOf(stY), Double.valueOf(stX));
							}
							records.add(new StationBean(toText(m.get("stId")), toText(m.get("stName")), toText(m.get("stAddress")),
									toText(m.get("stPrice")), toText(m.get("stAllGrade")), toText(m.get("stRealGrade")),
									toText(m.get("stType")), toText(m.get("stCollect")), stX, stY,
									toText(m.get("zlNum")), toText(m.get("zlState")), toText(m.get("jlNum")), toText(m.get("jlState")),
									distance
									));
						}
						// 更新数据
						stations = records;
						msg.what = 1;
					} catch (Exception e) {
						msg.what = 0;
					}
					
				}
				// 向Handler发送通知
				handler.sendMessage(msg);
			}

		};

		// 运行后台线程
		new Thread(loadTask).start();
		
	}
	/**
	 * Turns null into an empty string so that missing JSON fields never reach StationBean as null;
	 * numbers become their decimal text.
	 */
	private String toText(Object obj){
		return obj == null ? "" : obj.toString();
	}
	// 将角度转换为弧度
	private double toRadians(double degrees) {
		return (degrees * Math.PI) / 180.0;
	}

	/**
	 * 计算两个经纬度之间的距离 默认单位为km，四舍五入两位小数
	 */
	public String calculateDistance(double lat1, double lng1, double lat2, double lng2) {
		// Haversine formula: a and b are the latitude and longitude differences in radians, and s
		// is the central angle, scaled by an Earth radius of 6378137 m. Example: two points 1
		// degree of latitude apart on one meridian give s of about 0.0174533, or 111319.49 m,
		// rounded to 111319, then 111.319 km, formatted as "111.32".
		double laRad1 = toRadians(lat1);
		double laRad2 = toRadians(lat2);

		// 得到两点纬度差
		double a = laRad1 - laRad2;

		double loRad1 = toRadians(lng1);
		double loRad2 = toRadians(lng2);

		double b = loRad1 - loRad2;
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(laRad1) * Math.cos(laRad2)
				* Math.pow(Math.sin(b / 2), 2)));

		s = s * 6378137;// 设置成地球半径
		s = Math.round(s);// 四舍五入
		// Cast to float before dividing, so the km value carries float precision; the two-decimal
		// format hides that.
		s = (float)s/1000;// 设置成KM
		// DecimalFormat uses the default locale, so the separator may be a comma, and it rounds
		// half-even.
		DecimalFormat df = new DecimalFormat("#0.00");// 保留两位小数
		return df.format(s);
	}
	/**
	 * 获取收藏站点信息的处理
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Hidden before the switch, so the indicator goes away on both success and failure.
			activity.hideLoading();
			switch (msg.what) {
			case 0:// 请求失败
				Toast.makeText(activity, ApiClient.errorMessage, Toast.LENGTH_SHORT).show();
				break;
			case 1:// 请求成功
				stationAdapter.setData(stations);
				break;
			}
		};
	};

	
	@Override
	public void onResume() {
		// Stores this screen's label in MainActivity's static currFragTag each time the screen
		// resumes.
		super.onResume();
		MainActivity.currFragTag = "我 的 收 藏";
	}
}
