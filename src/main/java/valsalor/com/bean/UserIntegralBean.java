/*
 * Builds one integral record from a fastjson JSONObject, holding a type, a mark, creation-time
 * text and a valid value. Each key is checked for null first, because getInteger returns a null
 * Integer for a missing key, and unboxing that into an int field would throw.
 */
package valsalor.com.bean;

import com.alibaba.fastjson.JSONObject;

public class UserIntegralBean {

	private int integraltype;
	private int integralmark;
	private String createtimeStr;
	private int valid;

	/**
	 * getInteger converts numbers and numeric text to Integer, unlike the direct casts in
	 * HelpBean. Keys that are absent leave the ints at 0 and createtimeStr null.
	 */
	public UserIntegralBean(JSONObject object) {
		super();
		if (object.get("integraltype") != null) {
			this.integraltype = object.getInteger("integraltype");
		}
		if (object.get("integralmark") != null) {
			this.integralmark = object.getInteger("integralmark");
		}
		if (object.get("createtimeStr") != null) {
			this.createtimeStr = object.getString("createtimeStr");
		}
		if (object.get("valid") != null) {
			this.valid = object.getInteger("valid");
		}

	}

	public int getIntegraltype() {
		return integraltype;
	}

	public void setIntegraltype(int integraltype) {
		this.integraltype = integraltype;
	}

	public int getIntegralmark() {
		return integralmark;
	}

	public void setIntegralmark(int integralmark) {
		this.integralmark = integralmark;
	}

	public String getCreatetimeStr() {
		return createtimeStr;
	}

	public void setCreatetimeStr(String createtimeStr) {
		this.createtimeStr = createtimeStr;
	}

	public int getValid() {
		return valid;
	}

	public void setValid(int valid) {
		this.valid = valid;
	}
}
