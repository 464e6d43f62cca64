/*
 * Shows a service-agreement page in a ProgressWebView, loaded from a fixed address with
 * AppConfig.serviceProtocolType appended as a query value. Links open in the same WebView, a load
 * error swaps the WebView for an error image, and long presses are consumed. The WebView is
 * destroyed together with the fragment's view.
 */
package valsalor.com.charge;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import valsalor.com.util.AppConfig;
import valsalor.com.activity.MainActivity;
import valsalor.com.ui.ProgressWebView;

public class ServiceFragment extends BaseFragment{

    private MainActivity activity;
    private ProgressWebView webView;
    private ImageView errorImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.service_agreement_layout,container,false);
        // The cast throws ClassCastException unless the host is a MainActivity.
        activity=(MainActivity) this.getActivity();

        webView=(ProgressWebView)view.findViewById(R.id.service_web_view);
        errorImage=(ImageView)view.findViewById(R.id.iv_error);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link here and returning true keeps navigation inside this WebView
                // instead of passing it to another app.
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
                webView.setVisibility(View.GONE);
                errorImage.setVisibility(View.VISIBLE);
            }
        });
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning true marks the long press as handled, so the WebView's default
                // long-press behaviour, such as text selection, does not start.
                return true;
            }
        });

        // Starts with the page shown and the error image hidden. onReceivedError reverses both.
        webView.setVisibility(View.VISIBLE);
        errorImage.setVisibility(View.GONE);
        String urlWeb="http://protocol.example/android/protocol?protocolType="+AppConfig.serviceProtocolType;
        webView.loadUrl(urlWeb);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity.currFragTag= "用户服务协议";
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Called after super, and the WebView must not be used once destroyed.
        webView.destroy();
    }
}
