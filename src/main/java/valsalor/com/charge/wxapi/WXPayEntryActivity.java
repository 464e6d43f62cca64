/*
 * Receives the WeChat Pay result through the SDK's event handler. onCreate and onNewIntent pass
 * their intent to handleIntent, which calls back onResp. errCode 0 means success, -2 means
 * cancelled, and anything else means failure, and each is toasted. A successful top-up (wxPayFrom
 * 1) also makes the main activity go back, and the pay flags are reset before the activity closes.
 */
package valsalor.com.charge.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import valsalor.com.util.AppConfig;

/**
 * 微信支付结果：显示结果后离开。充值（wxPayFrom 1）支付成功时同支付宝一样离开充值页面
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		// When the SDK cannot handle the intent, onResp will not close the activity, so it closes
		// here.
		if (!api.handleIntent(getIntent(), this)) {
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent current for this reused instance.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onResp(BaseResp resp) {
		String outcome = resp.errCode == 0 ? "支付成功" : resp.errCode == -2 ? "支付已取消" : "支付失败";
		Toast.makeText(this, outcome, Toast.LENGTH_SHORT).show();
		// Requires AppConfig.mainActivity to be set; when it is null, the toast still shows but
		// nothing goes back.
		if (resp.errCode == 0 && AppConfig.wxPayFrom == 1 && AppConfig.mainActivity != null) {
			AppConfig.mainActivity.handleBack();
		}
		// Reset on every outcome so a later payment does not carry over the top-up source or the
		// pay mode.
		AppConfig.wxPayFrom = 0;
		AppConfig.payMode = 0;
		finish();
	}
}
