/*
 * Shows the page at AppConfig.webUrl in a ProgressWebView, or an error image instead when no URL
 * is set or the load reports an error. Links open inside the same view and long presses are
 * swallowed. Each resume records this page's label in MainActivity.currFragTag, and the WebView is
 * destroyed along with the fragment's view.
 */
package valsalor.com.charge;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import valsalor.com.util.AppConfig;
import valsalor.com.activity.MainActivity;
import valsalor.com.ui.ProgressWebView;

public class BaseWebFragment extends BaseFragment {

	private static final String TAG = BaseWebFragment.class.getSimpleName();
	private ProgressWebView webView;
	private ImageView errorImage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.base_web_layout, container, false);
		webView = (ProgressWebView) view.findViewById(R.id.base_web_web_view);
		errorImage = (ImageView) view.findViewById(R.id.iv_error);
		// Calling loadUrl and returning true keeps every followed link inside this same WebView
		// instead of letting the system pick another app to open it.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Any reported load error swaps the page for the error image. Nothing in this
				// class switches back until onCreateView runs again and resets both visibilities.
				webView.setVisibility(View.GONE);
				errorImage.setVisibility(View.VISIBLE);
			}
		});
		webView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// 使其不响应长按事件
				return true;
			}
		});
		if (TextUtils.isEmpty(AppConfig.webUrl)) {// 没有可加载的地址时显示错误图片
			webView.setVisibility(View.GONE);
			errorImage.setVisibility(View.VISIBLE);
		} else {
			webView.setVisibility(View.VISIBLE);
			errorImage.setVisibility(View.GONE);
			webView.loadUrl(AppConfig.webUrl);
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A static field, so it holds the label of whichever fragment resumed last.
		MainActivity.currFragTag = "详 细 页 面";
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Runs after super, and the WebView must not be touched once destroyed.
		webView.destroy();
	}

}
