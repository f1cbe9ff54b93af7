package com.belletor.dialer.ui.m;

/**
 * One message of a chat list: its text and time, on the left when it was received.
 */
public class ChatEntity {
	private int id;
	private String content;
	private String time;
	private boolean isLeft;

	/**
	 * id is the entry's id; the callers pass 0.
	 */
	public ChatEntity(int id, String content, String time, boolean isLeft) {
		this.id = id;
		this.content = content;
		this.time = time;
		this.isLeft = isLeft;
	}

	public boolean isLeft() {
		return isLeft;
	}

	public String getContent() {
		return content;
	}

	public String getTime() {
		return time;
	}
}
