/*
 * Static logging front end that forwards to a replaceable LogInjecter, starting with
 * DefaultLogInjecter. innerInfo and innerError are gated by INNERDEBUG, which no method changes,
 * while i and e are gated by DEBUG, which debug() switches. A null injecter silences all output.
 */
package com.zalvelio.sportwatch.ble.util;

public class InnerLog {
	
	private static boolean DEBUG = true;
	private static boolean INNERDEBUG = true;
	
	private static LogInjecter mInjecter = new DefaultLogInjecter();

	public static void debug(boolean isDebug){
		DEBUG =  isDebug;
	}
	
	public static void replaceLogInjecter(LogInjecter injecter){
		mInjecter = injecter;
	}
	
	public static void innerInfo(String msg){
		if(INNERDEBUG && mInjecter!=null){
			mInjecter.innerInfo(msg);
		}
	}
	public static void innerError(String msg){
		if(INNERDEBUG && mInjecter!=null){
			mInjecter.innerError(msg);
		}
	}
	
	public static void i(String msg){
		if(DEBUG && mInjecter!=null){
			mInjecter.info(msg);
		}
	}
	
	public static void e(String msg){
		if(DEBUG && mInjecter!=null){
			mInjecter.error(msg);
		}
	}

}
