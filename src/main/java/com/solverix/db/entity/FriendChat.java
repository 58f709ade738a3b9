/*
 * Plain data holder for one friendChat row as FriendChatOperate maps it: the owner and friend ids,
 * the friend's name and headUrl, the last message text, its time and the unread count.
 */
package com.solverix.db.entity;

/**
 * 好友聊天实体：与一个好友的最后一条消息
 *
 */
public class FriendChat {
	/**
	 * Owner of the chat list. Together with friendUserId it identifies the row that
	 * updateFriendChat changes.
	 */
	private Integer userId;
	private Integer friendUserId;
	/**
	 * 好友名字
	 */
	private String name;
	private String content;
	private String headUrl;
	/**
	 * 发送时间（毫秒）
	 */
	private Long sendDate;
	/**
	 * 未读消息数
	 */
	private Integer msgCount;
	public Integer getUserId() {
		return userId;
	}
	public void setUserId(Integer userId) {
		this.userId = userId;
	}
	public Integer getFriendUserId() {
		return friendUserId;
	}
	public void setFriendUserId(Integer friendUserId) {
		this.friendUserId = friendUserId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getHeadUrl() {
		return headUrl;
	}
	public void setHeadUrl(String headUrl) {
		this.headUrl = headUrl;
	}
	public Long getSendDate() {
		return sendDate;
	}
	public void setSendDate(Long sendDate) {
		this.sendDate = sendDate;
	}
	public Integer getMsgCount() {
		return msgCount;
	}
	public void setMsgCount(Integer msgCount) {
		this.msgCount = msgCount;
	}
}
