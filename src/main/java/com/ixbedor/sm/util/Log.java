/*
 * Forwards debug messages unchanged to android.util.Log.d; the private constructor keeps the class
 * from being instantiated.
 */
package com.ixbedor.sm.util;

/**
 * 
 * 日志输出，包装android.util.Log
 * 
 */
public final class Log {

	private Log() {
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

}
