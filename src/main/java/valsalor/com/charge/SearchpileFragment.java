/*
 * Shows charging stations on a Baidu map, grouped by a cluster manager, and lets the user open a
 * station's details, draw a driving route to it or start navigation. bindViews must run before
 * initMap, because initMap registers its listeners on the map that bindViews takes from the view.
 * Each time the map finishes loading or stops moving, a background thread asks the server for the
 * stations inside the visible bounds. The reply goes to the handler, which rebuilds the cluster
 * items. Tapping a station highlights it with a marker, fetches its details the same way, and
 * fills the info window.
 */
package valsalor.com.charge;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.clusterutil.clustering.Cluster;
import com.baidu.mapapi.clusterutil.clustering.ClusterItem;
import com.baidu.mapapi.clusterutil.clustering.ClusterManager;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.overlayutil.OverlayManager;
import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.BikingRouteResult;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.IndoorRouteResult;
import com.baidu.mapapi.search.route.MassTransitRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;

import valsalor.com.util.AppConfig;
import valsalor.com.util.ApiClient;
import valsalor.com.util.NumberUtil;
import valsalor.com.util.StringUtils;
import valsalor.com.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SearchpileFragment extends BaseFragment {
	private static final String TAG = SearchpileFragment.class.getSimpleName();
	
	/**
	 * Kept so the click handlers can switch fragments and start navigation; it is also published
	 * through AppConfig.
	 */
	private MainActivity mainActivity;
	
	private TextureMapView mapView;
	private BaiduMap baiduMap;	
	private MapStatus mapStatus;
	private ClusterManager<StationItem> clusterManager;
	
	private LinearLayout infoWindow;
	private LinearLayout stationZlDiv;
	private LinearLayout stationJlDiv;
	private TextView stationNameView;
	private TextView stationZlView;
	private TextView stationJlView;
	private ImageView stationIconView;
	private ImageView infoWindowCloseButton;
	private LinearLayout stationInfoButton;
	private LinearLayout driverLineButton;
	private LinearLayout navigationMapButton;
	/**
	 * Driving-route searcher whose results arrive in the listener built in initMap; it is
	 * destroyed in onDestroyView.
	 */
	RoutePlanSearch routePlanSearch = null;
	/**
	 * The first route line of the latest successful driving search.
	 */
	RouteLine routeLine = null;
	/**
	 * The overlay currently drawing a route, kept so the next route can remove it before adding
	 * its own.
	 */
	OverlayManager overlayManager = null;
	
	/**
	 * Highlight marker for the selected station; it is removed and re-added on each selection and
	 * removed when the info window closes.
	 */
	private Marker selectedMarker;
	private StationItem selectedStation;
	/**
	 * Id of a station chosen outside this map, matched against each loaded list; -1 means none.
	 */
	private int selectedStationId = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainActivity = (MainActivity)getActivity();
		AppConfig.mainActivity = mainActivity;
		// The map SDK is initialized before the layout holding the map view is inflated, since
		// that view needs the SDK ready when it is built.
		SDKInitializer.initialize(mainActivity.getApplicationContext());
		View layout = inflater.inflate(R.layout.searchpile_layout, container, false);
		bindViews(layout);
		initMap();
		return layout;
	}
	
	/**
	 * One listener serves the close, details, route and navigation buttons, telling them apart by
	 * view id.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.info_window_close:
					infoWindow.setVisibility(View.GONE);
					if (selectedMarker != null) selectedMarker.remove();
					break;
				case R.id.station_info:
					// The details screen reads the chosen station from AppConfig as a string id,
					// so it is stored before the fragment is switched.
					AppConfig.selectedStationId = "" + selectedStation.getId();
					mainActivity.showFragment("充 电 站");
					break;
				case R.id.driver_line:
					// A location state of "0" is the only case treated as a valid fix; anything
					// else shows the location-failure toast.
					if("0".equals(AppConfig.getLocationState())){
						// The stored location is "longitude;latitude", so arr[1] becomes the
						// latitude and arr[0] the longitude of the start point.
						String[] arr = AppConfig.getLocation().split(";");
						PlanNode startNode = PlanNode.withLocation(new LatLng(Double.valueOf(arr[1]), Double.valueOf(arr[0])));
						PlanNode endNode = PlanNode.withLocation(selectedStation.getPosition());
						// The result comes back asynchronously in onGetDrivingRouteResult.
						routePlanSearch.drivingSearch(new DrivingRoutePlanOption().from(startNode).to(endNode));
					} else {
						Toast.makeText(mainActivity, "定位失败，请检查GPS或网络！", Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.navigation_map:
					if("0".equals(AppConfig.getLocationState())){
						LatLng pos = selectedStation.getPosition();
						// navigateToStation takes longitude first, the reverse of LatLng's order.
						mainActivity.navigateToStation(pos.longitude, pos.latitude);
					}else {
						Toast.makeText(mainActivity, "定位失败，请检查GPS或网络！", Toast.LENGTH_LONG).show();
			        }
					break;
				default:
					break;
			}
		}
	};

	private void bindViews(View layout) {
		mapView = (TextureMapView) layout.findViewById(R.id.id_bmapView);
		infoWindow = (LinearLayout) layout.findViewById(R.id.info_window);
		stationZlDiv = (LinearLayout) layout.findViewById(R.id.station_zl_div);
		stationJlDiv = (LinearLayout) layout.findViewById(R.id.station_jl_div);
		stationNameView = (TextView) layout.findViewById(R.id.station_name);
		stationZlView = (TextView) layout.findViewById(R.id.station_zl);
		stationJlView = (TextView) layout.findViewById(R.id.station_jl);
		stationIconView = (ImageView) layout.findViewById(R.id.station_icon);
		infoWindowCloseButton = (ImageView) layout.findViewById(R.id.info_window_close);
		infoWindowCloseButton.setOnClickListener(clickListener);
		stationInfoButton = (LinearLayout) layout.findViewById(R.id.station_info);
		stationInfoButton.setOnClickListener(clickListener);
		driverLineButton = (LinearLayout) layout.findViewById(R.id.driver_line);
		driverLineButton.setOnClickListener(clickListener);
		
		navigationMapButton = (LinearLayout) layout.findViewById(R.id.navigation_map);
		navigationMapButton.setOnClickListener(clickListener);
		
		// The camera starts at zoom 10, centred on either the configured location or the station
		// selected elsewhere in the app.
		if(!AppConfig.isStationSelected())
		{
			mapStatus = new MapStatus.Builder().target(new LatLng(NumberUtil.parseDouble(AppConfig.latitude, 36.692785), NumberUtil.parseDouble(AppConfig.longitude, 117.296247))).zoom(10).build();
		} else {
			mapStatus = new MapStatus.Builder().target(new LatLng(NumberUtil.parseDouble(AppConfig.getSelectedLatitude(), 36.692785), NumberUtil.parseDouble(AppConfig.getSelectedLongitude(), 117.296247))).zoom(10).build();
		}
		baiduMap = mapView.getMap();
		baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(mapStatus));
		// Tilt and rotation are turned off, so the map stays flat and north-up.
		baiduMap.getUiSettings().setOverlookingGesturesEnabled(false);
		baiduMap.getUiSettings().setRotateGesturesEnabled(false);
	}

	private void initMap() {
		routePlanSearch = RoutePlanSearch.newInstance();
		OnGetRoutePlanResultListener listener = new OnGetRoutePlanResultListener(){   
		     public void onGetWalkingRouteResult(WalkingRouteResult result) {}
		     public void onGetTransitRouteResult(TransitRouteResult result) {}
		     public void onGetMassTransitRouteResult(MassTransitRouteResult result) {}  
		     public void onGetDrivingRouteResult(DrivingRouteResult result) {  
		         // A null result or any error code ends here with a toast, and nothing already on
		         // the map changes.
		         if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR ){//检索结果错误
		        	Toast.makeText(mainActivity, "抱歉，未找到结果", Toast.LENGTH_SHORT).show();  
		        	return;
		         }  
		         if (result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR){//地址有歧义
		         }else if(result.error == SearchResult.ERRORNO.NO_ERROR){//正常结果  
		             // Only the first of the returned route lines is drawn.
		             if(result.getRouteLines().size() >= 1 ){
		                 routeLine = result.getRouteLines().get(0);
		                 // The previous route, if any, is taken off the map first.
		                 if (overlayManager != null) overlayManager.removeFromMap();
		                 DrivingRouteOverlay overlay = new DrivingOverlay(baiduMap);
		                 overlayManager = overlay;
		                 // This replaces the cluster manager as the map's marker-click listener;
		                 // DrivingOverlay hands the taps back to it.
		                 baiduMap.setOnMarkerClickListener(overlay);
		                 overlay.setData(result.getRouteLines().get(0));
		                 overlay.addToMap();
		                 overlay.zoomToSpan();
		             } else {  
		                 Log.d("route result", "结果数<0");
		                 return;  
		             }  
		         }  
		     }  
		     public void onGetIndoorRouteResult(IndoorRouteResult result) {}  
		     public void onGetBikingRouteResult(BikingRouteResult result) {}
		};
		
		routePlanSearch.setOnGetRoutePlanResultListener(listener);
		
		// Built after bindViews has set baiduMap, since the cluster manager adds its markers to
		// that map.
		clusterManager = new ClusterManager<StationItem>(mainActivity, baiduMap);

		baiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
			@Override
			public void onMapLoaded() {
				loadStations();
			}
		});
		baiduMap.setOnMapRenderCallbadk(new BaiduMap.OnMapRenderCallback() {
			@Override
			public void onMapRenderFinished() {
			}
		});
		baiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
			@Override
			public void onMapStatusChangeStart(MapStatus mapStatus) {
			}

			@Override
			public void onMapStatusChangeFinish(MapStatus mapStatus) {
				// Loaded once the move is over, so the new viewport's bounds are used.
				loadStations();
			}

			@Override
			public void onMapStatusChange(MapStatus mapStatus) {
				// Clusters are recomputed on every camera step, while new data is only fetched
				// once the move finishes.
				clusterManager.onMapStatusChangeDeal(mapStatus);
			}
		});

		// The cluster manager gets marker taps until a route is drawn, when DrivingOverlay takes
		// over and forwards them to it.
		baiduMap.setOnMarkerClickListener(clusterManager);
		clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<StationItem>() {
			@Override
			public boolean onClusterClick(Cluster<StationItem> cluster) {
				// Returning false leaves the cluster tap unconsumed.
				return false;
			}
		});
		clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener() {
			@Override
			public boolean onClusterItemClick(ClusterItem clusterItem) {
				return selectStation((StationItem) clusterItem);
			}

			// Records the tapped station, highlights it and starts loading its details; the info
			// window opens only when those details arrive.
			public boolean selectStation(StationItem station) {
				selectedStation = station;

				updateSelectedMarker();
				loadStationInfo(station.getId());
				return false;
			}
		});
	}


	/**
	 * Written by the details loader thread and read by the handler's info case.
	 */
	String stationInfoJson="";
	// The number of the latest station list load; replies of earlier loads are dropped.
	private int stationListLoad = 0;
	/**
	 * Created without a looper, the handler is bound to the thread that constructs the fragment,
	 * and its UI updates run there.
	 */
	@SuppressLint("HandlerLeak") private Handler handler = new Handler() {
        // The list loader puts its reply and load number in the message. The info case parses the
        // shared JSON field, so it sees the most recently stored response.
        public void handleMessage(android.os.Message msg) {
        	// A reply that is not the expected JSON shows the request error.
        	try {
	        	switch (msg.what) {
					case 1:
						// Stale replies are dropped: if loads 3 and 4 are both in flight, the
						// reply tagged 3 is ignored once stationListLoad is 4.
						if (msg.arg1 != stationListLoad) break;
						List<Map> result = (List<Map>)JSON.parse((String) msg.obj);
						List<StationItem>  items = new ArrayList<StationItem>();
						for(Map m : result)
						{
							// Coordinates arrive as strings, x the longitude and y the latitude,
							// which is why LatLng takes y first.
							String x = (String)m.get("x");
							String y = (String)m.get("y");
							int id = (Integer)m.get("stationId");
							StationItem item = new StationItem( new LatLng(Double.valueOf(y), Double.valueOf(x)) , id);
							// When a station was picked elsewhere, the load that contains its id
							// selects it. Clearing the flag stops later loads from selecting it
							// again, and the camera moves and its details load.
							if(AppConfig.isStationSelected()){
								selectedStationId = Integer.valueOf(AppConfig.selectedStationId);//选中充电站ID
								if ((selectedStationId > -1) && (selectedStationId == id))
								{
									selectedStation = item;
									AppConfig.setStationSelected(false);
									updateSelectedMarker();
									loadStationInfo(selectedStationId);
								}
							} else {
								selectedStationId = -1;//选中充电站ID
							}
							items.add(item);
						}
						// The whole item set is replaced rather than merged, then clustered again
						// for the current camera so the markers redraw at once.
						clusterManager.clearItems();
						clusterManager.addItems(items);
						clusterManager.onMapStatusChangeDeal(baiduMap.getMapStatus());
						break;
					case 2:
						Map info = (Map)JSON.parse(stationInfoJson);
						String stationName = (String)info.get("name");
						int stationType = (Integer)info.get("type");
						int zlNum = (Integer)info.get("znum");
						int jlNum = (Integer)info.get("jlZnum");
						int zlFree = (Integer)info.get("kxcdz");
						int jlFree = (Integer)info.get("jlKxcdz");
						// Type 1 shows only the DC row, type 2 only the AC row, and any other
						// value shows both.
						if (stationType == 1) {
							stationJlDiv.setVisibility(View.GONE);
							stationZlDiv.setVisibility(View.VISIBLE);
						} else if (stationType == 2) {
							stationJlDiv.setVisibility(View.VISIBLE);
							stationZlDiv.setVisibility(View.GONE);
						} else {
							stationJlDiv.setVisibility(View.VISIBLE);
							stationZlDiv.setVisibility(View.VISIBLE);
						}		
						stationNameView.setText(stationName);
						stationZlView.setText("直流:充电桩:" + zlNum + "    空闲:" + zlFree + "  ");	
						stationJlView.setText("交流:充电桩:" + jlNum + "    空闲:" + jlFree + "  ");
						// The full icon appears only when both free counts are at most zero; with
						// zlFree 0 and jlFree 2 the free icon is shown.
						if ((zlFree <= 0) && (jlFree <= 0)) {
							stationIconView.setImageDrawable(getResources().getDrawable(R.drawable.icon_full_w));
						} else {
							stationIconView.setImageDrawable(getResources().getDrawable(R.drawable.icon_empty_w));
						}
						infoWindow.setVisibility(LinearLayout.VISIBLE);
						break;
					case 98:
						Toast.makeText(mainActivity, ApiClient.errorMessage, Toast.LENGTH_SHORT).show();
						break;
					case 99:
						Toast.makeText(mainActivity, R.string.request_error, Toast.LENGTH_SHORT).show();
						break;
				}
        	} catch (Exception e) {
        		Toast.makeText(mainActivity, R.string.request_error, Toast.LENGTH_SHORT).show();
        	}
        }
    };
    
	private void loadStations() {
		// The number is taken on the calling thread before the request starts, so each reply
		// carries the load it belongs to.
		final int load = ++stationListLoad;
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				int bottom = mapView.getBottom();
				int top = mapView.getTop();
				int right = mapView.getRight();
				int left = mapView.getLeft();

				// The view's top-right and bottom-left corners are projected to map coordinates to
				// form the bounding box sent to the server.
				LatLng topRight = baiduMap.getProjection().fromScreenLocation(new Point(right, top));
				LatLng bottomLeft = baiduMap.getProjection().fromScreenLocation(new Point(left, bottom));

				float zoom = mapView.getMap().getMapStatus().zoom;
				double minLon = bottomLeft.longitude;
				double maxLon = topRight.longitude;
				double minLat = bottomLeft.latitude;
				double maxLat = topRight.latitude;

				Message msg = new Message();
				
				List<NameValuePair> params = new ArrayList<>();
			    // The zoom is rounded to a whole level, so 12.6 is sent as "13".
			    params.add(new BasicNameValuePair("zoom", Math.round(zoom) + ""));
			    params.add(new BasicNameValuePair("minX", minLon + ""));
			    params.add(new BasicNameValuePair("maxX", maxLon + ""));
			    params.add(new BasicNameValuePair("minY", minLat + ""));
			    params.add(new BasicNameValuePair("maxY", maxLat + ""));
			    String stationListJson = ApiClient.request("getstationlist", params);
			    msg.obj = stationListJson;
			    msg.arg1 = load;

				// A reply equal to ApiClient.errorMessage is a failure and becomes case 98. An
				// empty reply leaves what at 0, which the handler ignores.
				if (ApiClient.errorMessage.equals(stationListJson)) {
					msg.what = 98;
	            } else if (!StringUtils.isEmpty(stationListJson)) {
	            	msg.what = 1;
	            }

				handler.sendMessage(msg);
			}
		};
		new Thread(runnable).start();
	}
	

	private void loadStationInfo(final int stationId) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				
				List<NameValuePair> params = new ArrayList<>();
			    params.add(new BasicNameValuePair("stationId", stationId + ""));
			    // The reply goes into the shared field rather than the message, and case 2 parses
			    // whatever that field holds when it runs.
			    stationInfoJson = ApiClient.request("getstationapp", params);

				// Unlike the list loader, an empty reply here is reported as case 99.
				if (ApiClient.errorMessage.equals(stationInfoJson)) {
					msg.what = 98;
	            } else if(StringUtils.isEmpty(stationInfoJson)) {
	            	msg.what = 99;
	            } else {
	            	msg.what = 2;
	            }
				handler.sendMessage(msg);
			}
		};
		new Thread(runnable).start();
	}

    /**
     * The last station id the camera was moved for, so repeated selections with the same id don't
     * animate again.
     */
    int lastStationId = -1;
	private void updateSelectedMarker() {
		// The camera moves to zoom 13 only when selectedStationId differs from lastStationId. The
		// highlight marker is replaced on every call.
		if (lastStationId != selectedStationId)
		{
			lastStationId = selectedStationId;
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(selectedStation.getPosition(), 13);
			baiduMap.animateMapStatus(u);
		}
		

		if (selectedMarker != null) selectedMarker.remove();
		BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_point_select);
		// The high z-index keeps the highlight above overlays drawn with lower values.
		MarkerOptions option = new MarkerOptions().position(selectedStation.getPosition()).icon(bitmap).zIndex(9).draggable(true);
		selectedMarker = (Marker) baiduMap.addOverlay(option);
	}
	
	@Override
	public void onDestroyView() {
		// The route search and the map view hold the map SDK's native resources.
		routePlanSearch.destroy();
		mapView.onDestroy();
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		// Tells the activity which screen is showing each time this fragment comes back.
		MainActivity.currFragTag = "地 图 寻 桩";
		super.onResume();
	}
	
	/**
	 * Draws the driving route with its own start and end icons.
	 */
	private class DrivingOverlay extends DrivingRouteOverlay {

        public DrivingOverlay(BaiduMap baiduMap) {
            super(baiduMap);
        }

        @Override
        public BitmapDescriptor getStartMarker() {
            return BitmapDescriptorFactory.fromResource(R.drawable.icon_st);
        }

        @Override
        public BitmapDescriptor getTerminalMarker() {
            return BitmapDescriptorFactory.fromResource(R.drawable.icon_en);
        }

        @Override
        public boolean onMarkerClick(Marker marker) {
            // A station marker still selects its station while a route is drawn.
            return clusterManager.onMarkerClick(marker);
        }
    }

	/**
	 * Cluster item for one station. An icon id of 0 means none has been set, so the default point
	 * icon is filled in when the bitmap is first requested.
	 */
	public class StationItem implements ClusterItem {
		private final LatLng position;
		private final int stationId;
		private int iconResId = 0;

		public StationItem(LatLng latLng, int id) {
			position = latLng;
			stationId = id;
		}

		@Override
		public LatLng getPosition() {
			return position;
		}

		@Override
		public BitmapDescriptor getBitmapDescriptor() {
			// The default is stored, so later calls reuse it unless setIcon changes it.
			if (iconResId == 0)
				iconResId = R.drawable.icon_point;

			return BitmapDescriptorFactory.fromResource(iconResId);
		}
		
		@Override
		public int getId() {
			return stationId;
		}

		@Override
		public void setIcon(int iconResId) {
			this.iconResId = iconResId;
		}
	}
}
