package server;

import com.alibaba.fastjson.JSONObject;

/**
 * The app's start-up calls: version check, heartbeat, registration flag, unfinished trade.
 */
class AppApi {
    static void register(StubServer s) {
        s.on("getappversion", (p, f) -> s.data.getJSONObject("appVersion").toJSONString());
        // the heartbeat: the user's last time online
        s.on("online", (p, f) -> {
            s.data.getJSONObject("online").put(p.get("loginId"), System.currentTimeMillis());
            return StubServer.json("result", "1");
        });
        // the user has accepted the charging protocol: recorded, "1" for a known user
        s.on("regflg", (p, f) -> {
            JSONObject user = s.find("users", "id", p.get("userId"));
            if (user == null) {
                return "0";
            }
            user.put("regflg", "1");
            return "1";
        });
        // the user's charge still running (trade_state 0), else one ended (1 or 10) and not paid
        s.on("uncompletetrade", (p, f) -> {
            JSONObject ended = null;
            for (JSONObject trade : s.select("trades", "userId", p.get("userId"))) {
                String state = trade.getString("trade_state");
                if ("0".equals(state)) {
                    return trade.toJSONString();
                }
                if (("1".equals(state) || "10".equals(state)) && !"1".equals(trade.getString("paid"))) {
                    ended = trade;
                }
            }
            return ended == null ? "{}" : ended.toJSONString();
        });
    }
}
