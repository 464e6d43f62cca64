package server;

import com.alibaba.fastjson.JSONObject;

/**
 * Accounts: SMS codes, register, log in, password reset, log out and the mine tab's user figures.
 */
class AccountApi {
    static void register(StubServer s) {
        // the SMS gateway: keeps the last code sent to each phone
        s.on("getSMScode", (p, f) -> {
            s.data.getJSONObject("smsCodes").put(p.get("phoneNumber"), p.get("code"));
            return StubServer.json("result", "0");
        });
        // a phone already registered is refused with reason "1", a code the phone was not sent without one
        s.on("register", (p, f) -> {
            if (s.find("users", "loginId", p.get("mobilePhone")) != null) {
                return StubServer.json("result", "0", "reason", "1");
            }
            if (!sentCode(s, p.get("mobilePhone"), p.get("code"))) {
                return StubServer.json("result", "0");
            }
            JSONObject user = new JSONObject(true);
            user.put("id", s.nextId("users"));
            user.put("loginId", p.get("mobilePhone"));
            user.put("password", p.get("password"));
            user.put("name", "");
            user.put("sex", "0");
            user.put("regflg", p.get("regflg"));
            user.put("status", "1");
            user.put("balance", "0.00");
            user.put("deposit", "0.00");
            user.put("integral", "0");
            s.table("users").add(user);
            return StubServer.json("result", "1");
        });
        // reasons: "1" unknown user, "4" wrong password; "0" with the user on success
        s.on("login", (p, f) -> {
            JSONObject user = s.find("users", "loginId", p.get("loginId"));
            if (user == null) {
                return StubServer.json("result", "0", "reason", "1");
            }
            if (!user.getString("password").equals(p.get("password"))) {
                return StubServer.json("result", "0", "reason", "4");
            }
            return StubServer.json("result", "1", "reason", "0", "user", user.getString("id"),
                    "loginId", user.getString("loginId"), "sex", user.getString("sex"), "regflg", user.getString("regflg"));
        });
        s.on("repassword", (p, f) -> {
            JSONObject user = s.find("users", "loginId", p.get("mobile"));
            if (user == null || !sentCode(s, p.get("mobile"), p.get("code"))) {
                return StubServer.json("result", "0");
            }
            user.put("password", p.get("password"));
            return StubServer.json("result", "1");
        });
        // the user goes offline
        s.on("logout", (p, f) -> {
            JSONObject user = s.find("users", "id", p.get("userId"));
            if (user == null) {
                return StubServer.json("result", "0");
            }
            s.data.getJSONObject("online").remove(user.getString("loginId"));
            return StubServer.json("result", "1");
        });
        // the mine tab's figures; couponCount counts the user's unused coupons (flag "0")
        s.on("getuserinfo", (p, f) -> {
            JSONObject user = s.find("users", "id", p.get("userId"));
            if (user == null) {
                return "";
            }
            long coupons = s.select("userDiscounts", "userId", user.getString("id")).stream()
                    .filter(c -> "0".equals(c.getString("flag"))).count();
            return StubServer.json("userName", user.getString("name"), "balance", user.getString("balance"),
                    "couponCount", String.valueOf(coupons), "integral", user.getString("integral"),
                    "headImgUrl", "", "deposit", user.getString("deposit"));
        });
    }

    /** Whether the code is the last one the SMS gateway sent to the phone. */
    private static boolean sentCode(StubServer s, String phone, String code) {
        return code != null && code.equals(s.data.getJSONObject("smsCodes").getString(phone));
    }
}
