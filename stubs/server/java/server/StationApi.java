package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.List;

/**
 * Stations and terminals: the map's stations in view, the filtered list, a station with its
 * terminals, collections, and a terminal's info and live state.
 */
class StationApi {
    static void register(StubServer s) {
        // the stations inside the map's box
        s.on("getstationlist", (p, f) -> {
            JSONArray list = new JSONArray();
            double minX = num(p.get("minX")), maxX = num(p.get("maxX")), minY = num(p.get("minY")), maxY = num(p.get("maxY"));
            for (Object o : s.table("stations")) {
                JSONObject st = (JSONObject) o;
                double x = num(st.getString("longitude")), y = num(st.getString("latitude"));
                if (x >= minX && x <= maxX && y >= minY && y <= maxY) {
                    list.add(obj("stationId", st.getIntValue("id"), "x", st.getString("longitude"), "y", st.getString("latitude")));
                }
            }
            return list.toJSONString();
        });
        // the map's info window: type 1 DC, 2 AC, 3 both; pile and free counts
        s.on("getstationapp", (p, f) -> {
            JSONObject st = s.find("stations", "id", p.get("stationId"));
            if (st == null) {
                return "";
            }
            int[] c = counts(s, st);
            return obj("name", st.getString("name"), "type", typeCode(st), "znum", c[0], "kxcdz", c[1],
                    "jlZnum", c[2], "jlKxcdz", c[3]).toJSONString();
        });
        // the list: selectType price (at most), range (km of position), state (free), type (1 DC, 2 AC, 3 mixed)
        s.on("searchstation", (p, f) -> {
            String type = p.get("selectType"), val = p.get("selectVal");
            JSONArray list = new JSONArray();
            for (Object o : s.table("stations")) {
                JSONObject st = (JSONObject) o;
                boolean keep = val == null || val.isEmpty()
                        || "price".equals(type) && num(st.getString("price")) <= num(val)
                        || "range".equals(type) && km(num(p.get("position_y")), num(p.get("position_x")),
                                num(st.getString("latitude")), num(st.getString("longitude"))) <= num(val)
                        || "state".equals(type) && counts(s, st)[1] + counts(s, st)[3] > 0
                        || "type".equals(type) && String.valueOf(typeCode(st)).equals(val);
                if (keep) {
                    list.add(row(s, st, p.get("loginName")));
                }
            }
            return list.toJSONString();
        });
        // one station with its terminals and the user's collect state
        s.on("getstation", (p, f) -> {
            JSONObject st = s.find("stations", "id", p.get("stationId"));
            if (st == null) {
                return "";
            }
            JSONObject row = row(s, st, p.get("loginName"));
            JSONArray terminals = new JSONArray();
            for (JSONObject t : s.select("terminals", "stationId", st.getString("id"))) {
                terminals.add(obj("id", t.getIntValue("id"), "name", t.getString("name"), "type", "DC".equals(t.getString("type")) ? 1 : 2,
                        "state", t.getIntValue("state"), "txState", t.getIntValue("txState")));
            }
            row.put("terminalInfos", terminals);
            return row.toJSONString();
        });
        // type add or del; "0" done, "1" unknown user or station
        s.on("dealcollect", (p, f) -> {
            if (s.find("users", "loginId", p.get("loginName")) == null || s.find("stations", "id", p.get("stationId")) == null) {
                return "1";
            }
            JSONObject mine = collect(s, p.get("loginName"), p.get("stationId"));
            if ("add".equals(p.get("type")) && mine == null) {
                s.table("collects").add(obj("loginName", p.get("loginName"), "stationId", p.get("stationId")));
            } else if ("del".equals(p.get("type"))) {
                s.table("collects").remove(mine);
            }
            return "0";
        });
        s.on("getcollect", (p, f) -> {
            JSONArray list = new JSONArray();
            for (JSONObject c : s.select("collects", "loginName", p.get("loginName"))) {
                list.add(row(s, s.find("stations", "id", c.getString("stationId")), p.get("loginName")));
            }
            return list.toJSONString();
        });
        // a terminal with its station, price periods (minutes of the day) and live bookings
        s.on("terminalInfo", (p, f) -> {
            JSONObject t = s.find("terminals", "id", p.get("terminalId"));
            if (t == null) {
                return "";
            }
            JSONObject st = s.find("stations", "id", t.getString("stationId"));
            JSONArray books = new JSONArray();
            for (JSONObject b : s.select("bookings", "terminalId", t.getString("id"))) {
                if ("1".equals(b.getString("state"))) {
                    books.add(b);
                }
            }
            return obj("id", t.getIntValue("id"), "name", t.getString("name"), "code", t.getString("code"),
                    "systemId", t.getString("systemId"), "systemCode", t.getString("systemId"), "systemName", st.getString("name"),
                    "stationId", st.getString("id"), "stationName", st.getString("name"), "stationAddress", st.getString("address"),
                    "chargeType", "DC".equals(t.getString("type")) ? 1 : 2, "bookable", "0".equals(t.getString("bookable")) ? 0 : 1,
                    "energyModels", s.select("energyModels", "stationId", st.getString("id")), "bookList", books).toJSONString();
        });
        // the terminal's state (0 free, 1 connected, 2 charging, 3 fault, 4 booked) and txState (1 offline)
        s.on("terminalstate", (p, f) -> {
            JSONObject t = s.find("terminals", "id", p.get("terminalId"));
            return t == null ? "" : StubServer.json("state", t.getString("state"), "txState", t.containsKey("txState") ? t.getString("txState") : "0");
        });
    }

    /** A station as the list, station and collect pages read it. */
    private static JSONObject row(StubServer s, JSONObject st, String loginName) {
        int[] c = counts(s, st);
        return obj("stId", st.getString("id"), "stName", st.getString("name"), "stAddress", st.getString("address"),
                "stPrice", st.getString("price"), "stAllGrade", "5", "stRealGrade", st.getString("grade"),
                "stType", new String[] {"", "直流", "交流", "混合"}[typeCode(st)], "stCollect", collect(s, loginName, st.getString("id")) == null ? "0" : "1",
                "stX", st.getString("longitude"), "stY", st.getString("latitude"),
                "zlNum", c[0], "zlState", state(s, st, "DC", c[1]), "jlNum", c[2], "jlState", state(s, st, "AC", c[3]));
    }

    /** DC piles, free DC, AC piles, free AC. */
    private static int[] counts(StubServer s, JSONObject st) {
        int[] c = new int[4];
        for (JSONObject t : s.select("terminals", "stationId", st.getString("id"))) {
            int i = "DC".equals(t.getString("type")) ? 0 : 2;
            c[i]++;
            if ("0".equals(t.getString("state")) && !"1".equals(t.getString("txState"))) {
                c[i + 1]++;
            }
        }
        return c;
    }

    /** "0" some free, "3" all out of order, "1" full. */
    private static String state(StubServer s, JSONObject st, String type, int free) {
        if (free > 0) {
            return "0";
        }
        List<JSONObject> all = s.select("terminals", "stationId", st.getString("id"));
        all.removeIf(t -> !type.equals(t.getString("type")));
        return !all.isEmpty() && all.stream().allMatch(t -> "3".equals(t.getString("state"))) ? "3" : "1";
    }

    private static int typeCode(JSONObject st) {
        return "DC".equals(st.getString("type")) ? 1 : "AC".equals(st.getString("type")) ? 2 : 3;
    }

    private static JSONObject collect(StubServer s, String loginName, String stationId) {
        for (JSONObject c : s.select("collects", "loginName", loginName)) {
            if (c.getString("stationId").equals(stationId)) {
                return c;
            }
        }
        return null;
    }

    private static JSONObject obj(Object... pairs) {
        return JSON.parseObject(StubServer.json(pairs), Feature.OrderedField);
    }

    private static double num(String value) {
        try {
            return Double.parseDouble(value);
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    /** Great-circle distance in km. */
    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat1 - lat2) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng1 - lng2) / 2), 2);
        return 2 * Math.asin(Math.sqrt(a)) * 6378.137;
    }
}
