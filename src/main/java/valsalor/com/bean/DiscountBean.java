/*
 * Coupon record. The static factory is the only code that fills its fields, since there are no
 * setters; flag is stored but has no getter.
 */
package valsalor.com.bean;

import com.alibaba.fastjson.JSONObject;

/**
 * 优惠券：money 面额，integral 兑换所需积分，flag 0 未使用，1 已使用，2 已失效
 */
public class DiscountBean {

	private int id;
	private String name;
	private double money;
	private int integral;
	private String enddate;
	private int flag;

	/**
	 * Numbers are guarded against missing or null keys so unboxing cannot throw, and they stay 0.
	 * name and enddate are read directly and may be null.
	 */
	public static DiscountBean JSONObjectToBean(JSONObject object) {
		DiscountBean bean = new DiscountBean();
		if (object.get("id") != null) {
			bean.id = object.getInteger("id");
		}
		bean.name = object.getString("name");
		if (object.get("money") != null) {
			bean.money = object.getDouble("money");
		}
		if (object.get("integral") != null) {
			bean.integral = object.getInteger("integral");
		}
		bean.enddate = object.getString("enddate");
		if (object.get("flag") != null) {
			bean.flag = object.getInteger("flag");
		}
		return bean;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public double getMoney() {
		return money;
	}

	public int getIntegral() {
		return integral;
	}

	public String getEnddate() {
		return enddate;
	}
}
