/*
 * Supplies the home banner's pages. A position maps to an image URL by position modulo the list
 * size, and Universal Image Loader shows it with memory and disc caching. With infinite loop on,
 * the count is Integer.MAX_VALUE so the view can keep scrolling while the images repeat. A tap
 * stores the matching link in AppConfig.webUrl and asks the home activity to open the detail page.
 */
package valsalor.com.charge.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import valsalor.com.activity.FunctionHomeActivity;
import valsalor.com.charge.R;
import valsalor.com.util.AppConfig;

import java.util.List;

/**
 * 首页 banner 的图片（Universal Image Loader 加载，需先初始化；加载失败显示缺省图），点击在“详 细 页 面”打开其链接
 */
public class BannerAdapter extends BaseAdapter {

	private Context context;
	private FunctionHomeActivity activity;
	private List<String> imageUrls;
	/**
	 * Must line up index for index with imageUrls and be at least as long, since a tap reads the
	 * link at the image's index.
	 */
	private List<String> linkUrls;
	private boolean isInfiniteLoop;
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnFail(R.drawable.banner_def).cacheInMemory(true).cacheOnDisc(true).build();

	public BannerAdapter(Context context, FunctionHomeActivity activity, List<String> imageUrls, List<String> linkUrls) {
		this.context = context;
		this.activity = activity;
		this.imageUrls = imageUrls;
		this.linkUrls = linkUrls;
	}

	// 无限循环时位置不封顶，按图片数取余
	public BannerAdapter setInfiniteLoop(boolean isInfiniteLoop) {
		this.isInfiniteLoop = isInfiniteLoop;
		return this;
	}

	@Override
	public int getCount() {
		// Example: with 3 images and loop off the count is 3; with loop on, position 7 shows image
		// 7 % 3 = 1.
		return isInfiniteLoop ? Integer.MAX_VALUE : imageUrls.size();
	}

	@Override
	public Object getItem(int position) {
		// imageUrls must not be empty, because a size of 0 makes the modulo throw
		// ArithmeticException.
		return imageUrls.get(position % imageUrls.size());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only if it is an ImageView; otherwise a fresh one is made.
		ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		final int index = position % imageUrls.size();
		ImageLoader.getInstance().displayImage(imageUrls.get(index), imageView, options);
		// A new listener is set on each bind so that a recycled view opens the link for its
		// current index.
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppConfig.webUrl = linkUrls.get(index);
				activity.startMainWithExtra("chargingFunDetail", "详 细 页 面");
			}
		});
		return imageView;
	}
}
