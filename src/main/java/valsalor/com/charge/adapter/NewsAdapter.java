/*
 * Renders home-page news rows with title, time, a link URL kept in a hidden text view for the
 * click handler, and an image loaded by Universal Image Loader. A missing or failing image shows
 * the act_def drawable, and loaded images are cached in memory and on disc.
 */
package valsalor.com.charge.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import valsalor.com.bean.NewBean;
import valsalor.com.charge.R;

/**
 * 首页新闻列表；每行隐藏的 tv_link_url 存放新闻详细链接，列表的点击事件读取它
 */
public class NewsAdapter extends BeanAdapter<NewBean> {

	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.act_def).showImageOnFail(R.drawable.act_def)
			.cacheInMemory(true).cacheOnDisc(true).build();

	public NewsAdapter(Context context) {
		super(context, null);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The link is rewritten on each bind, because the click handler reads it from the recycled
		// row and not from the item.
		View view = row(convertView, parent, R.layout.news_item);
		NewBean item = items.get(position);
		((TextView) view.findViewById(R.id.tv_news_title)).setText(item.getTitle());
		((TextView) view.findViewById(R.id.tv_news_time)).setText(item.getTime());
		((TextView) view.findViewById(R.id.tv_link_url)).setText(item.getLinkUrl());
		// 图片地址同活动图片，拼在图片服务器地址之后
		ImageLoader.getInstance().displayImage("http://images.example" + item.getImageUrl(),
				(ImageView) view.findViewById(R.id.iv_news_img), options);
		return view;
	}
}
