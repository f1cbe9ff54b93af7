package com.belletor.dialer.ui.mcontacts.group;

/**
 * Holder for one contact group: its id, title and member count.
 */
public class ItemDataGroup {

	/**
	 * @param GroupID the mGroupID to set
	 */
	public void setGroupID(Long GroupID) {
		mGroupID = GroupID;
	}

	/**
	 * @return the mGroupID
	 */
	public Long getGroupID() {
		return mGroupID;
	}

	/**
	 * @param GroupName the mGroupName to set
	 */
	public void setGroupName(String GroupName) {
		mGroupName = GroupName;
	}

	/**
	 * @return the mGroupName
	 */
	public String getGroupName() {
		return mGroupName;
	}

	/**
	 * @param count the mGroupContactCount to set
	 */
	public void setGroupContactsCount(int count) {
		mGroupContactCount = count;
	}
    
	/**
	 * @return the mGroupContactCount
	 */
	public int getGroupContactsCount() {
		return mGroupContactCount;
	}

	/**
	 * Boxed id: it stays null until setGroupID is called.
	 */
	private Long    mGroupID;
	private String  mGroupName;
	private int     mGroupContactCount;
}
