/*
 * Default LogInjecter that sends inner and regular messages alike to Android's Log under one fixed
 * tag, using Log.i for info levels and Log.e for error levels.
 */
package com.zalvelio.sportwatch.ble.util;

import android.util.Log;

public class DefaultLogInjecter implements LogInjecter {

	@Override
	public void innerInfo(String msg) {
		Log.i("ezon", msg);
	}
	
	@Override
	public void innerError(String msg) {
		Log.e("ezon", msg);
	}

	@Override
	public void info(String msg) {
		Log.i("ezon", msg);

	}

	@Override
	public void error(String msg) {
		Log.e("ezon", msg);
	}

}
