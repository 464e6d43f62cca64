/*
 * Holds a user's summary values as text: name, balance, coupon count, integral, head image URL and
 * deposit.
 */
package valsalor.com.bean;

public class UserInfoBean {

	/**
	 * The fields are public and also have accessors, so other code can write them directly without
	 * going through the setters.
	 */
	public String userName;
	public String balance;
	public String couponCount;
	public String integral;
	public String headImgUrl;
	public String deposit;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getBalance() {
		return balance;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}

	public String getCouponCount() {
		return couponCount;
	}

	public void setCouponCount(String couponCount) {
		this.couponCount = couponCount;
	}

	public String getIntegral() {
		return integral;
	}

	public void setIntegral(String integral) {
		this.integral = integral;
	}

	public String getHeadImgUrl() {
		return headImgUrl;
	}

	public void setHeadImgUrl(String headImgUrl) {
		this.headImgUrl = headImgUrl;
	}

	public String getDeposit() {
		return deposit;
	}

	public void setDeposit(String deposit) {
		this.deposit = deposit;
	}

}
