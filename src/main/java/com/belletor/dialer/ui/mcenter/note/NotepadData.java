/*
 * Plain holder for one note: a target name and numeric ID, the note text and two date strings,
 * each set and read through a matching setter and getter.
 */
package com.belletor.dialer.ui.mcenter.note;

public class NotepadData {
	private String mTargetName;
	private int mTargetID;
	private String mContent;
	/**
	 * Dates are kept as given; nothing here parses or checks their format.
	 */
	private String mDate;
	private String mCreateDate;

	public void setName(String name) {
		mTargetName = name;
	}

	public void setID(int ID) {
		mTargetID = ID;
	}

	public void setContent(String content) {
		mContent = content;
	}

	public void setDate(String date) {
		mDate = date;
	}
	public void setCreateDate(String date) {
		mCreateDate = date;
	}

	public String getName() {
		return mTargetName;
	}

	public int getID() {
		return mTargetID;
	}

	public String getContent() {
		return mContent;
	}

	public String getDate() {
		return mDate;
	}
	public String getCreateDate() {
		return mCreateDate;
	}
}
