package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Charging, the server's part and the piles': starting marks the terminal charging; while it runs the
 * energy and cost grow with the time charged, the terminal's power and its station's price, and the
 * pile stops by itself once the charge mode's amount, energy or minutes are reached; stopping ends it
 * into an unpaid order (a row of "trades"); paying takes the cost off the user's balance. Also the
 * deposit and terminal state checks before a start, the orders list and the timed charging tasks.
 */
class ChargeApi {
    static void register(StubServer s) {
        s.on("startcharge", (p, f) -> {
            JSONObject t = s.find("terminals", "id", p.get("terminalId"));
            String state = t == null ? "" : t.getString("state");
            if (s.find("users", "id", p.get("userId")) == null || !("1".equals(state) || "4".equals(state))
                    || unfinished(s, p.get("userId"))) {
                return StubServer.json("result", "2");
            }
            String id = s.nextId("trades");
            JSONObject trade = new JSONObject(true);
            trade.put("id", id);
            trade.put("transid", "C" + id);
            trade.put("userId", p.get("userId"));
            trade.put("terminalId", t.getString("id"));
            trade.put("systemId", t.getString("systemId"));
            trade.put("trade_state", "0");
            trade.put("startTime", System.currentTimeMillis());
            trade.put("chargeType", p.get("chargeType"));
            trade.put("inputValue", p.get("inputValue"));
            trade.put("cost", "0.00");
            trade.put("energy", "0.00");
            s.table("trades").add(trade);
            t.put("state", "2");
            return StubServer.json("result", "1", "transid", trade.get("transid"), "terminalId", t.get("id"),
                    "systemId", t.get("systemId"), "terminalName", t.get("name"));
        });
        s.on("stopcharge", (p, f) -> {
            for (JSONObject trade : s.select("trades", "userId", p.get("userId"))) {
                if ("0".equals(trade.getString("trade_state")) && trade.getString("terminalId").equals(p.get("terminalId"))) {
                    update(s, trade);
                    end(s, trade);
                    return StubServer.json("result", "1");
                }
            }
            return StubServer.json("result", "2");
        });
        // the user's running charge, else the last one
        s.on("chargingstatus", (p, f) -> {
            JSONObject last = null;
            for (JSONObject trade : s.select("trades", "userId", p.get("userId"))) {
                // Once a running trade is taken it is kept, so this yields the first running
                // charge, else the last row select returns.
                if (last == null || !"0".equals(last.getString("trade_state"))) {
                    last = trade;
                }
            }
            return status(s, last);
        });
        // the order of the user's last ended charge
        s.on("chargingorder", (p, f) -> {
            JSONObject last = null;
            for (JSONObject trade : s.select("trades", "userId", p.get("userId"))) {
                if (!"0".equals(trade.getString("trade_state"))) {
                    last = trade;
                }
            }
            return status(s, last);
        });
        s.on("payorder", (p, f) -> {
            JSONObject trade = s.find("trades", "transid", p.get("transid"));
            JSONObject user = s.find("users", "id", p.get("userId"));
            if (trade == null || user == null || !user.getString("id").equals(trade.getString("userId"))
                    || "0".equals(trade.getString("trade_state")) || "1".equals(trade.getString("paid"))) {
                return StubServer.json("result", "0", "message", "订单不存在或已支付");
            }
            double balance = Double.parseDouble(user.getString("balance"));
            double cost = Double.parseDouble(trade.getString("cost"));
            if (balance < cost) {
                return StubServer.json("result", "0", "message", "余额不足，请先充值");
            }
            user.put("balance", money(balance - cost));
            trade.put("paid", "1");
            MoneyApi.bill(s, user, 1, new BigDecimal(trade.getString("cost")), 6, 1).put("transactionid", trade.getString("transid"));
            return StubServer.json("result", "1", "balance", user.get("balance"));
        });
        // payState: 0 charging, 1 (or 10) unpaid, 2 paid and to review, 4 done
        s.on("getorder", (p, f) -> {
            JSONArray orders = new JSONArray();
            for (JSONObject trade : s.select("trades", "userId", p.get("userId"))) {
                update(s, trade);
                String state = trade.getString("trade_state");
                JSONObject o = new JSONObject(true);
                o.put("orderNo", trade.getString("transid"));
                o.put("tradeTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(trade.getLongValue("startTime"))));
                o.put("spend_time", clock(trade.getLongValue("seconds")));
                o.put("fee", trade.getString("cost"));
                o.put("energy", trade.getString("energy"));
                // An unpaid ended trade reports its own trade_state number, 1 or 10.
                o.put("payState", "0".equals(state) ? 0 : !"1".equals(trade.getString("paid")) ? Integer.parseInt(state)
                        : "1".equals(trade.getString("reviewed")) ? 4 : 2);
                o.put("userId", Integer.parseInt(trade.getString("userId")));
                JSONObject t = s.find("terminals", "id", trade.getString("terminalId"));
                if (t != null) {
                    o.put("stationId", Integer.parseInt(t.getString("stationId")));
                    o.put("stationName", s.find("stations", "id", t.getString("stationId")).getString("name"));
                    o.put("terminalName", t.getString("name"));
                }
                // Inserting at the front reverses the order select returns.
                orders.add(0, o);
            }
            return orders.toJSONString();
        });
        s.on("timerChargingRequest", (p, f) -> {
            JSONObject t = s.find("terminals", "id", p.get("terminalId"));
            if (unfinished(s, p.get("userId"))) {
                return StubServer.json("result", "2");
            }
            if (t == null) {
                return StubServer.json("result", "0", "message", "终端不存在");
            }
            JSONObject task = new JSONObject(true);
            task.put("id", s.nextId("timerCharges"));
            task.put("userId", p.get("userId"));
            task.put("terminalId", t.getString("id"));
            task.put("systemId", p.get("systemId"));
            task.put("startTime", p.get("startTime"));
            task.put("state", 0);
            s.table("timerCharges").add(task);
            return StubServer.json("result", "1", "message", "设置成功");
        });
        // state: 0 not started, 1 started, 2 cancelled
        s.on("queryUserAllChargeTrans", (p, f) -> {
            JSONArray tasks = new JSONArray();
            for (JSONObject task : s.select("timerCharges", "userId", p.get("userId"))) {
                JSONObject t = s.find("terminals", "id", task.getString("terminalId"));
                JSONObject row = new JSONObject(true);
                row.putAll(task);
                row.put("terminalName", t.getString("name"));
                row.put("stationName", s.find("stations", "id", t.getString("stationId")).getString("name"));
                tasks.add(row);
            }
            return StubServer.json("result", "1", "data", tasks);
        });
        s.on("cancelChargeTrans", (p, f) -> {
            JSONObject task = s.find("timerCharges", "id", p.get("transdId"));
            if (task == null || task.getIntValue("state") != 0) {
                return StubServer.json("result", "0");
            }
            task.put("state", 2);
            return StubServer.json("result", "1");
        });
    }

    /** A charge still running, or an ended one with a cost not paid. */
    private static boolean unfinished(StubServer s, String userId) {
        for (JSONObject trade : s.select("trades", "userId", userId)) {
            update(s, trade);
            // && binds tighter than ||, so this means running, or unpaid with a cost above zero.
            // update can end a charge first, which turns it into the second case.
            if ("0".equals(trade.getString("trade_state")) || !"1".equals(trade.getString("paid"))
                    && Double.parseDouble(trade.getString("cost")) > 0) {
                return true;
            }
        }
        return false;
    }

    /** Brings a running charge's figures up to now; the pile stops once the mode's target is reached. */
    private static void update(StubServer s, JSONObject trade) {
        if (!"0".equals(trade.getString("trade_state"))) {
            return;
        }
        JSONObject t = s.find("terminals", "id", trade.getString("terminalId"));
        double price = Double.parseDouble(s.find("stations", "id", t.getString("stationId")).getString("price"));
        double power = Double.parseDouble(t.getString("power"));
        double target = trade.getDoubleValue("inputValue");
        String type = trade.getString("chargeType");
        // the seconds after which the mode's amount, energy or minutes are reached
        double stopAt = "1".equals(type) ? target / price / power * 3600 : "2".equals(type) ? target / power * 3600
                : "3".equals(type) ? target * 60 : Double.MAX_VALUE;
        // A 14 kWh energy target (type 2) at 7 kW power stops at 14 / 7 * 3600 = 7200 s, and 30
        // minutes (type 3) stop at 1800 s. Other types never stop here. Seconds truncate, and a
        // reached target caps time, energy and cost at the stop point.
        long seconds = (System.currentTimeMillis() - trade.getLongValue("startTime")) / 1000;
        boolean reached = seconds >= stopAt;
        double energy = power * (reached ? stopAt : seconds) / 3600;
        trade.put("seconds", reached ? (long) stopAt : seconds);
        trade.put("energy", money(energy));
        trade.put("cost", money(energy * price));
        if (reached) {
            end(s, trade);
        }
    }

    private static void end(StubServer s, JSONObject trade) {
        trade.put("trade_state", "1");
        s.find("terminals", "id", trade.getString("terminalId")).put("state", "1");
    }

    /** The figures ChargeManager posts: status 0 charging, 1 ended and unpaid, 2 paid. */
    private static String status(StubServer s, JSONObject trade) {
        if (trade == null) {
            return "{}";
        }
        update(s, trade);
        JSONObject t = s.find("terminals", "id", trade.getString("terminalId"));
        double energy = Double.parseDouble(trade.getString("energy"));
        JSONObject data = new JSONObject(true);
        data.put("comm_status", "1".equals(t.getString("txState")) ? "1" : "0");// the pile offline
        data.put("transid", trade.getString("transid"));
        data.put("terminalId", t.getString("id"));
        data.put("systemId", t.getString("systemId"));
        data.put("terminal", t.getString("name"));
        data.put("energy", trade.getString("energy"));
        data.put("cost", trade.getString("cost"));
        data.put("spend_time", clock(trade.getLongValue("seconds")));
        data.put("energy_state", String.valueOf(Math.min(100, 30 + (int) (energy * 100 / 60))));// 60 kWh battery from 30%
        String state = trade.getString("trade_state");
        return StubServer.json("status", "0".equals(state) ? "0" : "1".equals(trade.getString("paid")) ? "2" : "1", "data", data);
    }

    private static String clock(long seconds) {
        // 3725 seconds give 01:02:05.
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    private static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }
}
