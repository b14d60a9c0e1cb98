/*
 * Static logger that prints to standard output only after setDebug(true), and since it starts
 * disabled nothing prints by default. The two-argument forms put the tag and " >> " before the
 * message, and only e(tag, msg) writes to standard error.
 */
package com.zalvelio.sportwatch.ble.util;

public class EZLog {

	private static boolean debug = false;
	public static final String ACTION_LOG = "cn.ezon.www.ezonrunning.LOG";
	public static final String KEY_LOG = "KEY_LOG";

	public static void setDebug(boolean isDebug) {
		debug = isDebug;
	}

	public static void d(String msg) {
		if (debug) {
			System.out.println(msg);
		}
	}

	public static void e(String msg) {
		if (debug) {
			System.out.println(msg);
		}
	}

	public static void dNUI(String msg) {
		if (debug) {
			System.out.println(msg);
		}
	}

	public static void dUI(String msg) {
		if (debug) {
			System.out.println(msg);
		}
	}

	public static void d(String t, String msg) {
		if (debug) {
			System.out.println(t + " >> " + msg);
		}
	}

	public static void e(String t, String msg) {
		if (debug) {
			System.err.println(t + " >> " + msg);
		}

	}

}
