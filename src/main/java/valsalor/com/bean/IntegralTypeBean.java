/*
 * Read-only record of one way to earn points, built from a fastjson object.
 */
package valsalor.com.bean;

import com.alibaba.fastjson.JSONObject;

/**
 * 积分类型：获得积分的方式及其分值
 */
public class IntegralTypeBean {

	private int id;
	private String name;
	private int integral;
	private String remark;

	public IntegralTypeBean(JSONObject object) {
		super();
		// The null check avoids unboxing a null Integer; a missing id or integral stays 0.
		if (object.get("id") != null) {
			this.id = object.getInteger("id");
		}
		this.name = object.getString("name");
		if (object.get("integral") != null) {
			this.integral = object.getInteger("integral");
		}
		this.remark = object.getString("remark");
	}

	public String getName() {
		return name;
	}

	public int getIntegral() {
		return integral;
	}

	public String getRemark() {
		return remark;
	}
}
