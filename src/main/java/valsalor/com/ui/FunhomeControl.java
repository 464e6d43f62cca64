/*
 * A home-screen panel with four shortcut buttons and three promotional entries, each routed to a
 * page of the hosting activity. After inflation it looks up its child views and hands itself to
 * ClickBinder.bind as their click handler; init must then supply the activity and set up the image
 * loader before any click or data arrives. onClick checks login state, and for the collection also
 * registration, before opening a page; setActData fills the three entries and stores their links,
 * which the entry clicks later pass on through AppConfig.webUrl.
 */
package valsalor.com.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import valsalor.com.util.AppConfig;
import valsalor.com.util.ClickBinder;
import valsalor.com.activity.FunctionHomeActivity;
import valsalor.com.activity.MainActivity;
import valsalor.com.bean.NewBean;
import valsalor.com.charge.R;

import java.util.List;

public class FunhomeControl extends LinearLayout implements View.OnClickListener {

	private FunctionHomeActivity activity;

	private LinearLayout mapButton;
	private LinearLayout collectionButton;
	private LinearLayout bookButton;
	private LinearLayout discountsButton;

	private LinearLayout act1Layout;
	private LinearLayout act2Layout;
	private LinearLayout act3Layout;
	private LinearLayout activityLayout;

	private TextView new1Title;
	private ImageView new1Image;
	private TextView new1Name;

	private TextView new2Title;
	private TextView new2Name;
	private ImageView new2Image;

	private TextView new3Title;
	private TextView new3Name;
	private ImageView new3Image;

	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;

	private String act1Link = "";
	private String act2Link = "";
	private String act3Link = "";

	public FunhomeControl(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	@Override
	protected void onFinishInflate() {
		// Children exist only once inflation finishes, so the view lookups happen here rather than
		// in the constructor.
		bindViews();
	}

	/**
	 * Call before setActData, which uses imageLoader and displayOptions, and before any click,
	 * since onClick and promptLogin use activity.
	 */
	public void init(FunctionHomeActivity activity) {
		this.activity = activity;

		// 加载异步加载图片的资源
		imageLoader = ImageLoader.getInstance();
		// The loader gets its default configuration; the display options below show act_def while
		// loading, for an empty address and on failure, and cache images in memory and on disc.
		imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
		// 初始化图片显示的默认配置
		displayOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.act_def)
				.showImageForEmptyUri(R.drawable.act_def)
				.showImageOnFail(R.drawable.act_def).cacheInMemory(true)
				.cacheOnDisc(true).build();

	}

	private void bindViews() {
		mapButton = (LinearLayout) findViewById(R.id.btn_map);
		collectionButton = (LinearLayout) findViewById(R.id.btn_collection);
		bookButton = (LinearLayout) findViewById(R.id.btn_book);
		discountsButton = (LinearLayout) findViewById(R.id.btn_discounts);
		bindActivityViews();
		// Only these seven views are passed; onClick below tells them apart by id.
		ClickBinder.bind(this, mapButton, collectionButton, bookButton,
				discountsButton, act1Layout, act2Layout, act3Layout);
	}

	private void bindActivityViews() {
		activityLayout = (LinearLayout) findViewById(R.id.act_con);
		act1Layout = (LinearLayout) findViewById(R.id.act1_con);
		act2Layout = (LinearLayout) findViewById(R.id.act2_con);
		act3Layout = (LinearLayout) findViewById(R.id.act3_con);

		new1Title = (TextView) findViewById(R.id.new1_title);
		new1Name = (TextView) findViewById(R.id.new1_name);
		new1Image = (ImageView) findViewById(R.id.new1_img);

		new2Title = (TextView) findViewById(R.id.new2_title);
		new2Name = (TextView) findViewById(R.id.new2_name);
		new2Image = (ImageView) findViewById(R.id.new2_img);

		new3Title = (TextView) findViewById(R.id.new3_title);
		new3Name = (TextView) findViewById(R.id.new3_name);
		new3Image = (ImageView) findViewById(R.id.new3_img);

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Read once per click; the map button ignores it.
		boolean loggedIn = AppConfig.isLoggedIn();
		if (id == R.id.btn_map) {
			activity.startMainWithExtra("chargingFunDetail", "地 图 寻 桩");
		} else if (id == R.id.btn_collection) {
			// The collection page needs both login and registration; a logged-in but unregistered
			// user gets the protocol dialog, given the page title, instead of the page.
			if (!loggedIn)
				promptLogin();
			else if (!AppConfig.isRegistered())
				activity.showProtocolDialog("我 的 收 藏");
			else
				activity.startMainWithExtra("chargingFunDetail", "我 的 收 藏");
		} else if (id == R.id.btn_book) {
			if (!loggedIn)
				promptLogin();
			else
				activity.startMainWithExtra("chargingFunDetail", "我 的 预 约");
		} else if (id == R.id.btn_discounts) {
			if (!loggedIn)
				promptLogin();
			else
				activity.startMainWithExtra("chargingFunDetail", "我的优惠券");
		} else if (id == R.id.act1_con) {
			// The links come from setActData, one per entry in data order.
			openDetail(act1Link);
		} else if (id == R.id.act2_con) {
			openDetail(act2Link);
		} else if (id == R.id.act3_con) {
			openDetail(act3Link);
		}

	}

	private void openDetail(String link) {
		// The link travels through the static AppConfig.webUrl, not the intent, so it is set
		// before the page starts.
		AppConfig.webUrl = link;
		activity.startMainWithExtra("chargingFunDetail", "详 细 页 面");
	}

	private void promptLogin() {
		Toast.makeText(activity, "您还未登录，请先登录！", Toast.LENGTH_SHORT).show();
		Intent intent = new Intent(activity, MainActivity.class);
		// Opens the login page directly on MainActivity with the same extra key that
		// startMainWithExtra receives.
		intent.putExtra("chargingFunDetail", "登　　录");
		activity.startActivity(intent);
	}

	public void setActData(List<NewBean> data) {
		// Fewer than three items, or null, hides the whole section; items past the third are
		// ignored.
		if (data != null && data.size() >= 3) {
			activityLayout.setVisibility(View.VISIBLE);
			new1Title.setText(data.get(0).getTitle());
			new1Name.setText(data.get(0).getName());
			// getImageUrl is appended to a fixed host prefix, so it is expected to hold the path
			// part of the address.
			imageLoader.displayImage(
					"http://images.example" + data.get(0).getImageUrl(),
					new1Image, displayOptions);
			act1Link = data.get(0).getLinkUrl();

			new2Title.setText(data.get(1).getTitle());
			new2Name.setText(data.get(1).getName());
			imageLoader.displayImage(
					"http://images.example" + data.get(1).getImageUrl(),
					new2Image, displayOptions);
			act2Link = data.get(1).getLinkUrl();

			new3Title.setText(data.get(2).getTitle());
			new3Name.setText(data.get(2).getName());
			imageLoader.displayImage(
					"http://images.example" + data.get(2).getImageUrl(),
					new3Image, displayOptions);
			act3Link = data.get(2).getLinkUrl();
		} else {
			activityLayout.setVisibility(View.GONE);
		}
	}

}
