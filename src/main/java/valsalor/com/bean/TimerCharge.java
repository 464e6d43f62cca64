/*
 * Mutable holder for one scheduled charging task, filled through setters. state starts at the int
 * default 0, so an object whose setState never ran reads as not started.
 */
package valsalor.com.bean;

/**
 * 定时充电任务；state：0 未开始，其他为已完成（已执行或已取消）
 */
public class TimerCharge {
	private String id;// 任务号，取消时提交
	private String stationName;
	private String terminalName;
	private String startTime;// yyyy-MM-dd HH:mm
	private int state;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getStationName() {
		return stationName;
	}

	public void setStationName(String stationName) {
		this.stationName = stationName;
	}

	public String getTerminalName() {
		return terminalName;
	}

	public void setTerminalName(String terminalName) {
		this.terminalName = terminalName;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
