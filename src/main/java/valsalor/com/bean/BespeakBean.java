/*
 * Read-only record of one reservation, filled in a single pass from a fastjson object. Strings
 * absent from the JSON stay null, and there are no setters, so the values cannot change after
 * construction.
 */
package valsalor.com.bean;

import com.alibaba.fastjson.JSONObject;

/**
 * 预约记录及其充电订单；缺少的数值为 0
 */
public class BespeakBean {

	private String transid;// 预约单号
	private String stationName;
	private String systemName;
	private String terminalName;
	private String startTime;// 预约开始时间
	private String endTime;// 预约结束时间
	private int state;// 预约状态 1..7
	private String orderstarttimestr;// 充电开始时间
	private String orderendtimestr;// 充电结束时间
	private int orderstate;// 订单状态
	private float ordertotal;// 订单金额
	private int preferstrategyid;// 优惠策略
	private float orderprefertotal;// 优惠后金额
	private int overduetime;// 逾期分钟数
	private float bookcost;// 预约(逾期)费用

	public BespeakBean(JSONObject object) {
		this.transid = object.getString("transid");
		this.stationName = object.getString("stationName");
		this.systemName = object.getString("systemName");
		this.terminalName = object.getString("terminalName");
		this.startTime = object.getString("startTime");
		this.endTime = object.getString("endTime");
		// getIntValue also converts numeric text: "state": "3" gives 3. An absent key gives 0,
		// which is outside the 1..7 range, so a missing state cannot be told apart from an
		// explicit 0.
		this.state = object.getIntValue("state");
		this.orderstarttimestr = object.getString("orderstarttimestr");
		this.orderendtimestr = object.getString("orderendtimestr");
		this.orderstate = object.getIntValue("orderstate");
		// Amounts and counts use the same rule: missing or null gives 0, so an unpaid order and a
		// zero total look the same.
		this.ordertotal = object.getFloatValue("ordertotal");
		this.preferstrategyid = object.getIntValue("preferstrategyid");
		this.orderprefertotal = object.getFloatValue("orderprefertotal");
		this.overduetime = object.getIntValue("overduetime");
		this.bookcost = object.getFloatValue("bookcost");
	}

	public String getTransid() {
		return transid;
	}

	public String getStationName() {
		return stationName;
	}

	public String getSystemName() {
		return systemName;
	}

	public String getTerminalName() {
		return terminalName;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public int getState() {
		return state;
	}

	public String getOrderstarttimestr() {
		return orderstarttimestr;
	}

	public String getOrderendtimestr() {
		return orderendtimestr;
	}

	public int getOrderstate() {
		return orderstate;
	}

	public float getOrdertotal() {
		return ordertotal;
	}

	public int getPreferstrategyid() {
		return preferstrategyid;
	}

	public float getOrderprefertotal() {
		return orderprefertotal;
	}

	public int getOverduetime() {
		return overduetime;
	}

	public float getBookcost() {
		return bookcost;
	}
}
