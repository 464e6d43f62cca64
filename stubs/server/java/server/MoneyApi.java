package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Money: balance, recharge and deposit orders (paid only when the billing notifies), withdrawal,
 * account history, deposit refund, points and coupons. The user's balance, deposit and integral
 * are fields of the user row (app.json).
 */
class MoneyApi {
    static void register(StubServer s) {
        s.on("getbalance", (p, f) -> {
            JSONObject user = s.find("users", "id", p.get("userId"));
            return user == null ? StubServer.json("result", "0") : StubServer.json("result", "1", "account", user.getString("balance"));
        });
        s.on("getdeposit", (p, f) -> {
            JSONObject user = s.find("users", "id", p.get("userId"));
            return user == null ? StubServer.json("result", "0") : StubServer.json("result", "1", "deposit", user.getString("deposit"));
        });
        // an order for the billing to pay: Alipay gets an order string, WeChat the prepay fields
        s.on("rechargepayali", (p, f) -> aliOrder(s, p.get("userId"), p.get("money"), "recharge"));
        s.on("depositpayali", (p, f) -> aliOrder(s, p.get("userId"), p.get("money"), "deposit"));
        s.on("rechargepaywx", (p, f) -> wxOrder(s, p.get("userId"), p.get("money"), "recharge"));
        s.on("depositpaywx", (p, f) -> wxOrder(s, p.get("userId"), p.get("money"), "deposit"));
        // the billing's notice that an order is paid (Alipay: out_trade_no; WeChat: the prepay id)
        s.on("alipaynotify", (p, f) -> "TRADE_SUCCESS".equals(p.get("trade_status")) ? settle(s, p.get("out_trade_no")) : "fail");
        // WeChat Pay itself posts its payment notification as an XML body, but this stub reads the
        // form that the stubbed WXAPIFactory posts and drops the two-letter "wx" prefix that
        // wxOrder put before the order id.
        s.on("wxpaynotify", (p, f) -> "SUCCESS".equals(p.get("result_code")) ? settle(s, p.get("prepay_id").substring(2)) : "fail");
        // a withdrawal leaves the balance at once and waits (state 0) for customer service
        s.on("withdraw", (p, f) -> {
            JSONObject user = s.find("users", "id", p.get("userId"));
            BigDecimal money = amount(p.get("money"));
            if (user == null || money == null) {
                return StubServer.json("result", "0", "reason", "请输入正确的提现金额");
            }
            BigDecimal balance = new BigDecimal(user.getString("balance"));
            if (balance.compareTo(money) < 0) {
                return StubServer.json("result", "0", "reason", "余额不足");
            }
            user.put("balance", balance.subtract(money).setScale(2).toPlainString());
            bill(s, user, 2, money, 6, 0);
            return StubServer.json("result", "1", "reason", "");
        });
        s.on("getaccounthistory", (p, f) -> newestFirst(s.select("accountHistory", "userId", p.get("userId"))));
        s.on("getAccountHistoryInfo", (p, f) -> {
            JSONObject bill = s.find("accountHistory", "id", p.get("accountHistoryId"));
            return bill == null || !bill.getString("userId").equals(p.get("userId")) ? "" : bill.toJSONString();
        });
        s.on("depositRefundwxmp", (p, f) -> {
            JSONObject user = s.find("users", "id", p.get("userId"));
            if (user == null || new BigDecimal(user.getString("deposit")).signum() <= 0) {
                return StubServer.json("result", "fail", "reason", "未交押金,无法退款");
            }
            user.put("deposit", "0.00");
            return StubServer.json("result", "success", "reason", "");
        });
        s.on("getIntegral", (p, f) -> {
            JSONObject user = s.find("users", "id", p.get("userId"));
            return user == null ? StubServer.json("result", "0")
                    : StubServer.json("result", "1", "integral", user.getString("integral"), "integralDue", "0");
        });
        s.on("getIntegralTypeList", (p, f) -> s.table("integralTypes").toJSONString());
        s.on("getIntegralList", (p, f) -> newestFirst(s.select("integralHistory", "userId", p.get("userId"))));
        s.on("getDiscountList", (p, f) -> s.table("discounts").toJSONString());
        // points for a coupon: the points leave (a history row) and the coupon is the user's, unused
        s.on("exchangediscount", (p, f) -> {
            JSONObject user = s.find("users", "id", p.get("userId"));
            JSONObject discount = s.find("discounts", "id", p.get("discountId"));
            if (user == null || discount == null) {
                return StubServer.json("result", "0", "reason", "优惠券不存在");
            }
            int integral = user.getIntValue("integral"), cost = discount.getIntValue("integral");
            if (integral < cost) {
                return StubServer.json("result", "0", "reason", "积分不足");
            }
            user.put("integral", String.valueOf(integral - cost));
            JSONObject used = new JSONObject(true);
            used.put("userId", user.getString("id"));
            used.put("integraltype", 0);
            used.put("integralmark", -cost);
            used.put("createtimeStr", now());
            used.put("valid", 1);
            s.table("integralHistory").add(used);
            JSONObject coupon = new JSONObject(true);
            coupon.put("id", s.nextId("userDiscounts"));
            coupon.put("userId", user.getString("id"));
            coupon.put("name", discount.getString("name"));
            coupon.put("money", discount.get("money"));
            coupon.put("enddate", new SimpleDateFormat("yyyy-MM-dd").format(
                    new Date(System.currentTimeMillis() + discount.getLongValue("days") * 86400000L)));
            coupon.put("flag", 0);
            s.table("userDiscounts").add(coupon);
            return StubServer.json("result", "1");
        });
        // the user's coupons, every state (flag 0 unused, 1 used, 2 expired)
        s.on("chargingmodel", (p, f) -> new JSONArray(new ArrayList<Object>(s.select("userDiscounts", "userId", p.get("userId")))).toJSONString());
    }

    // a paid recharge adds to the balance (a bill through the order's channel), a paid deposit sets it
    private static String settle(StubServer s, String orderId) {
        JSONObject order = s.find("payOrders", "id", orderId);
        if (order == null || order.getBooleanValue("paid")) {
            return "fail";
        }
        order.put("paid", true);
        JSONObject user = s.find("users", "id", order.getString("userId"));
        BigDecimal money = order.getBigDecimal("money");
        if ("deposit".equals(order.getString("kind"))) {
            user.put("deposit", money.setScale(2).toPlainString());
        } else {
            user.put("balance", new BigDecimal(user.getString("balance")).add(money).setScale(2).toPlainString());
            bill(s, user, 0, money, order.getIntValue("channel"), 1).put("transactionid", "R" + orderId);
        }
        return "success";
    }

    private static BigDecimal amount(String money) {
        try {
            BigDecimal value = new BigDecimal(money);
            return value.signum() > 0 && value.scale() <= 2 ? value : null;
        } catch (Exception e) {
            return null;
        }
    }

    // channel as the bills name it: 3 Alipay, 4 WeChat
    private static JSONObject order(StubServer s, String userId, BigDecimal money, String kind, int channel) {
        JSONObject order = new JSONObject(true);
        order.put("id", s.nextId("payOrders"));
        order.put("userId", userId);
        order.put("money", money);
        order.put("kind", kind);
        order.put("channel", channel);
        order.put("paid", false);
        s.table("payOrders").add(order);
        return order;
    }

    private static String aliOrder(StubServer s, String userId, String money, String kind) {
        BigDecimal value = amount(money);
        if (value == null || s.find("users", "id", userId) == null) {
            return "";
        }
        JSONObject order = order(s, userId, value, kind, 3);
        try {
            // A real Alipay app order string also carries the app id and a signature that the
            // Alipay SDK requires, and this one carries neither.
            return "out_trade_no=" + order.getString("id") + "&total_fee=" + value.toPlainString() + "&subject=" + kind
                    + "&notify_url=" + URLEncoder.encode(s.url() + "alipaynotify", "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static String wxOrder(StubServer s, String userId, String money, String kind) {
        BigDecimal value = amount(money);
        if (value == null || s.find("users", "id", userId) == null) {
            return StubServer.json("return_code", "FAIL", "return_msg", "金额或用户有误");
        }
        JSONObject order = order(s, userId, value, kind, 4);
        // The appid, partnerid and sign values are fixed placeholders. WeChat's real SDK needs a
        // sign computed with the merchant key over these fields, and the stubbed WXAPIFactory here
        // never reads it.
        return StubServer.json("return_code", "SUCCESS", "result_code", "SUCCESS", "appid", "YOUR_WX_APP_ID",
                "partnerid", "stub", "prepayid", "wx" + order.getString("id"), "noncestr", order.getString("id"),
                "timestamp", String.valueOf(System.currentTimeMillis() / 1000), "package", "Sign=WXPay", "sign", "stub");
    }

    // a row of the account history; the account is the balance after it
    static JSONObject bill(StubServer s, JSONObject user, int type, BigDecimal money, int accounttype, int state) {
        JSONObject bill = new JSONObject(true);
        bill.put("id", s.nextId("accountHistory"));
        bill.put("userId", user.getString("id"));
        bill.put("type", type);
        bill.put("money", money);
        bill.put("account", new BigDecimal(user.getString("balance")));
        bill.put("accounttype", accounttype);
        bill.put("date", now());
        bill.put("state", state);
        s.table("accountHistory").add(bill);
        return bill;
    }

    private static String newestFirst(List<JSONObject> rows) {
        Collections.reverse(rows);
        return new JSONArray(new ArrayList<Object>(rows)).toJSONString();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
