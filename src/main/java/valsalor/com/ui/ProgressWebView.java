/*
 * A WebView with a 3 dp horizontal progress bar pinned to its top edge, driven by the page-load
 * progress that its own WebChromeClient receives.
 */
package valsalor.com.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import valsalor.com.util.DisplayUtils;

/**
 * 顶部带加载进度条的 WebView，加载完成后进度条隐藏
 */
@SuppressWarnings("deprecation")
public class ProgressWebView extends WebView {

	private ProgressBar progressBar;

	public ProgressWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		// WebView inherits AbsoluteLayout, so these params are width, height, x and y, placing the
		// bar at the top-left across the full width.
		progressBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, DisplayUtils.dip2px(context, 3), 0, 0));
		addView(progressBar);
		// A later setWebChromeClient call replaces this client, and the bar then stops updating.
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The bar hides at 100 and shows again for any lower value, so a new page load
				// brings it back.
				progressBar.setVisibility(newProgress == 100 ? GONE : VISIBLE);
				progressBar.setProgress(newProgress);
				super.onProgressChanged(view, newProgress);
			}
		});
	}
}
