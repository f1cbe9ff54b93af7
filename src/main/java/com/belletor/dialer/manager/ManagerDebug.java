/*
 * Thin wrappers over android.util.Log that put a row of equals signs before each message and write
 * under the "debug_wh" tag unless the caller passes its own tag.
 */
package com.belletor.dialer.manager;

import android.util.Log;

public class ManagerDebug {
	
	/**
	 * Compile-time switch; set to false, every method returns before logging.
	 */
	public static final boolean debug = true;
	public  static final String debug_wh = "debug_wh";
	
	
	
	public static void debug_for_wh(String logContent)
	{
		if(!debug)
			return;
		Log.d(debug_wh,"=========="+logContent);
	}
	@SuppressWarnings("unused")
	public static void information_for_wh(String logContent)
	{
		if(!debug)
			return;
		Log.i(debug_wh,"=========="+logContent);
	}
	@SuppressWarnings("unused")
	public static void exception_for_wh(String logContent)
	{
		if(!debug)
			return;
		Log.e(debug_wh,"=========="+logContent);
	}
	
	
	
	public static void debug_for_wh(String logTag,String logContent)
	{
		if(!debug)
			return;
		Log.d(logTag,"=========="+logContent);
	}
}
