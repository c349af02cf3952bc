/*
 * Stand-in for the debug log of the maker's common library, which no registry serves. It writes
 * to android.util.Log while debugging is on.
 */
package com.norvator.common.logging;

import android.util.Log;

public class DebugLog {

	private static boolean debugEnabled = false;

	public static void setDebugEnabled(boolean enabled) {
		debugEnabled = enabled;
	}

	public static void log(String tag, String message) {
		if (debugEnabled) Log.d(tag, message);
	}
}
