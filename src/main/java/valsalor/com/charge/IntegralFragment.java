/*
 * Shows the user's points balance, points due, point types, points history and redeemable
 * discounts, each fetched by its own worker thread. onCreateView binds the views and calls
 * loadData, which starts four threads; each posts one ApiClient request, turns the reply into a
 * Message code and sends it to the handler. The handler runs on the looper of the thread that
 * built the fragment and is the only code here that touches views. The balance thread passes its
 * result through the integralValue and integralDue fields, while the list threads pass their rows
 * in msg.obj. Both adapters' onDataChanged callbacks call loadData, so all four requests run
 * again.
 */
package valsalor.com.charge;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import valsalor.com.util.AppConfig;
import valsalor.com.util.ApiClient;
import valsalor.com.util.Logger;
import valsalor.com.util.StringUtils;
import valsalor.com.activity.MainActivity;
import valsalor.com.bean.DiscountBean;
import valsalor.com.bean.IntegralTypeBean;
import valsalor.com.bean.UserIntegralBean;
import valsalor.com.charge.adapter.DiscountAdapter;
import valsalor.com.charge.adapter.UserIntegralAdapter;
import valsalor.com.charge.adapter.IntegralTypeAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Listens for clicks on the two panel buttons registered in onCreateView.
 */
public class IntegralFragment extends BaseFragment implements View.OnClickListener {
	
	private static final String TAG = IntegralFragment.class.getSimpleName();
	
	private MainActivity activity;
	private TextView integralText;
	private TextView integralDueText;
	private LinearLayout integralDueLayout;
	
	private LinearLayout baseLayout;
	private ListView integralTypeList; //积分数据
	private IntegralTypeAdapter integralTypeAdapter;
	
	private LinearLayout detailLayout;
	private ListView detailList; //积分历史记录
	private UserIntegralAdapter userIntegralAdapter;
	
	private LinearLayout shopLayout;
	private ListView discountList; //优惠券列表
	private DiscountAdapter discountAdapter;
	
	private List<IntegralTypeBean> integralTypes = new ArrayList<IntegralTypeBean>();
	private List<UserIntegralBean> userIntegrals = new ArrayList<UserIntegralBean>();
	private List<DiscountBean> discounts = new ArrayList<DiscountBean>();
	
	/**
	 * Starts at 0; onClick sets 1 for the shop button and 2 for the history button.
	 */
	private int selectedPanel = 0; // 默认0：基本 积分； 1 积分兑券；2 积分历史
	/**
	 * Written by the loadIntegral worker thread and read by handler case 3, which runs only after
	 * that thread has assigned them; both keep "####" until a successful reply arrives.
	 */
	private String integralValue = "####";
	private String integralDue = "####";
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.integral_layout, container, false);
		activity = (MainActivity)getActivity();
		integralText = (TextView)view.findViewById(R.id.tv_integral);
		integralDueText = (TextView)view.findViewById(R.id.tv_integral_due);
		integralDueLayout = (LinearLayout)view.findViewById(R.id.tv_integral_due_div);
		view.findViewById(R.id.integral_shop).setOnClickListener(this);
		view.findViewById(R.id.integral_detail).setOnClickListener(this);
		
		baseLayout = (LinearLayout)view.findViewById(R.id.integral_base_div);
		integralTypeList = (ListView)view.findViewById(R.id.integral_type_list);
		detailLayout = (LinearLayout)view.findViewById(R.id.integral_detail_div);
		detailList = (ListView)view.findViewById(R.id.integral_detail_list);

		shopLayout = (LinearLayout)view.findViewById(R.id.integral_shop_div);
		discountList = (ListView)view.findViewById(R.id.discount_list);
		
		// Runs on each view creation, so returning to this screen fetches all data again.
		loadData();
		return view;
	}
	
	/**
	 * The four requests run independently, so replies can arrive in any order; each message code
	 * updates only its own views.
	 */
	private void loadData(){
		loadIntegral();
		loadIntegralTypes();
		loadUserIntegrals();
		loadDiscounts();
	}

	@Override
	public void onClick(View v) {
		// Hiding all three panels first means only the chosen panel is visible after a click.
		hidePanels();
		switch (v.getId()) {
		case R.id.integral_shop : // 积分兑券
			selectedPanel = 1;
			shopLayout.setVisibility(View.VISIBLE);
			break;
		case R.id.integral_detail : // 积分历史
			selectedPanel = 2;
			detailLayout.setVisibility(View.VISIBLE);
			break;
		default :
			break;
		}
	}
	
	/**********************
	 * 获得用户的可用积分值和到期积分
	 ********************** 
	 */
	private void loadIntegral(){
		// The request runs on a new thread because Android forbids network calls on the main
		// thread, and the result goes back through the handler because views may be changed only
		// on the thread that owns them.
		final Runnable sendRequest = new Runnable(){
			@Override
			public void run() {
				Message msg = new Message();
				
				List<NameValuePair> nvps = new ArrayList<NameValuePair>(); 
				
				nvps.add(new BasicNameValuePair("userId", AppConfig.getUserId()));
				
				String response = ApiClient.post("getIntegral", nvps);
				// ApiClient.errorMessage works as a marker: when post returns exactly that string,
				// code 1 shows it as a toast.
				if(ApiClient.errorMessage.equals(response)){
					msg.what = 1;
				} else {
					// An empty or unreadable reply is a request error, as a result other than "1" is.
					try {
						// A reply of {"result":"1","integral":"120","integralDue":"30"} sets both
						// fields and sends code 3; if a value arrives as a JSON number, the String
						// cast throws and the catch sends code 2.
						Map<?,?> map = (Map<?,?>)JSON.parse(response);
						String result = (String) map.get("result");
						if("1".equals(result)){
							integralValue =  (String) map.get("integral");
							integralDue = (String) map.get("integralDue");
							msg.what = 3;
						} else {
							msg.what = 2;
						}
					} catch (Exception e) {
						msg.what = 2;
					}
				}
				
				// Each run sends exactly one message, with code 1, 2 or 3.
				handler.sendMessage(msg);
			}
			
		};
		Thread thread = new Thread(sendRequest);
		thread.start();
	}
	
	/**********************
	 * 获得积分类型集合
	 ********************** 
	 */
	private void loadIntegralTypes(){
		final Runnable sendRequest = new Runnable(){
			@Override
			public void run() {
				Message msg = new Message();
				
				List<NameValuePair> nvps = new ArrayList<NameValuePair>(); 
				
				nvps.add(new BasicNameValuePair("userId", AppConfig.getUserId()));
				
				String response = ApiClient.post("getIntegralTypeList", nvps);
				Logger.log("积分类型集合：" + response);
				// An error marker or an empty reply leaves msg.what at 0, which the handler's
				// default case ignores, so no toast appears.
				if(!ApiClient.errorMessage.equals(response) && !StringUtils.isEmpty(response)){
					// The rows are built in a list of this thread; the handler shows it on the main
					// thread. An unreadable reply sends no rows, as a failed request does.
					List<IntegralTypeBean> rows = new ArrayList<IntegralTypeBean>();
					try {
						// The reply must be a top-level JSON array; a JSON object makes parseArray
						// throw, and the catch sends code 0.
						JSONArray array = JSON.parseArray(response);
						for(int i = 0;i < array.size(); i++){
							JSONObject obj = array.getJSONObject(i);
							rows.add(new IntegralTypeBean(obj));
						}
						// The handler replaces the integralTypes reference with this list instead
						// of filling the old one, so the list is never shared while it is being
						// built.
						msg.obj = rows;
						msg.what = 4;
					} catch (Exception e) {
						msg.what = 0;
					}
				}
				handler.sendMessage(msg);
			}
		};
		
		Thread thread = new Thread(sendRequest);
		thread.start();
	}

	/**********************
	 * 获得用户积分记录
	 ********************** 
	 */
	private void loadUserIntegrals(){
		final Runnable sendRequest = new Runnable(){
			@Override
			public void run() {
				Message msg = new Message();
				
				List<NameValuePair> nvps = new ArrayList<NameValuePair>(); 
				
				nvps.add(new BasicNameValuePair("userId", AppConfig.getUserId()));
				
				// Uses the same rules as the point-type request: code 5 carries the rows, and code
				// 0 carries nothing.
				String response = ApiClient.post("getIntegralList", nvps);
				Logger.log("获得用户积分详情集合：" + response);
				if(!ApiClient.errorMessage.equals(response) && !StringUtils.isEmpty(response)){
					// The rows are built in a list of this thread; the handler shows it on the main
					// thread. An unreadable reply sends no rows, as a failed request does.
					List<UserIntegralBean> rows = new ArrayList<UserIntegralBean>();
					try {
						JSONArray array = JSON.parseArray(response);
						for(int i = 0;i < array.size(); i++){
							JSONObject obj = array.getJSONObject(i);
							rows.add(new UserIntegralBean(obj));
						}
						msg.obj = rows;
						msg.what = 5;
					} catch (Exception e) {
						msg.what = 0;
					}
				}
				handler.sendMessage(msg);
			}
		};
		
		Thread thread = new Thread(sendRequest);
		thread.start();
	}
	
	/**********************
	 * 获得可兑换使用的优惠券
	 ********************** 
	 */
	private void loadDiscounts(){
		Runnable sendRequest = new Runnable(){
			@Override
			public void run() {
				Message msg = new Message();
				
				List<NameValuePair> nvps = new ArrayList<NameValuePair>(); 
				
				// This request sends no parameters, unlike the other three, which send userId.
				String response = ApiClient.post("getDiscountList", nvps);
				Logger.log("获得可兑换优惠券集合" + response);
				if(!ApiClient.errorMessage.equals(response) && !StringUtils.isEmpty(response)){
					// The rows are built in a list of this thread; the handler shows it on the main
					// thread. An unreadable reply sends no rows, as a failed request does.
					List<DiscountBean> rows = new ArrayList<DiscountBean>();
					try {
						JSONArray array = JSON.parseArray(response);
						for(int i = 0;i < array.size(); i++){
							JSONObject obj = array.getJSONObject(i);
							// Rows are built with DiscountBean's static factory, not a
							// constructor.
							rows.add(DiscountBean.JSONObjectToBean(obj));
						}
						msg.obj = rows;
						msg.what = 6;
					} catch (Exception e) {
						msg.what = 0;
					}
				}
				handler.sendMessage(msg);
			}
		};
		
		Thread thread = new Thread(sendRequest);
		thread.start();
	}
	
	/**
	 * Code 1 shows the network error text, code 2 the request error string, code 3 the balance,
	 * and codes 4, 5 and 6 install list adapters; code 0 and any other code do nothing.
	 */
	@SuppressLint("HandlerLeak") private Handler handler = new Handler(){
            public void handleMessage(Message msg) {
                    switch (msg.what) {
                    case 1: //网络异常
                    	Toast.makeText(activity, ApiClient.errorMessage, Toast.LENGTH_SHORT).show();
                            break;
                    case 2://请求异常
                    	Toast.makeText(activity, R.string.request_error, Toast.LENGTH_SHORT).show();
                    	break;
                    case 3: //积分显示
                    	integralText.setText(integralValue);
                    	// The due area is shown only when integralDue is non-empty, is not the
                    	// "####" placeholder and parses to a positive number: "30" shows it, while
                    	// "0" or "" hides it.
                    	if(!StringUtils.isEmpty(integralDue) && !"####".equals(integralDue)
                    			&& Integer.valueOf(integralDue) > 0){
                    		integralDueLayout.setVisibility(View.VISIBLE);
                    		integralDueText.setText(integralDue);
                    	} else {
                    		integralDueLayout.setVisibility(View.GONE);
                    	}
                    	break;
                    case 4:
                    	integralTypes = (List<IntegralTypeBean>) msg.obj;
                    	// A new adapter is built for each reply; its onDataChanged reloads all
                    	// four data sets, not just the point types.
                    	integralTypeAdapter = new IntegralTypeAdapter(activity, integralTypes, new IntegralTypeAdapter.OnIntegralTypeActionListener() {
                    		@Override
                    		public void onDataChanged(){
                    			loadData();
                    		}
                    	});
						integralTypeList.setAdapter(integralTypeAdapter);
						break;
                    case 5:
                    	// The unchecked cast relies on loadUserIntegrals sending a List of
                    	// UserIntegralBean with code 5.
                    	userIntegrals = (List<UserIntegralBean>) msg.obj;
                    	userIntegralAdapter = new UserIntegralAdapter(activity, userIntegrals);
						detailList.setAdapter(userIntegralAdapter);
						break;
                    case 6:
                    	discounts = (List<DiscountBean>) msg.obj;
                    	discountAdapter = new DiscountAdapter(activity, discounts, 2, new DiscountAdapter.OnDiscountActionListener() {
							
							@Override
							public void onDataChanged() {
								loadData();
							}
						});
						// Like the other lists, the new adapter replaces the previous one, so rows
						// from an earlier load are not kept.
						discountList.setAdapter(discountAdapter);
						break;
					default:
                    	break;
                    }
            }
	};
	
	/**
	 * 隐藏全部面板
	 */
	private void hidePanels(){
		// Also hides the base panel, which no click shows again.
		baseLayout.setVisibility(View.GONE);
		shopLayout.setVisibility(View.GONE);
		detailLayout.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each time the screen becomes visible, it records its tag in the static
		// MainActivity.currFragTag.
		MainActivity.currFragTag = "我 的 积 分";
	}

}
