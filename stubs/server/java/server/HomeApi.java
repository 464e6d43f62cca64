package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * The home tab's calls: banner, activities and news, the message center, station search by keyword.
 */
class HomeApi {
    static void register(StubServer s) {
        // newsType 0 banner, 1 activities, 2 news
        s.on("getnewstitle", (p, f) -> {
            JSONArray rows = new JSONArray();
            rows.addAll(s.select("news", "newsType", p.get("newsType")));
            return rows.toJSONString();
        });
        // the user's unread messages
        s.on("getMessageCount", (p, f) -> {
            int count = 0;
            for (JSONObject m : s.select("messages", "userId", p.get("userId"))) {
                count += "1".equals(m.getString("readFlag")) ? 0 : 1;
            }
            return StubServer.json("result", "1", "messageCount", String.valueOf(count));
        });
        s.on("getMessageList", (p, f) -> {
            JSONArray rows = new JSONArray();
            for (JSONObject m : s.select("messages", "userId", p.get("userId"))) {
                // A copy, so removing messageContent leaves the stored message whole.
                JSONObject row = (JSONObject) m.clone();
                row.remove("messageContent");
                rows.add(row);
            }
            return rows.toJSONString();
        });
        // reading a message marks it read
        s.on("getMessageInfo", (p, f) -> {
            for (JSONObject m : s.select("messages", "userId", p.get("userId"))) {
                if (m.getString("messageId").equals(p.get("messageId"))) {
                    m.put("readFlag", "1");
                    return m.toJSONString();
                }
            }
            return "{}";
        });
        // stations of the city whose name holds the keyword
        s.on("keywordSearchStation", (p, f) -> {
            JSONArray found = new JSONArray();
            for (JSONObject station : s.select("stations", "cityCode", p.get("cityCode"))) {
                if (station.getString("name").contains(p.get("keyWord"))) {
                    JSONObject row = new JSONObject(true);
                    row.put("stationId", station.getString("id"));
                    row.put("stationName", station.getString("name"));
                    row.put("address", station.getString("address"));
                    found.add(row);
                }
            }
            return StubServer.json("result", "1", "message", found);
        });
    }
}
