/*
 * Holds one chat message as a plain bean: the send time kept as a string, the text, and a flag
 * that tells received messages from sent ones. The setters store whatever they are given without
 * checking it.
 */
package com.solverix.user.entity;

/**
 * 聊天消息实体
 */
public class ChatEntity {
	/**
	 * 发送时间
	 */
	private String chatTime;
	/**
	 * 消息内容
	 */
	private String content;
	/**
	 * true：对方发来的消息，false：自己发的消息
	 */
	private boolean comeMsg;

	public String getChatTime() {
		return chatTime;
	}

	public void setChatTime(String chatTime) {
		this.chatTime = chatTime;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isComeMsg() {
		return comeMsg;
	}

	public void setComeMsg(boolean comeMsg) {
		this.comeMsg = comeMsg;
	}
}
