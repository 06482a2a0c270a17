package com.zalsalin.dap;

import android.util.Log;

public class DLog {
	/**
	 * Logger verbosity level; debug messages are logged only while it is Log.DEBUG or lower.
	 */
	public static int LEVEL = Log.DEBUG;
	
	/**
	 * Returns before String.format when LEVEL is above Log.DEBUG, so the format work is skipped.
	 */
	public static void d(String tag, String format, Object... args){
		if(LEVEL > Log.DEBUG) return;
		Log.d(tag, String.format(format, args));
	}
	
	/**
	 * Same level rule as above, with the throwable's stack trace passed on to Log.
	 */
	public static void d(String tag, Throwable e, String format, Object... args){
		if(LEVEL > Log.DEBUG) return;
		Log.d(tag, String.format(format, args), e);
	}
	  
}
