/*
 * Immutable record of one account entry, read from a fastjson object; strings missing from it stay
 * null.
 */
package valsalor.com.bean;

import com.alibaba.fastjson.JSONObject;

/**
 * 账户收支记录：type 0 充值，1 消费，2 提现；state 0 等待处理
 */
public class BillBean {

	private int id;
	private int type;
	private double money;
	private double account;
	private int accounttype;
	private String transactionid;
	private String date;
	private int state;
	private String dealdate;

	public BillBean(JSONObject object) {
		super();
		// Each number is read only when the key holds a non-null value, because getInteger and
		// getDouble return null boxes and unboxing null into a primitive would throw
		// NullPointerException; skipped fields keep 0.
		if (object.get("id") != null) {
			this.id = object.getInteger("id");
		}
		if (object.get("type") != null) {
			this.type = object.getInteger("type");
		}
		if (object.get("money") != null) {
			this.money = object.getDouble("money");
		}
		if (object.get("account") != null) {
			this.account = object.getDouble("account");
		}
		if (object.get("accounttype") != null) {
			this.accounttype = object.getInteger("accounttype");
		}
		this.transactionid = object.getString("transactionid");
		this.date = object.getString("date");
		if (object.get("state") != null) {
			this.state = object.getInteger("state");
		}
		this.dealdate = object.getString("dealdate");
	}

	public int getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public double getMoney() {
		return money;
	}

	public double getAccount() {
		return account;
	}

	public int getAccounttype() {
		return accounttype;
	}

	public String getTransactionid() {
		return transactionid;
	}

	public String getDate() {
		return date;
	}

	public int getState() {
		return state;
	}

	public String getDealdate() {
		return dealdate;
	}
}
