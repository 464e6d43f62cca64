/*
 * Shows the message that MessageFragment stored in AppConfig.currentMessage before opening the
 * screen tagged "消 息 详 情", the same tag onResume records here. onCreateView binds three text views
 * and fills them once.
 */
package valsalor.com.charge;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import valsalor.com.util.AppConfig;
import valsalor.com.activity.MainActivity;
import valsalor.com.bean.MessageBean;

public class MessageDetailFragment extends BaseFragment {

	private MainActivity activity;
	
	private TextView titleText;
	private TextView timeText;
	private TextView contentText;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.message_detail_layout, container, false);
		activity = (MainActivity)getActivity();
		titleText = (TextView)view.findViewById(R.id.message_title);
		timeText = (TextView)view.findViewById(R.id.message_time);
		contentText = (TextView)view.findViewById(R.id.message_content);
		
		showMessage();
		
		return view;
	}

	private void showMessage(){
		MessageBean message = AppConfig.currentMessage;
		// If no message is set, the views keep their inflated contents.
		if(message != null){
			titleText.setText(message.getMessageName());
			timeText.setText(message.getMessageTime());
			// The content is rendered as HTML, so tags in the text become formatting instead of
			// showing as literal text.
			contentText.setText(Html.fromHtml(message.getMessageContent()));
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MainActivity.currFragTag = "消 息 详 情";
	}
}
