package valsalor.com.bean;

/**
 * One choice of a list filter: the value sent to the server and the text shown.
 */
public class SelectBean {

	private String val;
	private String text;

	public SelectBean(String val, String text) {
		this.val = val;
		this.text = text;
	}

	public String getVal() {
		return val;
	}

	public String getText() {
		return text;
	}
}
