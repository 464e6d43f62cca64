/*
 * Holds one station record: id, name, address, price, two grades, type, stCollect, stX and stY, zl
 * and jl counts and states, and a range. The only constructor takes all fifteen values, so there
 * is no way to create an empty instance. Every value, including the numeric-looking ones, is kept
 * as a String and never parsed here.
 */
package valsalor.com.bean;

public class StationBean {

	private String stId;
	private String stName;
	private String stAddress;
	private String stPrice;
	private String stAllGrade;
	private String stRealGrade;
	private String stType;
	private String stCollect;
	private String stX;
	private String stY;
	private String zlNum;
	private String zlState;
	private String jlNum;
	private String jlState;
	/**
	 * The 12.2 default never survives construction, because the only constructor assigns stRange
	 * from its argument, even when that argument is null.
	 */
	private String stRange = "12.2";

	/**
	 * Parameters are assigned in declaration order. Swapping two adjacent String arguments at a
	 * call site still compiles, so callers must follow this exact order.
	 */
	public StationBean(String stId, String stName, String stAddress,
			String stPrice, String stAllGrade, String stRealGrade,
			String stType, String stCollect, String stX, String stY,
			String zlNum, String zlState, String jlNum, String jlState, String stRange) {
		super();
		this.stId = stId;
		this.stName = stName;
		this.stAddress = stAddress;
		this.stPrice = stPrice;
		this.stAllGrade = stAllGrade;
		this.stRealGrade = stRealGrade;
		this.stType = stType;
		this.stCollect = stCollect;
		this.stX = stX;
		this.stY = stY;
		this.zlNum = zlNum;
		this.zlState = zlState;
		this.jlNum = jlNum;
		this.jlState = jlState;
		this.stRange = stRange;
	}

	public String getStId() {
		return stId;
	}

	public void setStId(String stId) {
		this.stId = stId;
	}

	public String getStName() {
		return stName;
	}

	public void setStName(String stName) {
		this.stName = stName;
	}

	public String getStAddress() {
		return stAddress;
	}

	public void setStAddress(String stAddress) {
		this.stAddress = stAddress;
	}

	public String getStPrice() {
		return stPrice;
	}

	public void setStPrice(String stPrice) {
		this.stPrice = stPrice;
	}

	public String getStAllGrade() {
		return stAllGrade;
	}

	public void setStAllGrade(String stAllGrade) {
		this.stAllGrade = stAllGrade;
	}

	public String getStRealGrade() {
		return stRealGrade;
	}

	public void setStRealGrade(String stRealGrade) {
		this.stRealGrade = stRealGrade;
	}

	public String getStType() {
		return stType;
	}

	public void setStType(String stType) {
		this.stType = stType;
	}

	public String getStCollect() {
		return stCollect;
	}

	public void setStCollect(String stCollect) {
		this.stCollect = stCollect;
	}

	public String getStX() {
		return stX;
	}

	public void setStX(String stX) {
		this.stX = stX;
	}

	public String getStY() {
		return stY;
	}

	public void setStY(String stY) {
		this.stY = stY;
	}

	public String getZlNum() {
		return zlNum;
	}

	public void setZlNum(String zlNum) {
		this.zlNum = zlNum;
	}

	public String getZlState() {
		return zlState;
	}

	public void setZlState(String zlState) {
		this.zlState = zlState;
	}

	public String getJlNum() {
		return jlNum;
	}

	public void setJlNum(String jlNum) {
		this.jlNum = jlNum;
	}

	public String getJlState() {
		return jlState;
	}

	public void setJlState(String jlState) {
		this.jlState = jlState;
	}

	public String getStRange() {
		return stRange;
	}

	/**
	 * Replaces the range after construction with no format check, so any text, including null, is
	 * stored.
	 */
	public void setStRange(String stRange) {
		this.stRange = stRange;
	}
}
