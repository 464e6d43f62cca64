/*
 * Mutable holder for three strings. equals is not overridden, so two records naming the same
 * station are different objects unless stationId is compared.
 */
package valsalor.com.bean;

/**
 * 关键字搜索到的电站（也是搜索历史的一条）
 */
public class KeyStaBean {

	private String stationId;// 电站编号
	private String stationName;// 电站名称
	private String address;// 电站地址

	public String getStationId() {
		return stationId;
	}

	public void setStationId(String stationId) {
		this.stationId = stationId;
	}

	public String getStationName() {
		return stationName;
	}

	public void setStationName(String stationName) {
		this.stationName = stationName;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
