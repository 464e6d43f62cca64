/*
 * Holds a start point and a destination, each as longitude, latitude and name, plus appName and a
 * further text value named ion. Coordinates are boxed Double, so unset ones stay null rather than
 * 0.0, and callers must check them before unboxing.
 */
package valsalor.com.bean;

public class LocationEntity {

	private String appName;
	/**
	 * The accessor names keep the lower-case s or d prefix, as in getsLon and setdLat.
	 */
	private Double sLon;
	private Double sLat;
	private String sName;
	private Double dLon;
	private Double dLat;
	private String dName;
	private String ion;

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public Double getdLat() {
		return dLat;
	}

	public void setdLat(Double dLat) {
		this.dLat = dLat;
	}

	public Double getdLon() {
		return dLon;
	}

	public void setdLon(Double dLon) {
		this.dLon = dLon;
	}

	public String getdName() {
		return dName;
	}

	public void setdName(String dName) {
		this.dName = dName;
	}

	public String getIon() {
		return ion;
	}

	public void setIon(String ion) {
		this.ion = ion;
	}

	public Double getsLat() {
		return sLat;
	}

	public void setsLat(Double sLat) {
		this.sLat = sLat;
	}

	public Double getsLon() {
		return sLon;
	}

	public void setsLon(Double sLon) {
		this.sLon = sLon;
	}

	public String getsName() {
		return sName;
	}

	public void setsName(String sName) {
		this.sName = sName;
	}

}
