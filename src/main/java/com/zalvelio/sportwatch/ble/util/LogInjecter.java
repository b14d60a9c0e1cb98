/*
 * Logging sink that InnerLog forwards to, with separate info and error channels for inner and
 * regular messages.
 */
package com.zalvelio.sportwatch.ble.util;

public interface LogInjecter {
	
	void innerInfo(String msg);
	
	void innerError(String msg);
	
	void info(String msg);
		
	void error(String msg);

}
