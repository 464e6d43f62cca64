/*
 * Holds one order built from a server response map: order number, times, fee, energy, station,
 * terminal, discount, car number, and the pay and balance states. JSONObjectToBean copies each key
 * into a new instance only when the key is present and non-null, so absent keys leave Strings null
 * and ints 0. The class is Serializable, so an order can travel through Java serialization.
 * Changing its fields changes the serialized form.
 */
package valsalor.com.bean;

import java.io.Serializable;
import java.util.Map;

public class OrderBean implements Serializable {


	/**
	 * Fixed so that instances serialized before compatible field additions still load. Removing a
	 * field or changing its type can still break reading older data.
	 */
	private static final long serialVersionUID = -4259720382606278681L;
	private String orderNo;// 订单号
	private String tradeTime;// 交易时间
	private String spend_time;//订单形成的时间
	private String fee;//实际消费费用
	private String energy;//实际充电度数
	/**
	 * Filled from the map key mEnergyPrefer, not energyPrefer.
	 */
	private String energyPrefer;
	/**
	 * Stays 0 when the payState key is absent, so a missing value reads the same as a real 0. The
	 * same holds for balanceState, stationId, userId and chargingType.
	 */
	private int payState;
	private int balanceState;
	private String stationName;
	private String terminalName;
	private String systemName;
	private String subscribeCost;
	private int stationId;
	private String carnum;
	private String discountId;
	private String discountName;
	private String overdueTime;
	/**
	 * The underscore names match the map keys energy_charge and service_charge, which
	 * JSONObjectToBean reads under exactly these spellings.
	 */
	private String energy_charge;
	private String service_charge;
	private int userId;
	private int chargingType;

	/**
	 * Takes a plain Map, so a fastjson JSONObject or any other parsed map can be passed. Each
	 * value is cast to its setter's type. stationId, payState, balanceState, chargingType and
	 * userId must hold Integer, and every other key must hold a String; a number sent for fee, for
	 * instance, throws ClassCastException. Example: {orderNo:"A1", payState:1} gives orderNo A1,
	 * payState 1, fee null and userId 0.
	 */
	public static OrderBean JSONObjectToBean(Map<String, Object> object) {
		OrderBean order = new OrderBean();
		if (object.get("orderNo") != null) {
			order.setOrderNo((String) object.get("orderNo"));
		}
		if (object.get("tradeTime") != null) {
			order.setTradeTime((String) object.get("tradeTime"));
		}
		if (object.get("spend_time") != null) {
			order.setSpend_time((String) object.get("spend_time"));
		}
		if (object.get("stationId") != null) {
			// The Integer is unboxed by setStationId. The null check above keeps a null from
			// reaching the unboxing, which would throw NullPointerException.
			order.setStationId((Integer)object.get("stationId"));
		}
		if (object.get("stationName") != null) {
			order.setStationName((String) object.get("stationName"));
		}
		if (object.get("systemName") != null) {
			order.setSystemName((String) object.get("systemName"));
		}
		if (object.get("terminalName") != null) {
			order.setTerminalName((String) object.get("terminalName"));
		}
		if (object.get("fee") != null) {
			order.setFee((String) object.get("fee"));
		}
		if (object.get("energy") != null) {
			order.setEnergy((String) object.get("energy"));
		}
		if (object.get("discountId") != null) {
			order.setDiscountId((String) object.get("discountId"));
		}
		if (object.get("discountName") != null) {
			order.setDiscountName((String) object.get("discountName"));
		}
		// The key carries an m prefix that the field does not, so a response that sends
		// energyPrefer instead leaves the field null.
		if (object.get("mEnergyPrefer") != null) {
			order.setEnergyPrefer((String) object.get("mEnergyPrefer"));
		}
		if (object.get("payState") != null) {
			order.setPayState((Integer) object.get("payState"));
		}
		if (object.get("balanceState") != null) {
			order.setBalanceState((Integer) object.get("balanceState"));
		}
		if (object.get("chargingType") != null) {
			order.setChargingType((Integer) object.get("chargingType"));
		}
		if (object.get("userId") != null) {
			order.setUserId((Integer) object.get("userId"));
		}
		if (object.get("carnum") != null) {
			order.setCarnum((String) object.get("carnum"));
		}
		if (object.get("overdueTime") != null) {
			order.setOverdueTime((String) object.get("overdueTime"));
		}
		if (object.get("subscribeCost") != null) {
			order.setSubscribeCost((String) object.get("subscribeCost"));
		}
		if (object.get("energy_charge") != null) {
			order.setEnergy_charge((String) object.get("energy_charge"));
		}
		if (object.get("service_charge") != null) {
			order.setService_charge((String) object.get("service_charge"));
		}
		// Never returns null. An empty map yields an order with every field at its default.
		return order;
	}

	public int getStationId() {
		return stationId;
	}

	public void setStationId(int stationId) {
		this.stationId = stationId;
	}

	public String getDiscountId() {
		return discountId;
	}

	public void setDiscountId(String discountId) {
		this.discountId = discountId;
	}

	public String getSpend_time() {
		return spend_time;
	}

	public void setSpend_time(String spend_time) {
		this.spend_time = spend_time;
	}

	public String getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public String getTradeTime() {
		return tradeTime;
	}

	public void setTradeTime(String tradeTime) {
		this.tradeTime = tradeTime;
	}

	public String getStationName() {
		return stationName;
	}

	public void setStationName(String stationName) {
		this.stationName = stationName;
	}

	public String getSystemName() {
		return systemName;
	}

	public void setSystemName(String systemName) {
		this.systemName = systemName;
	}

	public String getTerminalName() {
		return terminalName;
	}

	public void setTerminalName(String terminalName) {
		this.terminalName = terminalName;
	}

	public String getFee() {
		return fee;
	}

	public void setFee(String fee) {
		this.fee = fee;
	}

	public String getEnergy() {
		return energy;
	}

	public void setEnergy(String energy) {
		this.energy = energy;
	}

	public String getDiscountName() {
		return discountName;
	}

	public void setDiscountName(String discountName) {
		this.discountName = discountName;
	}

	public String getEnergyPrefer() {
		return energyPrefer;
	}

	public void setEnergyPrefer(String energyPrefer) {
		this.energyPrefer = energyPrefer;
	}

	public int getPayState() {
		return payState;
	}

	public void setPayState(int payState) {
		this.payState = payState;
	}

	public int getBalanceState() {
		return balanceState;
	}

	public void setBalanceState(int balanceState) {
		this.balanceState = balanceState;
	}

	public int getChargingType() {
		return chargingType;
	}

	public void setChargingType(int chargingType) {
		this.chargingType = chargingType;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getCarnum() {
		return carnum;
	}

	public void setCarnum(String carnum) {
		this.carnum = carnum;
	}

	public String getOverdueTime() {
		return overdueTime;
	}

	public void setOverdueTime(String overdueTime) {
		this.overdueTime = overdueTime;
	}

	public String getSubscribeCost() {
		return subscribeCost;
	}

	public void setSubscribeCost(String subscribeCost) {
		this.subscribeCost = subscribeCost;
	}

	public String getEnergy_charge() {
		return energy_charge;
	}

	public void setEnergy_charge(String energy_charge) {
		this.energy_charge = energy_charge;
	}

	public String getService_charge() {
		return service_charge;
	}

	public void setService_charge(String service_charge) {
		this.service_charge = service_charge;
	}
}
