package valsalor.com.bean;

/**
 * 选择项：提交的值和显示的名称
 */
public class SelectBean {
	private String val;
	private String name;

	public SelectBean(String val, String name) {
		this.val = val;
		this.name = name;
	}

	public String getVal() {
		return val;
	}

	public String getName() {
		return name;
	}
}
