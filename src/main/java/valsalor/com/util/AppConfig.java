/*
 * Static fields shared across screens: login data in userInfo, location, station and terminal
 * selection, charging, payment and page state. Screens write them and later screens read them, so
 * the values last as long as the process and need explicit resets. The getters read userInfo
 * through value, which turns missing keys into "".
 */
package valsalor.com.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valsalor.com.activity.MainActivity;
import valsalor.com.bean.BespeakBean;
import valsalor.com.bean.BespeakSet;
import valsalor.com.bean.BillBean;
import valsalor.com.bean.HelpBean;
import valsalor.com.bean.MessageBean;
import valsalor.com.bean.NewBean;

/**
 * 全局配置及页面之间传递的共享状态
 */
public class AppConfig {
	// 登录用户信息
	public static Map<String, Object> userInfo = new HashMap<String, Object>();

	/**
	 * A static reference to the main activity, reachable from anywhere.
	 */
	public static MainActivity mainActivity;
	public static boolean checkOnResume = true;
	public static boolean needLogin = false;
	public static String jumpTab = "";
	public static String scanCode = "";

	// 未完成的交易
	public static boolean tradeCompleted = true;
	public static Map unfinishedTrade;

	// 城市及定位
	public static String cityName = "济南";
	/**
	 * The city code pairs with the default cityName, and the two must be changed together.
	 */
	public static String cityCode = "370100";
	public static String longitude = "";
	public static String latitude = "";
	/**
	 * Starts at "1", not located. Only setLocation sets "0".
	 */
	private static String locationState = "1";
	private static boolean stationSelected = false;
	private static String selectedLongitude = "";
	private static String selectedLatitude = "";
	public static String navigateStationId = "";

	// 电站、终端
	public static String selectedStationId = "";
	public static String terminalId = "";
	public static String systemId = "";
	/**
	 * -1 before any terminal state is stored.
	 */
	public static int terminalState = -1;
	public static Map<String, String> terminalParams = new HashMap<String, String>();
	public static String searchType = "";
	public static String searchValue = "";

	// 充电
	public static int chargeState = 0;
	public static int chargingFlag = 0;
	public static boolean chargeFinished = false;
	public static boolean needStart = false;
	public static String entrySource = "";
	public static Map<String, String> startInfo = new HashMap<String, String>();
	public static Map<String, String> chargeInfo = new HashMap<String, String>();
	public static Map<String, String> finishInfo = new HashMap<String, String>();

	// 支付
	public static String balance = "";
	public static String tradeType = "";
	public static String payScene = "";
	public static int payMode = 0;
	public static int wxPayFrom = 0;

	// 页面内容
	public static String webUrl = "";
	public static String serviceProtocolType = "";
	public static String feedbackText = "";
	public static List<HelpBean> helpList;
	private static int helpIndex = 0;

	private static int screenWidth;
	private static int screenHeight;

	public static boolean isLoggedIn() {
		// Only a Boolean true counts, so a stored string "true" reads as logged out.
		return Boolean.TRUE.equals(userInfo.get("loginSuccess"));
	}

	public static String getUserId() {
		return value("userId");
	}

	public static String getLoginId() {
		return value("userName");
	}

	public static String getUserName() {
		return value("userXm");
	}

	// 已填写身份信息并同意充电协议
	public static boolean isRegistered() {
		// Because value stringifies, both the string "1" and the integer 1 count as registered.
		return "1".equals(value("regflg"));
	}

	private static String value(String key) {
		Object v = userInfo.get(key);
		// A missing key gives "". Other values pass through String.valueOf, so an Integer 12
		// becomes "12".
		return v == null ? "" : String.valueOf(v);
	}

	// 当前位置，"经度;纬度"
	public static String getLocation() {
		// Before any location is set this returns ";".
		return longitude + ";" + latitude;
	}

	// 定位状态：0 成功，1 未定位，2 网络错误，3 GPS/权限
	public static String getLocationState() {
		return locationState;
	}

	public static void setLocation(String lng, String lat) {
		longitude = lng;
		latitude = lat;
		// Storing coordinates marks the location state as successful ("0").
		locationState = "0";
	}

	public static void setLocationState(String state) {
		// Changing the state leaves the last stored coordinates in place.
		locationState = state;
	}

	public static boolean isStationSelected() {
		return stationSelected;
	}

	// 导航到电站时地图以选中的电站为中心
	public static void setStationSelected(boolean selected) {
		stationSelected = selected;
	}

	public static void setDestination(String lng, String lat) {
		// This is the navigation target, kept apart from the device position in longitude and
		// latitude.
		selectedLongitude = lng;
		selectedLatitude = lat;
	}

	public static String getSelectedLongitude() {
		return selectedLongitude;
	}

	public static String getSelectedLatitude() {
		return selectedLatitude;
	}

	public static int getHelpIndex() {
		return helpIndex;
	}

	public static void setHelpIndex(int index) {
		helpIndex = index;
	}

	public static void setScreenWidth(int width) {
		screenWidth = width;
	}

	public static void setScreenHeight(int height) {
		screenHeight = height;
	}

	// 预约
	public static List<BespeakSet> bespeakSets = new ArrayList<BespeakSet>();
	public static BespeakBean currentBespeak;
	// 钱包
	public static BillBean currentBill;
	// 首页
	public static boolean bannerNeedRefresh = true;
	public static boolean actNeedRefresh = true;
	public static boolean newsNeedRefresh = true;
	public static ArrayList<String> bannerImages = new ArrayList<String>();
	public static ArrayList<String> bannerLinks = new ArrayList<String>();
	public static List<NewBean> actItems = new ArrayList<NewBean>();
	public static List<NewBean> newsItems = new ArrayList<NewBean>();
	public static MessageBean currentMessage;
}
