package valsalor.com.bean;

/**
 * One terminal of a station: type 1 直流, 2 交流; state as the terminal page's codes; txState 1 offline.
 */
public class TerminalBean {

	private int id;
	private String name;
	private int type;
	private int state;
	private int txState;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public int getTxState() {
		return txState;
	}

	public void setTxState(int txState) {
		this.txState = txState;
	}
}
