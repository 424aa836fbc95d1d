package stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the TV device's firmware behind libletvmanager_jni.so and librcmanager_jni.so (not
 * part of the project): one property store that starts from device.properties, the operations
 * report log and the input events. The JNI glue in src/main/c calls these static methods.
 */
public final class Device {

	private static final Map<String, String> store = load();
	private static final List<String> reports = new ArrayList<String>();
	private static final List<String> events = new ArrayList<String>();
	private static boolean reportLog;

	private Device() {
	}

	private static Map<String, String> load() {
		Properties props = new Properties();
		try (InputStream in = Device.class.getResourceAsStream("device.properties")) {
			props.load(in);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		Map<String, String> map = new HashMap<String, String>();
		for (String name : props.stringPropertyNames()) {
			map.put(name, props.getProperty(name));
		}
		return map;
	}

	public static synchronized String getDevice(String name) {
		return store.get(name);
	}

	public static synchronized boolean setDevice(String name, String value) {
		store.put(name, value);
		return true;
	}

	/** RcManager's form: "name=value". */
	public static boolean setProperty(String text) {
		int eq = text == null ? -1 : text.indexOf('=');
		if (eq < 0) {
			return false;
		}
		return setDevice(text.substring(0, eq), text.substring(eq + 1));
	}

	public static boolean startUpgrade(String path) {
		return path != null && new File(path).exists();
	}

	public static synchronized boolean setReportLog(boolean on) {
		reportLog = on;
		return true;
	}

	public static synchronized boolean isRunReportLog() {
		return reportLog;
	}

	public static synchronized boolean onReportLog(String msgType, String getMsg, String postMsg) {
		if (!reportLog) {
			return false;
		}
		reports.add(msgType + "|" + getMsg + "|" + postMsg);
		return true;
	}

	public static synchronized boolean input(String event, String values) {
		events.add(event + "(" + values + ")");
		return true;
	}

	/** The reports taken so far, as "msgType|getMsg|postMsg". */
	public static synchronized List<String> reports() {
		return new ArrayList<String>(reports);
	}

	/** The input events taken so far, as "name(values)". */
	public static synchronized List<String> events() {
		return new ArrayList<String>(events);
	}
}
