/*
 * Shows one feedback entry: the one at AppConfig.getHelpIndex() in AppConfig.helpList, both of
 * which the list screen sets before opening this screen. It fills in the question, the answer if
 * there is one, the type tag with the station name for problems, and the date. It then shows up to
 * three images named in the semicolon-separated imgSrc; each is loaded with Universal Image Loader
 * and opens larger in a dialog when tapped.
 */
package valsalor.com.charge;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import valsalor.com.util.AppConfig;
import valsalor.com.util.StringUtils;
import valsalor.com.activity.MainActivity;
import valsalor.com.bean.HelpBean;

import java.util.ArrayList;
import java.util.List;

public class HelpDetailFragment extends BaseFragment {
	private static final String logTag = HelpDetailFragment.class.getSimpleName();
	private MainActivity activity = null;
	
	/**
	 * Replaced in onCreateView by the list shared through AppConfig.
	 */
	private List<HelpBean> helpList = new ArrayList<HelpBean>();
	
	// 图片
	DisplayImageOptions options;
	ImageLoader imageLoader;
	
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.help_detail_layout, container, false);//反馈详情布局
		activity = (MainActivity) getActivity();
		helpList = AppConfig.helpList;
		
		// 图片
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
		// The logo is shown while loading, for an empty URI and on failure; images are cached in
		// memory and on disc.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.new_logo)
				.showImageForEmptyUri(R.drawable.new_logo)
				.showImageOnFail(R.drawable.new_logo).cacheInMemory(true)
				.cacheOnDisc(true).build();
		
		// The index must lie within the shared list, since get() is called with it directly.
		HelpBean helpBean = helpList.get(AppConfig.getHelpIndex());
		
		TextView requestView = (TextView)view.findViewById(R.id.help_request);

		requestView.setText("问：" + helpBean.getRequest());//问题

		LinearLayout answerDiv = (LinearLayout)view.findViewById(R.id.answer_div);
		TextView answerTextView = (TextView)view.findViewById(R.id.help_answer);
		if (StringUtils.isEmpty(helpBean.getAnswer())) {
			answerDiv.setVisibility(View.GONE);//无解答信息隐藏
		} else {
			answerDiv.setVisibility(View.VISIBLE);
			answerTextView.setText("答：" + helpBean.getAnswer());
		}

		LinearLayout stationInfoDiv = (LinearLayout)view.findViewById(R.id.station_info_div);
		TextView stationNameView = (TextView)view.findViewById(R.id.station_name);
		RadioButton stateView = (RadioButton)view.findViewById(R.id.tv_tag);

		// Only type 1 counts as a suggestion; any other value is shown as a problem together with
		// its station.
		if (helpBean.getType() == 1) {
			stateView.setText("建议");
			stationInfoDiv.setVisibility(View.GONE);//电站信息隐藏
		} else {
			stateView.setChecked(true);
			stateView.setText("问题");
			stationNameView.setText(helpBean.getStationName());//电站名称
			stationInfoDiv.setVisibility(View.VISIBLE);
		}
		// Disabled so the radio button only displays the type and cannot be toggled.
		stateView.setEnabled(false);
		
		TextView dateView = (TextView)view.findViewById(R.id.request_date);
		dateView.setText(helpBean.getDate());//提交时间

		LinearLayout imageShowDiv = (LinearLayout)view.findViewById(R.id.image_showDiv);

		ImageView imageOne = (ImageView)view.findViewById(R.id.image_one);//第一张图片
		ImageView imageTwo = (ImageView)view.findViewById(R.id.image_two);
		ImageView imageThree = (ImageView)view.findViewById(R.id.image_three);//第三张图片

		String imgSrc = helpBean.getImgSrc();

		// For example, imgSrc "a.jpg;b.jpg" splits into two entries, so imageOne and imageTwo are
		// shown and imageThree stays hidden; entries beyond the third are ignored.
		if (!StringUtils.isEmpty(imgSrc)) {
			imageShowDiv.setVisibility(View.VISIBLE);
			imageTwo.setVisibility(View.GONE);
			imageThree.setVisibility(View.GONE);
			// Final so the click listeners below can capture the array; every entry is appended to
			// the same base URL.
			final String[] imgs = imgSrc.split(";");
			imageLoader.displayImage("http://images.example/" + imgs[0], imageOne, options);
			imageOne.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showImageDialog("http://images.example/" + imgs[0]);
				}
			});

			if (imgs.length > 1) {
				imageTwo.setVisibility(View.VISIBLE);
				imageLoader.displayImage("http://images.example/" + imgs[1], imageTwo, options);
				imageTwo.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showImageDialog("http://images.example/" + imgs[1]);
					}
				});
			}

			if (imgs.length > 2) {
				imageThree.setVisibility(View.VISIBLE);
				imageLoader.displayImage("http://images.example/" + imgs[2], imageThree, options);
				imageThree.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showImageDialog("http://images.example/" + imgs[2]);
					}
				});
			}
		}

		return view;
	}
	
	/**
	 * Builds a cancelable dialog, closed by back or by a touch outside, then sets the image layout
	 * as its content after show().
	 */
	public void showImageDialog(String url) {
        final Dialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_show_image, null);
        ImageView imageView = (ImageView)dialogView.findViewById(R.id.show_image);
        imageLoader.displayImage(url, imageView, options);

        dialog.setContentView(dialogView);
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// Marks the detail screen as current in MainActivity.currFragTag on each resume.
		MainActivity.currFragTag = "帮助明细";//反馈明细
	}
}
