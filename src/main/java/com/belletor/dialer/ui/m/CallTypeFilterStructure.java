package com.belletor.dialer.ui.m;

/**
 * One entry of the call-type spinner: the filter code, its icon and its title.
 */
public class CallTypeFilterStructure {
	private int status;
	private int resourceId;
	private String title;

	public CallTypeFilterStructure(int status, int resourceId, String title) {
		this.status = status;
		this.resourceId = resourceId;
		this.title = title;
	}

	public int getStatus() {
		return status;
	}

	public int getResourceId() {
		return resourceId;
	}

	public String getTitle() {
		return title;
	}
}
