/*
 * Lists the user's messages and opens a chosen message's details. Both loaders show the loading
 * view, post on a new thread and send a code to the handler, which always hides the loading view
 * first. The list thread fills the messages field before sending code 2. The detail thread stores
 * the parsed message in AppConfig.currentMessage before code 3, and the handler then opens the
 * detail screen, which reads that field.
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
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import valsalor.com.util.AppConfig;
import valsalor.com.util.ApiClient;
import valsalor.com.util.StringUtils;
import valsalor.com.activity.MainActivity;
import valsalor.com.bean.MessageBean;
import valsalor.com.charge.adapter.MessageAdapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MessageFragment extends BaseFragment {

	private MainActivity activity;
	
	private ListView messageList; //消息列表
	private MessageAdapter messageAdapter;

	private List<MessageBean> messages = new ArrayList<MessageBean>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.message_layout, container, false);
		activity = (MainActivity)getActivity();
		messageList = (ListView)view.findViewById(R.id.lv_message);
		
		messageList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				
				// The position indexes messages, the same list given to the adapter, so row and
				// message match.
				int messageId =	messages.get(position).getMessageId();//当前选中的消息ID
				loadMessageDetail(messageId);
			}
			
		});
		
		loadMessages();
		
		return view;
	}

	/**********************
	 * 获得消息列表
	 ********************** 
	 */
	private void loadMessages(){
		activity.showLoading();
		final Runnable sendRequest = new Runnable(){
			@Override
			public void run() {
				Message msg = new Message();
				
				List<NameValuePair> nvps = new ArrayList<NameValuePair>(); 
				
				nvps.add(new BasicNameValuePair("userId", AppConfig.getUserId()));
				
				String response = ApiClient.post("getMessageList", nvps);
				// An error marker or an empty reply is treated as a failed request.
				if(ApiClient.errorMessage.equals(response) || StringUtils.isEmpty(response)){
					// 请求异常
					msg.what = 1;
				} else {
					// Clearing first means a reload replaces the old messages instead of appending
					// to them.
					messages.clear();
					JSONArray array = JSON.parseArray(response);
					for(int i = 0;i < array.size(); i++){
						JSONObject obj = array.getJSONObject(i);
						messages.add(new MessageBean(obj));
					}
					msg.what = 2;
				}
				handler.sendMessage(msg);
			}
		};
		
		Thread thread = new Thread(sendRequest);
		thread.start();
	}
	
	/**********************
	 * 获得消息详细内容
	 * @param messageId : 消息ID
	 ********************** 
	 */
	private void loadMessageDetail(final int messageId){
		activity.showLoading();
		final Runnable sendRequest = new Runnable(){
			@Override
			public void run() {
				Message msg = new Message();
				
				List<NameValuePair> nvps = new ArrayList<NameValuePair>(); 
				
				nvps.add(new BasicNameValuePair("userId", AppConfig.getUserId()));
				// The id is sent as a decimal string, so 42 becomes "42".
				nvps.add(new BasicNameValuePair("messageId", "" + messageId));
				
				String response = ApiClient.post("getMessageInfo", nvps);
				if(ApiClient.errorMessage.equals(response) || StringUtils.isEmpty(response)){
					// 请求异常
					msg.what = 1;
				} else {
					JSONObject object = JSON.parseObject(response);
					AppConfig.currentMessage = new MessageBean(object);
					msg.what = 3;
				}
				handler.sendMessage(msg);
			}
		};
		
		Thread thread = new Thread(sendRequest);
		thread.start();
	}

	@SuppressLint("HandlerLeak") private Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            // Hidden before the switch, so the loading view from either loader is removed for
            // every code.
            activity.hideLoading();
            switch (msg.what) {
            case 1: //请求异常
                    Toast.makeText(activity,R.string.request_error, Toast.LENGTH_SHORT).show();
                    break;
            case 2://消息初始化
            	messageAdapter = new MessageAdapter(activity, messages);
    			messageList.setAdapter(messageAdapter);
    			break;
            case 3: //转向消息详情画面
            	// Opens the detail screen only if a message was stored; otherwise a toast reports
            	// that the details could not be loaded.
            	if(AppConfig.currentMessage != null){
            		activity.showFragment("消 息 详 情");
            	} else {
            		Toast.makeText(activity, "获取消息详细数据失败", Toast.LENGTH_SHORT).show();
            	}
            	break;
            }
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		MainActivity.currFragTag = "消 息 中 心";
	}

}
