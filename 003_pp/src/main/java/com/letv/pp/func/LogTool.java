package com.letv.pp.func;

import android.util.Log;

/**
 * 日志工具：按级别写入android.util.Log，有参数时先用String.format格式化.
 */
public class LogTool {

	public static void d(String tag, String format, Object... args) {
		Log.d(tag, format(format, args));
	}

	public static void i(String tag, String format, Object... args) {
		Log.i(tag, format(format, args));
	}

	public static void w(String tag, String format, Object... args) {
		Log.w(tag, format(format, args));
	}

	public static void e(String tag, String format, Object... args) {
		Log.e(tag, format(format, args));
	}

	private static String format(String format, Object... args) {
		// without arguments the text is taken as it is, so a '%' in e.toString() stays
		if (args == null || args.length == 0) {
			return format;
		}
		return String.format(format, args);
	}
}
