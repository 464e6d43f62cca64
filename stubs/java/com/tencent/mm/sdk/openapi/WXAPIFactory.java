package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the WeChat SDK's factory (billing). No payment is made: sendReq answers, as the
 * WeChat app would, to the app's <package>.wxapi.WXPayEntryActivity, with errCode -2 (cancelled)
 * unless a test has called answerPaid(notifyUrl); then it first tells that merchant notify URL, as
 * WeChat's servers would, that the prepay id is paid, and answers 0.
 */
public class WXAPIFactory {
    private static final String ERR_CODE = "_wxapi_baseresp_errcode";
    private static String paidNotifyUrl;

    // for tests only; null answers unpaid again
    public static void answerPaid(String notifyUrl) {
        paidNotifyUrl = notifyUrl;
    }

    private static int pay(String prepayId) {
        if (paidNotifyUrl == null) {
            return -2;
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(paidNotifyUrl).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.write(("prepay_id=" + prepayId + "&result_code=SUCCESS").getBytes("UTF-8"));
            out.close();
            conn.getResponseCode();
            conn.disconnect();
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public static IWXAPI createWXAPI(final Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean sendReq(PayReq req) {
                Intent intent = new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity");
                int errCode = pay(req.prepayId);
                context.startActivity(intent.putExtra(ERR_CODE, errCode).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (!intent.hasExtra(ERR_CODE)) {
                    return false;
                }
                BaseResp resp = new BaseResp();
                resp.errCode = intent.getIntExtra(ERR_CODE, -1);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
