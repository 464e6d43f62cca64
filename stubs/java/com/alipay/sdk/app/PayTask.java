package com.alipay.sdk.app;

import android.app.Activity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

/**
 * Stand-in for the Alipay SDK's PayTask (billing). No payment is made: pay answers unpaid
 * (resultStatus 6001, cancelled) unless a test has called answerPaid(true). Then it answers 9000
 * and, as Alipay's servers would, tells the order's notify_url that out_trade_no is paid.
 */
public class PayTask {
    private static boolean paid;

    // for tests only
    public static void answerPaid(boolean value) {
        paid = value;
    }

    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo, boolean isShowPayLoading) {
        if (!paid) {
            return "resultStatus={6001};memo={用户中途取消};result={}";
        }
        String tradeNo = "", notifyUrl = "";
        try {
            for (String pair : orderInfo.split("&")) {
                String[] kv = pair.split("=", 2);
                String value = kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "";
                if ("out_trade_no".equals(kv[0])) {
                    tradeNo = value;
                } else if ("notify_url".equals(kv[0])) {
                    notifyUrl = value;
                }
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(notifyUrl).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.write(("out_trade_no=" + tradeNo + "&trade_status=TRADE_SUCCESS").getBytes("UTF-8"));
            out.close();
            conn.getResponseCode();
            conn.disconnect();
        } catch (Exception e) {
            return "resultStatus={4000};memo={订单支付失败};result={}";
        }
        return "resultStatus={9000};memo={};result={out_trade_no=" + tradeNo + "}";
    }
}
