/*
 * Gates every android.util.Log call on one static flag that the whole process shares. Turning
 * debug mode on or off affects all callers, and the flag is checked on each call, so messages sent
 * while it is off are dropped rather than kept.
 */
package com.allarix.wp.lib.gl;

import android.util.Log;

/**
 * Wraps android.util.Log; nothing is logged unless DEBUG_MODE is on.
 */
public class Logger {

	public static boolean DEBUG_MODE = false;

	public static void setDebugMode(boolean debug) {
		DEBUG_MODE = debug;
	}

	public static void d(String tag, String msg) {
		if (DEBUG_MODE) Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (DEBUG_MODE) Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		if (DEBUG_MODE) Log.w(tag, msg);
	}

	public static void w(String tag, String msg, Throwable t) {
		if (DEBUG_MODE) Log.w(tag, msg, t);
	}

	public static void e(String tag, String msg) {
		if (DEBUG_MODE) Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable t) {
		if (DEBUG_MODE) Log.e(tag, msg, t);
	}
}
