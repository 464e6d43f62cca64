/*
 * Read-only message record built from a fastjson object. The same class serves both the list and
 * the detail reply.
 */
package valsalor.com.bean;

import com.alibaba.fastjson.JSONObject;

/**
 * 消息中心的一条消息
 */
public class MessageBean {

	private int messageId;// 消息ID
	private String messageName;// 标题
	private String messageTime;// 时间
	private String messageContent;// 内容（html），只有消息详情带

	public MessageBean(JSONObject obj) {
		// getIntValue gives 0 for a missing id, which cannot be told apart from a real id of 0.
		messageId = obj.getIntValue("messageId");
		messageName = obj.getString("messageName");
		messageTime = obj.getString("messageTime");
		messageContent = obj.getString("messageContent");
	}

	public int getMessageId() {
		return messageId;
	}

	public String getMessageName() {
		return messageName;
	}

	public String getMessageTime() {
		return messageTime;
	}

	public String getMessageContent() {
		return messageContent;
	}
}
