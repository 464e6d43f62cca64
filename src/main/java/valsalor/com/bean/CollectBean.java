/*
 * Holds one list entry with a heading, detail, price, type, counts and states for two kinds of
 * gun, and an integer image ID. Every value except the ID is stored as a String, so counts such as
 * MsgZlc are never parsed or range-checked. Values come in through the nine-argument constructor
 * or the setters, and toString prints them all on one bracketed line.
 */
package valsalor.com.bean;

public class CollectBean {

	/**
	 * Field names begin with a capital letter, so the setters assign them without this, because
	 * the parameter names differ in case.
	 */
	private String MsgHead;// 标题
	private String MsgDetail;// 详情
	private String MsgPrice;// 价格
	private String MsgType;// 类型
	private String MsgZlc;// 直流枪数量
	private String MsgZlState;// 直流状态
	private String MsgJlc;// 交流枪数量
	private String MsgJlState;// 交流状态
	/**
	 * Stays 0 when the no-argument constructor is used and setImageMsgID is never called.
	 */
	private int ImageMsgID;//ID

	public String getMsgHead() {
		return MsgHead;
	}

	public void setMsgHead(String msgHead) {
		MsgHead = msgHead;
	}

	public String getMsgDetail() {
		return MsgDetail;
	}

	public void setMsgDetail(String msgDetail) {
		MsgDetail = msgDetail;
	}

	public String getMsgPrice() {
		return MsgPrice;
	}

	public void setMsgPrice(String msgPrice) {
		MsgPrice = msgPrice;
	}

	public String getMsgType() {
		return MsgType;
	}

	public void setMsgType(String msgType) {
		MsgType = msgType;
	}

	public String getMsgZlc() {
		return MsgZlc;
	}

	public void setMsgZlc(String msgZlc) {
		MsgZlc = msgZlc;
	}

	public String getMsgZlState() {
		return MsgZlState;
	}

	public void setMsgZlState(String msgZlState) {
		MsgZlState = msgZlState;
	}

	public String getMsgJlc() {
		return MsgJlc;
	}

	public void setMsgJlc(String msgJlc) {
		MsgJlc = msgJlc;
	}

	public String getMsgJlState() {
		return MsgJlState;
	}

	public void setMsgJlState(String msgJlState) {
		MsgJlState = msgJlState;
	}

	public int getImageMsgID() {
		return ImageMsgID;
	}

	public void setImageMsgID(int imageMsgID) {
		ImageMsgID = imageMsgID;
	}

	/**
	 * Leaves every String field null and ImageMsgID at 0 until the setters fill them.
	 */
	public CollectBean(){}
	public CollectBean(String msgHead, String msgDetail, String msgPrice,
			String msgType, String msgZlc, String msgZlState, String msgJlc,
			String msgJlState, int imageMsgID) {
		super();
		MsgHead = msgHead;
		MsgDetail = msgDetail;
		MsgPrice = msgPrice;
		MsgType = msgType;
		MsgZlc = msgZlc;
		MsgZlState = msgZlState;
		MsgJlc = msgJlc;
		MsgJlState = msgJlState;
		ImageMsgID = imageMsgID;
	}

	@Override
	public String toString() {
		// The labels use lower-case names such as msgHead even though the fields begin with
		// capitals, and a null field prints as the text null.
		return "CollectBean [msgHead=" + MsgHead + ", msgDetail=" + MsgDetail
				+ ", msgPrice=" + MsgPrice + ", msgType=" + MsgType
				+ ", msgZlc=" + MsgZlc + ", msgZlState=" + MsgZlState
				+ ", msgJlc=" + MsgJlc + ", msgJlState=" + MsgJlState
				+ ", imageMsgID=" + ImageMsgID + "]";
	}


}
