/*
 * A serializable call-log row that extends the contact row with call type, date, count, guishudi,
 * operator, duration, read flag and sequence, plus an optional linked notepad entry and a string
 * of call-log IDs. It is a plain data holder: every accessor reads or writes one field with no
 * checks, so values are exactly what the loader stored.
 */
package com.belletor.dialer.ui.m;

import com.belletor.dialer.ui.mcalllogs.NotepadDataEx;

import java.util.List;

public class ItemDataCallLogs extends ItemDataContacts {
	/**
	 * A fixed serial version keeps serialized instances readable across compatible changes to the
	 * class.
	 */
	private static final long serialVersionUID = 4257895659253010535L;

	/**
	 * 通话记录类型{已拨打，未接来电}
	 */
	private int callLogType;

	/**
	 * 通话记录时间
	 */
	private long callDate;

	/**
	 * 通话记录数量
	 */
	private int count;

	/**
	 * 归属地
	 */
	private String guishudi;

	/**
	 * 运营商
	 */
	private String operator;

	/**
	 * 通话时间
	 */
	private int duration;
	/**
	 * 记事本关联数据
	 */
	private NotepadDataEx mNotepadData;
	/**
	 * 通话记录IDs
	 */
	private String ids;

	/**
	 * The setter stores the caller's list reference, so later changes to that list show up here.
	 */
	private List<Integer> callTypeFilterStatus;
	
	private int isRead;
	
	private int seq;

	public ItemDataCallLogs() {
		super();
	}

	public ItemDataCallLogs(String name, long contactId, long photoId) {
		// Passes a null sort key; the parent constructor sets rawContactId to -1 so it is looked
		// up later.
		super(name, contactId, photoId, null);
	}

	public NotepadDataEx getNotepad() {
		return mNotepadData;
	}

	public void setNotepad(NotepadDataEx mNotepadData) {
		this.mNotepadData = mNotepadData;
	}

	public int getCallLogType() {
		return callLogType;
	}

	public void setCallLogType(int callLogType) {
		this.callLogType = callLogType;
	}

	public long getCallDate() {
		return callDate;
	}

	public void setCallDate(long callDate) {
		this.callDate = callDate;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getGuishudi() {
		return guishudi;
	}

	public void setGuishudi(String guishudi) {
		this.guishudi = guishudi;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public String getCallLogIds() {
		return ids;
	}

	public void setCallLogIds(String ids) {
		this.ids = ids;
	}


	public List<Integer> getCallTypeFilterStatus() {
		return callTypeFilterStatus;
	}

	public void setCallTypeFilterStatus(List<Integer> callTypeFilterStatus) {
		this.callTypeFilterStatus = callTypeFilterStatus;
	}

	public int getIsRead() {
		return isRead;
	}

	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}
	 
}
