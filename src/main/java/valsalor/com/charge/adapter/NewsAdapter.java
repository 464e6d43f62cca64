package valsalor.com.charge.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import valsalor.com.bean.NewBean;
import valsalor.com.charge.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页新闻列表；每行隐藏的 tv_link_url 存放新闻详细链接，列表的点击事件读取它
 */
public class NewsAdapter extends BaseAdapter {

	private Context context;
	private List<NewBean> items = new ArrayList<NewBean>();
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.act_def).showImageOnFail(R.drawable.act_def)
			.cacheInMemory(true).cacheOnDisc(true).build();

	public NewsAdapter(Context context) {
		this.context = context;
	}

	public void setData(List<NewBean> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.news_item, parent, false);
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
