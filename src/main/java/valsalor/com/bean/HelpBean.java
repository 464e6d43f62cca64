/*
 * Holds one help request with its answer, type, state, dates, station name and image source. It
 * can be built empty, from all nine values, or from a fastjson JSONObject. The JSON constructor
 * reads each key only when it is present and non-null, so missing keys leave int fields at 0 and
 * String fields null.
 */
package valsalor.com.bean;

import com.alibaba.fastjson.JSONObject;

public class HelpBean {

	private int id;
	private String request;
	private String answer;
	private int type;
	private int state;
	private String date;
	private String answerDate;
	private String stationName;
	private String imgSrc;

	public HelpBean() {
		super();
	}

	public HelpBean(int id, String request, String answer, int type, int state,
			String date, String answerDate, String stationName, String imgSrc) {
		super();
		this.id = id;
		this.request = request;
		this.answer = answer;
		this.type = type;
		this.state = state;
		this.date = date;
		this.answerDate = answerDate;
		this.stationName = stationName;
		this.imgSrc = imgSrc;
	}

	/**
	 * Each value is cast directly from object.get, so id, state and type must arrive as Integer
	 * and the rest as String. A Long or a numeric string under id would throw ClassCastException,
	 * and a null object throws NullPointerException at the first get.
	 */
	public HelpBean(JSONObject object) {
		super();
		if (object.get("id") != null) {
			// The Integer is unboxed into the int field, so {"id":5} sets id to 5, while a missing
			// id leaves it at 0, which cannot be told apart from a real 0.
			this.id = (Integer) object.get("id");
		}
		if (object.get("request") != null) {
			this.request =  (String) object.get("request");
		}
		if (object.get("answer") != null) {
			this.answer = (String) object.get("answer");
		}
		if (object.get("state") != null) {
			this.state =  (Integer) object.get("state");
		}
		if (object.get("type") != null) {
			// Type is read after state, but each key is independent, so the order of these blocks
			// does not matter.
			this.type =  (Integer) object.get("type");
		}
		if (object.get("date") != null) {
			this.date =  (String) object.get("date");
		}
		if (object.get("answerDate") != null) {
			this.answerDate =  (String) object.get("answerDate");
		}
		if (object.get("stationName") != null) {
			this.stationName =  (String) object.get("stationName");
		}
		if (object.get("imgSrc") != null) {
			this.imgSrc =  (String) object.get("imgSrc");
		}
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getRequest() {
		return request;
	}

	public void setRequest(String request) {
		this.request = request;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getAnswerDate() {
		return answerDate;
	}

	public void setAnswerDate(String answerDate) {
		this.answerDate = answerDate;
	}

	public String getStationName() {
		return stationName;
	}

	public void setStationName(String stationName) {
		this.stationName = stationName;
	}

	public String getImgSrc() {
		return imgSrc;
	}

	public void setImgSrc(String imgSrc) {
		this.imgSrc = imgSrc;
	}

}
