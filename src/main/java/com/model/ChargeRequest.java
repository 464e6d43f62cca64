/*
 * Mutable holder for seven strings that ChargeManager.send copies, each under its own field name,
 * into a start or stop request. Nothing is checked, and unset fields stay null and are sent that
 * way.
 */
package com.model;

/**
 * 启动、停止充电请求的参数
 */
public class ChargeRequest {
	/**
	 * The same userId and loginId pair is what the status and order polling send.
	 */
	private String userId;
	private String loginId;
	private String systemId;
	private String terminalId;
	private String chargeType;
	private String inputValue;
	private String couponId;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getLoginId() {
		return loginId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public String getSystemId() {
		return systemId;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	public String getTerminalId() {
		return terminalId;
	}

	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}

	public String getChargeType() {
		return chargeType;
	}

	public void setChargeType(String chargeType) {
		this.chargeType = chargeType;
	}

	public String getInputValue() {
		return inputValue;
	}

	public void setInputValue(String inputValue) {
		this.inputValue = inputValue;
	}

	public String getCouponId() {
		return couponId;
	}

	public void setCouponId(String couponId) {
		this.couponId = couponId;
	}
}
