/*
 * A Serializable bean for one message in the message lists, so an instance can be put whole into
 * an Intent or Bundle. Every field except noticeId has a getter and a setter. tid and articleType
 * identify what the message points to, noticeType gives the kind of notice, and isRead is an int
 * flag rather than a boolean.
 */
package com.evdatra.centaurus.model;

import java.io.Serializable;

/**
 * 消息(通知、私信、系统消息等)列表中的一条消息
 */
public class UserMsg implements Serializable {

	/**
	 * A fixed serial version keeps serialized copies readable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private int userId;
	private String nickName;
	private String headIcon; // 头像地址
	private String title;
	private String content;
	private String time;
	private int tid; // 消息关联的目标ID
	private int articleType;
	private String noticeType; // 通知类型,见NoticeType
	private int isRead; // 1已读,0未读
	/**
	 * noticeId is a long while the other IDs are ints. It has only a setter, so nothing in this
	 * class reads it back.
	 */
	private long noticeId; // 通知ID

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getHeadIcon() {
		return headIcon;
	}

	public void setHeadIcon(String headIcon) {
		this.headIcon = headIcon;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getTid() {
		return tid;
	}

	public void setTid(int tid) {
		this.tid = tid;
	}

	public int getArticleType() {
		return articleType;
	}

	public void setArticleType(int articleType) {
		this.articleType = articleType;
	}

	public String getNoticeType() {
		return noticeType;
	}

	public void setNoticeType(String noticeType) {
		this.noticeType = noticeType;
	}

	public int getIsRead() {
		return isRead;
	}

	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}

	public void setNoticeId(long noticeId) {
		this.noticeId = noticeId;
	}
}
