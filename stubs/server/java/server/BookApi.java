package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;

/**
 * Bookings: the booking settings, booking a free terminal and cancelling, with the piles' answers
 * kept per user as the outcome of the last apply or cancel request.
 */
class BookApi {
    static void register(StubServer s) {
        // fee (type 1), start window in hours (type 5), longest booking in hours (type 6)
        s.on("getChargeBookSet", (p, f) -> s.table("bookSets").toJSONString());
        // the request is taken when user and terminal exist; the pile books only a free terminal
        s.on("addUserChargeBook", (p, f) -> {
            JSONObject t = s.find("terminals", "id", p.get("terminalId"));
            if (t == null || s.find("users", "id", p.get("userId")) == null) {
                return StubServer.json("result", "0", "reason", "param", "message", "预约信息有误");
            }
            boolean free = "0".equals(t.getString("state"));
            if (free) {
                t.put("state", "4");
                String id = s.nextId("bookings");
                JSONObject row = new JSONObject(true);
                row.put("id", id);
                row.put("transid", "BK" + id);
                row.put("userId", p.get("userId"));
                row.put("terminalId", t.getString("id"));
                row.put("stationName", s.find("stations", "id", t.getString("stationId")).getString("name"));
                row.put("systemName", t.containsKey("systemName") ? t.getString("systemName") : t.getString("systemId"));
                row.put("terminalName", t.getString("name"));
                row.put("startTime", p.get("startTime"));
                row.put("endTime", p.get("endTime"));
                row.put("state", "1");
                s.table("bookings").add(row);
            }
            outcome(s, p.get("loginId")).put("apply", free ? "1" : "2");
            return StubServer.json("result", "1", "reason", "", "message", "预约申请已提交");
        });
        // val 1 done, 2 refused; nothing yet answers empty
        s.on("getChargeBookResult", (p, f) -> {
            String val = outcome(s, p.get("loginId")).getString(p.get("flagType"));
            return val == null ? "" : StubServer.json("val", val);
        });
        s.on("getUserChargeBook", (p, f) -> JSON.toJSONString(s.select("bookings", "userId", p.get("userId"))));
        s.on("getChargeBookDetail", (p, f) -> {
            JSONObject row = s.find("bookings", "transid", p.get("orderNo"));
            return row == null ? "" : row.toJSONString();
        });
        // result 0 not overdue, 1 overdue with its fee, 2 not a live booking
        s.on("overdueCheck", (p, f) -> {
            JSONObject row = s.find("bookings", "transid", p.get("orderNo"));
            if (row == null || !"1".equals(row.getString("state"))) {
                return StubServer.json("result", "2");
            }
            return pastStart(row) > 0 ? StubServer.json("result", "1", "overdueFee", fee(s)) : StubServer.json("result", "0");
        });
        // result 1 taken (the pile frees the terminal), 0 not the user's live booking
        s.on("cancelChargeBook", (p, f) -> {
            JSONObject row = s.find("bookings", "transid", p.get("orderNo"));
            if (row == null || !"1".equals(row.getString("state")) || !row.getString("userId").equals(p.get("userId"))) {
                return StubServer.json("result", "0");
            }
            long past = pastStart(row);
            if (past > 0) {
                row.put("overduetime", String.valueOf(past / 60000));
                row.put("bookcost", fee(s));
            }
            row.put("state", "5");
            s.find("terminals", "id", row.getString("terminalId")).put("state", "0");
            outcome(s, p.get("loginId")).put("cancel", "1");
            return StubServer.json("result", "1");
        });
    }

    private static JSONObject outcome(StubServer s, String loginId) {
        JSONObject results = s.data.getJSONObject("bookResults");
        if (!results.containsKey(loginId)) {
            results.put(loginId, new JSONObject());
        }
        return results.getJSONObject(loginId);
    }

    /** Milliseconds since the booking's start, negative before it. */
    private static long pastStart(JSONObject row) {
        try {
            long start = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(row.getString("startTime")).getTime();
            return System.currentTimeMillis() - start;
        } catch (Exception e) {
            return 0;
        }
    }

    private static String fee(StubServer s) {
        return s.find("bookSets", "type", "1").getString("value");
    }
}
