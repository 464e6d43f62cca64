/*
 * Mutable holder for one price period. The times are plain strings with no check that start comes
 * before end, and the two prices are separate doubles with no unit stored.
 */
package valsalor.com.bean;

/**
 * One price period of a terminal: its name, "HH:mm" start and end, energy price and service charge.
 */
public class ChargingModelBean {

	private String modelName;
	private double sectPrice;
	private double serviceCharge;
	private String startTime;
	private String endTime;

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public double getSectPrice() {
		return sectPrice;
	}

	public void setSectPrice(double sectPrice) {
		this.sectPrice = sectPrice;
	}

	public double getServiceCharge() {
		return serviceCharge;
	}

	public void setServiceCharge(double serviceCharge) {
		this.serviceCharge = serviceCharge;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
}
