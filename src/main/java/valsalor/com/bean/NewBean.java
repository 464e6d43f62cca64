/*
 * Plain holder for five strings, all null until their setter runs. One class serves news, activity
 * and banner items, so any field a given source lacks simply stays null.
 */
package valsalor.com.bean;

/**
 * 新闻、活动、banner 的一条内容
 */
public class NewBean {

	private String title;// 标题
	private String time;// 时间
	private String name;// 名称
	private String imageUrl;// 图片地址
	private String linkUrl;// 详细页面地址

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}
}
