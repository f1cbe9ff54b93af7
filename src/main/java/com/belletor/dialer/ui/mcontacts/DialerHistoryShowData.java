/*
 * Serializable record of one call-log entry: log id, call date, dialled number and an optional
 * display name. The contact id is attached afterwards through setContactId. Each constructor sets
 * a different subset of fields; any it skips stay 0 for the numeric ones and null for the name.
 */
package com.belletor.dialer.ui.mcontacts;

import java.io.Serializable;

public class DialerHistoryShowData implements Serializable{
	/**
	 * A fixed serialVersionUID keeps previously serialized instances readable as long as the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = 1719063948921415719L;
	// log ID
	private int logId;
	// contact ID of the call log entry
	private long contactId;
	// call time
	private long logDate;
	// call numbers
	private String logNumber;
	// name shown for the call log entry
	private String logName;

	public DialerHistoryShowData(long logDate, String logNumber) {
		super();
		this.logDate = logDate;
		this.logNumber = logNumber;
	}

	public DialerHistoryShowData(long logDate, String logNumber, String logName) {
		super();
		this.logDate = logDate;
		this.logNumber = logNumber;
		this.logName = logName;
	}

	public DialerHistoryShowData(int logId, long logDate, String logNumber) {
		super();
		this.logId = logId;
		this.logDate = logDate;
		this.logNumber = logNumber;
	}
	
	public DialerHistoryShowData(int logId, long logDate, String logNumber,
			String logName) {
		super();
		this.logId = logId;
		this.logDate = logDate;
		this.logNumber = logNumber;
		this.logName = logName;
	}

	public int getLogId() {
		return logId;
	}

	public long getLogDate() {
		return logDate;
	}

	public String getLogNumber() {
		return logNumber;
	}

	public String getLogName() {
		return logName;
	}

	public void setContactId(long contactId) {
		this.contactId = contactId;
	}

	public long getContactId() {
		return contactId;
	}
	
}
