/*
 * A header bar whose back button, centre title, right-side action and height are set from a page
 * title by setPage, with clicks forwarded to the MainActivity given to setActivity. setPage
 * records the title as currentPage only for pages that show the right button, and the click
 * handler uses currentPage to pick which page the right button switches to.
 */
package valsalor.com.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import valsalor.com.util.AppConfig;
import valsalor.com.activity.MainActivity;
import valsalor.com.charge.R;

public class HeadControlPanel extends LinearLayout {

	private static final int headerColor = Color.rgb(70, 165, 178);

	private MainActivity activity;

	private LinearLayout backButton;
	private LinearLayout rightButton;
	private TextView titleView;
	private TextView rightTitleView;
	private ImageView rightIcon;
	
	private Context context;

	private String currentPage = "";

	public HeadControlPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	protected void onFinishInflate() {
		// 返回按钮
		backButton = (LinearLayout) findViewById(R.id.go_back_btn);

		// 右侧按钮
		rightButton = (LinearLayout) findViewById(R.id.head_right_btn);
		titleView = (TextView) findViewById(R.id.midle_title);
		rightTitleView = (TextView) findViewById(R.id.right_title);
		rightIcon = (ImageView) findViewById(R.id.right_img);

		backButton.setOnClickListener(new ButtonClickListener());
		rightButton.setOnClickListener(new ButtonClickListener());
	}

	public void setActivity(MainActivity activity) {
		this.activity = activity;
	}

	public void setMiddleTitle(String title) {
		titleView.setText(title);
		titleView.setTextSize(20f);
	}
	
	public void setPage(String title) {
		//设置页面的切换按钮
		if (title.equals("地 图 寻 桩")||title.equals("充电桩列表")) {
			currentPage = title;
			// Map and list pages get a right button that toggles between them; its label and icon
			// name the other page.
			if(title.equals("地 图 寻 桩")){
				rightTitleView.setText("列表");
				rightIcon.setBackgroundResource(R.drawable.list_pic);
			}else{
				rightTitleView.setText("地图");
				rightIcon.setBackgroundResource(R.drawable.map_pic);
			}
			rightButton.setVisibility(View.VISIBLE);

		} else if(title.equals("帮助反馈")&&AppConfig.isLoggedIn()){
			// The feedback action appears only for logged-in users; otherwise the button is hidden
			// and currentPage keeps its previous value.
			currentPage = title;
			rightTitleView.setText("反馈");
			rightIcon.setBackgroundResource(R.drawable.edit_pic);
			rightButton.setVisibility(View.VISIBLE);
		}else{
			rightButton.setVisibility(View.INVISIBLE);
		}
		titleView.setVisibility(View.VISIBLE);
		ViewGroup.LayoutParams param = getLayoutParams();
		// These two pages drop the back button and clear the title, and use the header_height_15
		// dimension instead of header_height_70.
		if (title.equals("新 出 行") || title.equals("个 人 中 心")) {
			backButton.setVisibility(View.INVISIBLE);
			titleView.setText("");
			param.height = getResources().getDimensionPixelOffset(
					R.dimen.header_height_15);
		} else {
			backButton.setVisibility(View.VISIBLE);
			param.height = getResources().getDimensionPixelOffset(
					R.dimen.header_height_70);

			// These two titles keep the back button but hide the title text.
			if (title.equals("充 电 站") || title.equals("详 细 页 面")) {
				titleView.setVisibility(View.INVISIBLE);
			} else {
				titleView.setText(title);
			}
		}

	}
	private class ButtonClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.go_back_btn:
				activity.handleBack();
				break;
			case R.id.head_right_btn:
				// Acts on currentPage, which only setPage updates; the button is visible only on
				// the three pages matched here.
				if (currentPage.equals("充电桩列表")) {
					activity.showFragment("地 图 寻 桩");
				}else if (currentPage.equals("地 图 寻 桩")) {
					// Switching from map to list resets the shared search type and value in
					// AppConfig before the list is shown.
					AppConfig.searchType = "";
					AppConfig.searchValue = "";
					activity.showFragment("充电桩列表");
				}else if(currentPage.equals("帮助反馈")){
					AppConfig.feedbackText = "";
					activity.showFragment("反馈提交");
				}
				break;
			}
		}
	}
}
