/*
 * Immutable event carrying one polling reply's status code and its data flattened to strings.
 */
package com.model;

import java.util.Map;

/**
 * 充电状态：0 充电中，1 充电结束待支付，2 已支付，3 订单金额无效；data 为充电信息
 */
public class ChargeStatusEvent {
	private final String status;
	private final Map<String, String> data;

	public ChargeStatusEvent(String status, Map<String, String> data) {
		this.status = status;
		this.data = data;
	}

	public String getStatus() {
		return status;
	}

	public Map<String, String> getData() {
		return data;
	}
}
