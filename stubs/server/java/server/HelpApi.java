package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Help and feedback: the common questions, a user's feedback and its submission, the station list.
 */
class HelpApi {
    static void register(StubServer s) {
        // loginId "" gives the common questions, else that user's feedback
        s.on("getfeedback", (p, f) -> {
            String loginId = p.get("loginId");
            if (loginId == null || loginId.isEmpty()) {
                return s.table("helpQuestions").toJSONString();
            }
            return JSON.toJSONString(s.select("feedbacks", "loginId", loginId));
        });
        // a form or a multipart form with the photos under "file"; only a known user may submit
        s.on("addfeedback", (p, f) -> {
            if (s.find("users", "id", p.get("userId")) == null || p.get("requestMsg") == null || p.get("requestMsg").isEmpty()) {
                return "0";
            }
            JSONObject station = s.find("stations", "id", p.get("stationId"));
            JSONObject row = new JSONObject(true);
            row.put("id", Integer.parseInt(s.nextId("feedbacks")));
            row.put("loginId", p.get("loginName"));
            row.put("userId", p.get("userId"));
            row.put("request", p.get("requestMsg"));
            row.put("type", Integer.parseInt(p.get("requestType")));
            row.put("state", 0);
            row.put("stationId", station == null ? "" : station.getString("id"));
            row.put("stationName", station == null ? "" : station.getString("name"));
            row.put("imgSrc", String.join(";", f.keySet()));
            row.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            s.table("feedbacks").add(row);
            return "1";
        });
        // the stations to choose from, ids as numbers
        s.on("getstations", (p, f) -> {
            JSONArray list = new JSONArray();
            for (Object o : s.table("stations")) {
                JSONObject station = (JSONObject) o;
                list.add(new JSONObject(true).fluentPut("id", station.getIntValue("id")).fluentPut("name", station.getString("name")));
            }
            return list.toJSONString();
        });
    }
}
