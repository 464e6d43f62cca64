package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Stand-in for the WeChat SDK's callback: the app's WXPayEntryActivity gets the payment answer.
 */
public interface IWXAPIEventHandler {
    void onResp(BaseResp resp);
}
