/*
 * Adapter for quick-dial prefix buttons stored in the "QuickPrefix" preferences, in one of two
 * modes fixed at construction. In list mode, slot 0 always holds the ADD label and slots 1 onward
 * hold saved prefixes. These are counted by the SIZE key and stored under keys "1", "2" and so on,
 * and addButton and removeButton keep the array and preferences in step. In default mode it lists
 * the DEFAULT label plus the saved default prefix, if there is one. Both modes read the default
 * prefix, which list mode highlights.
 */
package com.belletor.dialer.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belletor.dialer.R;

import java.util.ArrayList;
import java.util.List;

public class ButtonAdapter extends BaseAdapter implements ListAdapter
{
	private static String ADD = "添加";
	private static String SIZE = "size";
	/**
	 * Array capacity with the ADD slot included, so list mode holds at most five prefixes.
	 */
	private static int CAP = 6;
	private static final String DEFAULT_PREFIX_KEY = "default_prefix";
	
	private static String DEFAULT = "默认";
	
	private static String NULL_TEXT = "";
	
	private static String DEFAULT_PREFIX = NULL_TEXT;

	private Context mContext;
	private int size;
	private String[] quickAdd;
	private SharedPreferences settings;
	private List<String> mUsefulQuickList = new ArrayList<String>();  //不包括“添加”
	
	private boolean isDefault = false;
	
	private String defaultPrefix;
	
	private List<String> defaultList = null;

	public ButtonAdapter(Context c,boolean forDefault)
	{
		isDefault = forDefault;
		this.mContext = c;
		settings = mContext.getSharedPreferences("QuickPrefix", Context.MODE_PRIVATE);
		defaultPrefix = settings.getString(DEFAULT_PREFIX_KEY, null);
		if(!isDefault){
			int saveSize = settings.getInt(SIZE, 1);
			quickAdd = new String[CAP];
			// A saved SIZE of 3 reads keys "1" and "2", giving [ADD, p1, p2]. A missing key falls
			// back to "000".
			if (saveSize > 1)
			{
				size = saveSize;
				quickAdd[0] = ADD;
				int i = 1;
				while (i < size)
				{
					quickAdd[i] = settings.getString(i+"", "000");
					mUsefulQuickList.add(quickAdd[i]);
					i++;
				}
			}
			else
			{
				size = 1;
				quickAdd[0] = ADD;
			}
		}else{
			defaultList = new ArrayList<String>();
			defaultList.add(DEFAULT);
			String defaultPre = settings.getString(DEFAULT_PREFIX_KEY, null);
			if(!TextUtils.isEmpty(defaultPre)){
				defaultList.add(defaultPre);
			}
		}
		
	}

	public void addButton(String text)
	{
		size++;
		quickAdd[size - 1] = text;
		Editor editor = settings.edit().putString("" + (size - 1), text)
				.putInt(SIZE, size);
		editor.commit();
	}
	
	/**
	 * Returns the saved prefixes without the ADD slot; for example, size 3 gives a two-element
	 * copy of slots 1 and 2.
	 */
	public String[] getUseItems(){
		String[] copy = new String[size-1];
		for(int i = 0;i<size-1;i++){
			copy[i] = quickAdd[i+1];
		}
		return copy;
	}

	public void removeButton(int index)
	{
		if (index < 0 || index >= size)
			throw new ArrayIndexOutOfBoundsException();
		if (index == 0 || index == CAP)
			return;
		Editor edt = settings.edit();
		int i = index;
		// Shifts later entries down one slot and rewrites their keys. The old last key stays in
		// preferences but is never read, because loading stops below SIZE.
		while (i < size - 1)
		{
			quickAdd[i] = quickAdd[i + 1];
			edt.putString(i + "", quickAdd[i + 1]);
			i++;
		}
		size--;
		edt.putInt(SIZE, size).commit();
	}
	
	public void setDefaultPrefix(String defaultPrefix){
		// Null or empty input leaves the stored default unchanged.
		if(!TextUtils.isEmpty(defaultPrefix)){
			Editor edt = settings.edit();
			edt.putString(DEFAULT_PREFIX_KEY, defaultPrefix).commit();
			this.defaultPrefix = defaultPrefix;
			notifyDataSetChanged();
		}
	}
	
	public String getDefaultPrefix() {
		return defaultPrefix;
	}
	
	public void removeDefaultPrefix(){
		Editor edt = settings.edit();
		edt.remove(DEFAULT_PREFIX_KEY).commit();
		defaultPrefix = null;
		defaultList.clear();
		defaultList.add(DEFAULT);
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return isDefault ? (defaultList == null ? 0 : defaultList.size()) : size;
	}

	@Override
	public Object getItem(int arg0)
	{
		return isDefault ? defaultList.get(arg0) : quickAdd[arg0];
	}

	@Override
	public long getItemId(int arg0)
	{
		return arg0;
	}

	@Override
	public View getView(int arg0, View arg1, ViewGroup arg2)
	{
		TextView btn = null;
		if (arg1 == null)
		{
			btn = new TextView(mContext);
			LayoutParams param = new LayoutParams(100, 60, Gravity.CENTER);
			btn.setLayoutParams(param);
			btn.setTextSize(15);
			btn.setTextColor(Color.BLACK);
			btn.setGravity(Gravity.CENTER);
			btn.setBackgroundColor(Color.WHITE);
		}
		else
		{
			btn = (TextView) arg1;
		}
		if(isDefault){
			btn.setText(defaultList.get(arg0));
		}else{
			btn.setText(quickAdd[arg0]);
			// Views are recycled, so the background is reset to white in the else branch, or a
			// reused view would keep another prefix's highlight.
			if(defaultPrefix != null && defaultPrefix.equals(quickAdd[arg0])){
				btn.setBackgroundResource(R.drawable.default_bg);
			}else{
				btn.setBackgroundColor(Color.WHITE);
			}
		}

		return btn;
	}

}
