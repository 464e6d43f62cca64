/*
 * Immutable result code, posted once per start or stop request that was not cancelled.
 */
package com.model;

/**
 * 启动或停止充电请求的结果：1 成功，2 失败，99 请求出错或超时
 */
public class StopChargeEvent {
	private final String result;

	public StopChargeEvent(String result) {
		this.result = result;
	}

	public String getResult() {
		return result;
	}
}
