/*
 * A serializable SMS row that extends the contact row with message type, text, date and read
 * state; every accessor just reads or writes one of those fields.
 */
package com.belletor.dialer.ui.m;

public class ItemDataSms extends ItemDataContacts{
	private static final long serialVersionUID = 4994568336951889460L;

	/*
	 * 短信类型
	 */
	private int smsLogType;
	
	/*
	 * 短信内容
	 */
	private String smsText;
	
	/*
	 * 短信时间
	 */
	private long smsLogDate;
	/*
	 * 短信阅读状态
	 */
	private int read;
    public ItemDataSms() {
		super();
	}
	
	public ItemDataSms(String name, long contactId, long photoId) {
		// Like the call-log row, passes a null sort key and leaves the raw contact ID at -1.
		super(name, contactId, photoId, null);
	}

	
	public int getSmsLogType(){
		return smsLogType;
	}
	
	public void setSmsLogType(int smsLogType){
		this.smsLogType = smsLogType;
	}
	
	public String getSmsLogText(){
		return smsText;
	}
	
	public void setSmsLogText(String smsText){
		this.smsText = smsText;	
	}
	public long getSmsLogDate(){
		return smsLogDate;
	}
	
	public void setSmsLogDate(long smsLogDate){
		this.smsLogDate = smsLogDate;	
	}
	public int getRead(){
		return read;
	}
	public void setRead(int read) {
		this.read = read;
	}
}
