/*
 * One setting entry. value is kept as raw text for the caller to parse according to type, and a
 * missing type reads as 0, which matches none of the listed kinds.
 */
package valsalor.com.bean;

import com.alibaba.fastjson.JSONObject;

/**
 * 预约设置：type 1 预约费用，5 可预约开始时间段(小时)，6 最长预约时间(小时)
 */
public class BespeakSet {

	private int type;
	private String value;
	private String unit;

	public BespeakSet(JSONObject object) {
		this.type = object.getIntValue("type");
		this.value = object.getString("value");
		this.unit = object.getString("unit");
	}

	public int getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public String getUnit() {
		return unit;
	}
}
