/*
 * An immutable item with an ID, title, description and position code; the POSITION constants name
 * three values, though the constructor stores any int without checking.
 */
package com.belletor.dialer.ui.m;

public class ItemDataCenter {
	public static final int POSITION_UP = 0;
	public static final int POSITION_MID = 1;
	public static final int POSITION_DOWN = 2;
	
	int mItemID;
	String mItemTitle;
	String mItemDec;
	int mPosition;
	
	public ItemDataCenter(int id, String title, String dec, int position)
	{
		mItemID = id;
		mItemTitle = title;
		mItemDec = dec;
		mPosition = position;
	}
	
	public int getItemID()
	{
		return mItemID;
	}
	public String getItemTitle()
	{
		return mItemTitle;
	}
	public String getItemDec()
	{
		return mItemDec;
	}
	public int getPosition()
	{
		return mPosition;
	}
}
