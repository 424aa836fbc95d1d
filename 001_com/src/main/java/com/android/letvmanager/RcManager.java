/*
 * Static Java wrappers over the rcmanager_jni native library: named property reads and writes,
 * plus a call that starts an upgrade from a given path. getTime and getVersion are fixed-key reads
 * through getProperty.
 */
package com.android.letvmanager;

import android.content.Context;

public class RcManager {
	private static final String TAG = "RcManager";

	private final Context mContext;

	static {
		System.loadLibrary("rcmanager_jni");
	}

	public RcManager(Context context) {
		mContext = context;
	}

	public static String getTime() {
		return getProperty("time");
	}

	public static String getVersion() {
		return getProperty("version");
	}
	
	private static String hexByte(byte b) {
		String s = "000000" + Integer.toHexString(b);

		return s.substring(s.length() - 2);
	}

	public static boolean startUpgrade(String path) {
		return _startUpgrade(path);
	}

	public static String getProperty(String name) {
		// The native string is returned unchanged here, with no whitespace stripping as in
		// LetvManager.getDevice.
		return _getProperty(name);
	}

	public static boolean setProperty(String name) {
		return _setProperty(name);
	}
	
	private static native boolean _startUpgrade(String path);

	private static native String _getProperty(String name);

	private static native boolean _setProperty(String name);

}
