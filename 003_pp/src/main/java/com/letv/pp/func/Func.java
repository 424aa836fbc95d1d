/*
 * Gathers static helpers for gzip text round-trips, file copying and writing, asset lookups, HTTP
 * GET requests, process and package queries, device identifiers and parsing of '&'/'=' parameter
 * strings. The file writers share one path: createDir prepares the parent directory and removes a
 * leftover temp file, data is streamed into a sibling named target + ".temp", and renameFile
 * deletes the target and renames the temp file onto it. dataReport and doHttpGet both get their
 * connection from getHttpURLConnection, which fixes GET, no caching and a 5000 ms connect timeout,
 * and each caller sets its own read timeout. Most methods catch exceptions, log them through
 * LogTool and return "", null, false or 0 instead of throwing.
 */
package com.letv.pp.func;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Proxy;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 该类主要是来放一些通用的功能性函数：对字符串的压缩、解压缩，文件读写，发送网络请求，跟安卓系统相关的接口等；
 */
public class Func {

	/**
	 * Passed as the first argument to every LogTool call in this class.
	 */
	private static final String TAG = "Func";

	/**
	 * 
	 * func: 打印http连接请求对应的回复的Header域，用于数据报警和分析
	 * 
	 * @param headerFields
	 *            http连接请求对应返回的Header域
	 * @param url
	 *            http请求连接
	 * @return void
	 */
	public static void printHeaderFields(Map<String, List<String>> headerFields, String url) {
		// A null map returns before anything is logged, and an empty map logs only the size line.
		if (headerFields == null) {
			return;
		}
		LogTool.w(TAG, "printHeaderFields. headerFields map size(%s), request url(%s)", headerFields.size(), url);
		for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
			String key = entry.getKey();
			List<String> headerFieldValues = entry.getValue();
			// The joined value stays null when the list itself is null; otherwise each value is
			// followed by one space, so ["a", "b"] is logged as "a b ".
			String headerFieldValue = null;
			if (null != headerFieldValues) {
				headerFieldValue = "";
				for (String value : headerFieldValues) {
					headerFieldValue += value + " ";
				}
			}
			LogTool.w(TAG, "printHeaderFields. headerFields key(%s), headerFields value(%s), request url(%s)", key, headerFieldValue, url);
		}
	}

	/**
	 * 
	 * func: 打印http连接请求设置的Header域的数值，用于数据报警和分析
	 * 
	 * @param headerFields
	 *            http连接请求设置的Header域的数值
	 * @param url
	 *            http请求连接
	 * @return void
	 */
	public static void printRequestProperties(Map<String, List<String>> headerFields, String url) {
		if (headerFields == null) {
			return;
		}
		// Same loop as printHeaderFields, but the log lines are labelled as request properties.
		LogTool.w(TAG, "printRequestProperties. requestProperties map size(%s), request url(%s)", headerFields.size(), url);
		for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
			String key = entry.getKey();
			List<String> headerFieldValues = entry.getValue();
			String headerFieldValue = null;
			if (null != headerFieldValues) {
				headerFieldValue = "";
				for (String value : headerFieldValues) {
					headerFieldValue += value + " ";
				}
			}
			LogTool.w(TAG, "printRequestProperties. requestProperties key(%s), requestProperties value(%s), request url(%s)", key, headerFieldValue,
					url);
		}
	}

	/**
	 * 
	 * func: gzip压缩 return: ISO-8859-1格式的string
	 */
	public static String compress(String str) {
		// Null or empty input skips gzip entirely and gives "", so uncompress("") also gives "".
		if (str == null || str.length() == 0) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = null;
		try {
			gzip = new GZIPOutputStream(out);
			// getBytes() with no argument encodes with the platform default charset.
			gzip.write(str.getBytes());
			// close() writes the gzip trailer, so it must run before out is read. Setting gzip to
			// null keeps the finally block from closing it a second time.
			gzip.close();
			gzip = null;
			// ISO-8859-1 maps each byte value 0-255 to exactly one char, so uncompress can get the
			// same bytes back with getBytes("ISO-8859-1").
			return out.toString("ISO-8859-1");
		} catch (Exception e) {
			LogTool.e(TAG, "compress. " + e.toString());
			return "";
		} finally {
			Func.closeSilently(out);
			Func.closeSilently(gzip);
		}
	}

	/**
	 * 
	 * func: gzip解压
	 */
	public static String uncompress(String str) {
		if (str == null || str.length() == 0) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayInputStream in = null;
		GZIPInputStream ginzip = null;
		try {
			String decompressed = null;
			byte[] compressed = new byte[0];
			// Reverses the byte-to-char mapping used by compress. A string that did not come from
			// compress usually fails in the GZIPInputStream constructor, and the catch then
			// returns "".
			compressed = str.getBytes("ISO-8859-1");
			in = new ByteArrayInputStream(compressed);
			ginzip = new GZIPInputStream(in);
			byte[] buffer = new byte[1024];
			int offset = -1;
			// read returns -1 at the end of the gzip data. Each pass copies up to 1024
			// decompressed bytes.
			while ((offset = ginzip.read(buffer)) >= 0) {
				out.write(buffer, 0, offset);
			}
			// Decodes with the platform default charset, which matches the plain getBytes() in
			// compress when both run on the same platform.
			decompressed = out.toString();
			return decompressed;
		} catch (Exception e) {
			LogTool.e(TAG, "uncompress. " + e.toString());
			return "";
		} finally {
			Func.closeSilently(out);
			Func.closeSilently(ginzip);
			Func.closeSilently(in);
		}
	}

	/**
	 * 
	 * func: 将字符串写文件中去，先写到临时文件之后再重命名
	 * 
	 * @param content
	 *            要写的内容
	 * @param destination
	 *            要存储的目标路径
	 */
	@SuppressWarnings("resource")
	public static void writeFile(String content, String destination) {
		// Empty content or an empty destination writes nothing and leaves any existing destination
		// file untouched.
		if (TextUtils.isEmpty(content) || TextUtils.isEmpty(destination)) {
			return;
		}
		BufferedOutputStream bw = null;
		try {
			// The bytes go to destination + ".temp" first. createDir makes the parent directories
			// and deletes any stale temp file before the stream opens it.
			File destfile = new File(destination + ".temp");
			createDir(destfile);
			bw = new BufferedOutputStream(new FileOutputStream(destfile));
			// The charset is fixed to UTF-8, unlike compress and uncompress.
			bw.write(content.getBytes(Charset.forName("UTF-8")));
			// 这里进行一下重命名操作
			Func.renameFile(destfile, new File(destination));
		} catch (Exception e) {
			LogTool.e(TAG, "writeFile. " + e.toString());
		} finally {
			Func.closeSilently(bw);
		}
	}

	/**
	 * 
	 * func: 将指定文件的内容读取出来，当做字符串输出
	 * 
	 * @param filename
	 *            要读取内容的路径
	 * @return 对应文件内容的字符串
	 */
	@SuppressWarnings("resource")
	public static String getFileContent(String filename) {
		// An empty name returns null, which is also the result of any read or decode failure.
		if (TextUtils.isEmpty(filename)) {
			return null;
		}
		StringBuffer buffer = new StringBuffer();
		InputStreamReader isr = null;
		BufferedInputStream is = null;
		FileInputStream inputStream = null;

		try {
			inputStream = new FileInputStream(new File(filename));
			is = new BufferedInputStream(inputStream);
			// The mark lets reset() rewind over the three sniffed bytes, so the reader sees them
			// again in every branch except the UTF-8 one.
			is.mark(3);
			byte[] head3 = new byte[3];
			// For a file shorter than three bytes, the unfilled slots of head3 stay 0. An empty
			// file therefore takes the default branch and returns "".
			int count = is.read(head3);

			String charset = "";
			String defaultCharset = "UTF-8";
			// The signed values -1,-2 are the bytes 0xFF 0xFE, -2,-1 are 0xFE 0xFF, and
			// -17,-69,-65 are 0xEF 0xBB 0xBF. These are the standard UTF-16 and UTF-8 byte order
			// marks.
			if (head3[0] == -1 && head3[1] == -2) {
				is.reset(); // the UTF-16 decoder reads the two-byte mark itself
				charset = "UTF-16";
			} else if (head3[0] == -2 && head3[1] == -1) {
				is.reset();
				charset = "Unicode";
			} else if (head3[0] == -17 && head3[1] == -69 && head3[2] == -65) {
				// No reset here, so the three UTF-8 mark bytes are consumed and do not appear in
				// the returned string.
				charset = "UTF-8";
			} else {
				is.reset();
				charset = defaultCharset;
			}

			// The decoder is chosen by charset name. A name the runtime does not support throws,
			// and the catch returns null.
			isr = new InputStreamReader(is, charset);
			int data = -1;
			// Reads one char at a time. The BufferedInputStream underneath keeps the file reads in
			// blocks.
			while ((data = isr.read()) != -1) {
				buffer.append((char) data);
			}
			return buffer.toString();
		} catch (Exception e) {
			LogTool.e(TAG, "getFileContent. " + e.toString());
			return null;
		} finally {
			// Closing the reader already closes the streams beneath it. The later calls are
			// repeats that closeSilently tolerates.
			Func.closeSilently(isr);
			Func.closeSilently(is);
			Func.closeSilently(inputStream);
		}
	}

	/**
	 * 
	 * func: 对可释放资源处理异常处理，调用异常之后记录日志
	 * 
	 * @param resource
	 * @return void
	 */
	public static void closeSilently(Closeable resource) {
		// A null resource is ignored. Catching Throwable means even an Error thrown by close() is
		// only logged.
		try {
			if (resource != null) {
				resource.close();
			}
		} catch (Throwable t) {
			LogTool.w(TAG, "closeSilently. " + t.toString());
		}
	}

	/**
	 * 
	 * func: 获取指定服务所在的进程名称
	 * 
	 * @param context
	 * @param cla
	 *            服务对应的类
	 * @return
	 */

	public static String getRealProcessName(Context context, @SuppressWarnings("rawtypes") Class cla) {
		try {
			// Builds the component from the caller's package and the given class. getServiceInfo
			// throws NameNotFoundException when no such service is declared, and that becomes null
			// here.
			ComponentName comp = new ComponentName(context, cla);
			ServiceInfo serviceInfo = context.getPackageManager().getServiceInfo(comp, PackageManager.GET_SERVICES);
			return serviceInfo.processName;
		} catch (Exception e) {
			LogTool.e(TAG, "getRealProcessName. " + e.toString());
			return null;
		}
	}

	/**
	 * 
	 * func: 通过进程的pid获取进程的名字，不在进程列表之中返回null
	 * 
	 * @param context
	 * @param pid
	 *            对应进程的进程号
	 * @return string 对应进程号的进程名；
	 */
	public static String getProcessNameFromPid(Context context, int pid) {
		// Nothing here is caught, so a null context or a failing system service throws to the
		// caller. A null process list is handled below.
		List<ActivityManager.RunningAppProcessInfo> apps = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
				.getRunningAppProcesses();
		if (null == apps) {
			return null;
		}
		// The first running process whose pid matches supplies the name; no match gives null.
		for (ActivityManager.RunningAppProcessInfo info : apps) {
			if (info.pid == pid) {
				return info.processName;
			}
		}
		return null;
	}

	/**
	 * 
	 * func: 杀死指定名字的进程名称
	 * 
	 * @param context
	 * @param processName
	 *            要杀死的进程名称
	 * @return void
	 */
	public static void killProcess(Context context, String processName) {
		if (context == null || TextUtils.isEmpty(processName)) {
			return;
		}
		try {
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();
			if (null != procList) {
				for (int i = 0; i < procList.size(); i++) {
					// Only the first process with the exact name is killed, and the loop stops
					// there. android.os.Process.killProcess only affects processes the caller is
					// permitted to kill.
					if (processName.equals(procList.get(i).processName)) {
						android.os.Process.killProcess(procList.get(i).pid);
						break;
					}
				}
			}
		} catch (Exception e) {
			LogTool.e(TAG, "killProcess. " + e.toString());
		}
	}

	/**
	 * 
	 * func:读取对应的版本号
	 * 
	 * @param context
	 * @param name
	 *            要读取的文件名称
	 * @param tag
	 *            要读取文件中具体标志位的的tag的值
	 * @return 要读取的值
	 */
	public static String getVersionFromAssetsFile(Context context, String name, String tag) {
		// Any missing argument, absent tag, parse failure or unreadable asset results in "".
		if (context == null || TextUtils.isEmpty(name) || TextUtils.isEmpty(tag)) {
			return "";
		}
		InputStream is = null;
		try {
			is = context.getAssets().open(name);
			if (null == is) {
				return "";
			}
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// With namespace awareness on, getName() returns the local name without any prefix,
			// and that is what is compared with tag.
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(is, "UTF-8");
			int eventType = xpp.getEventType();
			// 开始读取tag对应的值
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				// A START_TAG that does not match falls through into default and just breaks, so
				// the loop moves on to the next event.
				case XmlPullParser.START_TAG: {
					String tmpTag = xpp.getName();
					if (tag.equals(tmpTag)) {
						// Returns the text of the first matching element only. For example,
						// <ver>1.2</ver> with tag "ver" gives "1.2".
						return xpp.nextText();
					}
				}
				default:
					break;
				}
				eventType = xpp.next();
			}
			return "";
		} catch (Exception e) {
			LogTool.e(TAG, "getVersionFromAssetsFile. " + e.toString());
			return "";
		} finally {
			Func.closeSilently(is);
		}
	}

	/**
	 * 
	 * func: 获取代理params
	 * 
	 * @param value
	 * @return HashMap<String, String>
	 */
	public static HashMap<String, String> parseParams(String value) {
		// Empty input gives null rather than an empty map, and the is*Enabled checks treat null as
		// false.
		if (TextUtils.isEmpty(value)) {
			return null;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		// For example, "a=1&b&c=x=y&a=2" gives {a:"2", b:null}: "c=x=y" splits into three parts
		// and is dropped, and the later "a" overwrites the earlier one. "k=" also maps k to null,
		// because split drops the trailing empty part.
		String[] results = value.split("&");
		for (String str : results) {
			String[] paramValue = str.split("=");
			if (null != paramValue && 1 == paramValue.length) {
				params.put(paramValue[0], null);
			}

			if (null != paramValue && 2 == paramValue.length) {
				params.put(paramValue[0], paramValue[1]);
			}
		}
		return params;
	}

	/**
	 * 判断是否启用cibn
	 * 
	 * @param params
	 * @return
	 */
	public static boolean isCibnEnabled(HashMap<String, String> params) {
		if (null == params) {
			return false;
		}

		// The first key is read first, and the second is consulted only when the first is missing
		// or empty. Either one holding "1" enables the feature, and the root_domain check below
		// gives a second route to true.
		String value = params.get("use_guoguang_dns");
		// 获取新老两个值
		if (TextUtils.isEmpty(value)) {
			value = params.get("use_cibn_dns");
		}
		if ("1".equals(value)) {
			return true;
		}

		if ("cibn".equals(params.get("root_domain"))) {
			return true;
		}
		return false;
	}

	/**
	 * 判断root_domain是否为vmoters
	 * 
	 * @param params
	 * @return
	 */
	public static boolean isVmotersEnabled(HashMap<String, String> params) {
		if (null == params) {
			return false;
		}

		// Exact, case-sensitive match on root_domain; a missing key gives false.
		if ("vmoters".equals(params.get("root_domain"))) {
			return true;
		}

		return false;
	}

	/**
	 * 判断root_domain是否为wasu
	 * 
	 * @param params
	 * @return
	 */
	public static boolean isWasuEnabled(HashMap<String, String> params) {
		if (null == params) {
			return false;
		}

		// Same exact root_domain match as isVmotersEnabled, against a different value.
		if ("wasu".equals(params.get("root_domain"))) {
			return true;
		}

		return false;
	}

	/**
	 * 
	 * func:执行数据上报 return: void
	 */
	public static void dataReport(String url) {
		// Sends a GET request, logs non-200 responses and never reads the body.
		LogTool.i(TAG, "dataReport. the data report, url(%s)", url);
		HttpURLConnection conn = null;
		try {
			// An empty url makes getHttpURLConnection return null, so the next call throws, and
			// the catch logs it.
			conn = Func.getHttpURLConnection(url);
			conn.addRequestProperty("Connection", "close");
			// A 10000 ms read timeout is added to the 5000 ms connect timeout set by the factory.
			conn.setReadTimeout(10000);
			// getResponseCode sends the request and waits for the status line. Only a non-200 code
			// is logged.
			int responseCode = conn.getResponseCode();
			if (200 != responseCode) {
				LogTool.w(TAG, "dataReport. response code(%s), url(%s)", responseCode, url);
			}
		} catch (Exception e) {
			LogTool.e(TAG, "dataReport. url(%s), %s", url, e.toString());
		} finally {
			// Runs on every path, including failures after the connection was created.
			if (null != conn) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 
	 * func: 获取唯一码
	 * 
	 * @param context
	 * @return
	 */
	public static String getUDID(Context context) {
		UUID uuid = null;
		// Sources are tried in order: ANDROID_ID, then the telephony device id, then a random
		// UUID.
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A missing ANDROID_ID, or this one fixed value, is not used and falls through to the
		// telephony device id.
		if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
			try {
				// nameUUIDFromBytes derives a name-based (MD5) UUID, so the same id string gives
				// the same result on every call. The random fallbacks differ each call.
				uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
			} catch (UnsupportedEncodingException e) {
				// pass
			}
		} else {
			try {
				// Any exception here, such as a SecurityException from getDeviceId, leaves uuid
				// null. The check below then replaces it with a random UUID.
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				String deviceId = tm.getDeviceId();
				if (!TextUtils.isEmpty(deviceId)) {
					uuid = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));
				} else {
					uuid = UUID.randomUUID();
				}
			} catch (Exception e) {
				// pass
			}
		}
		// Guarantees a non-null result, even when encoding the ANDROID_ID failed.
		if (uuid == null) {
			uuid = UUID.randomUUID();
		}
		return uuid.toString();
	}

	/**
	 * 
	 * func:从assets拷贝文件到内存卡指定目录
	 * 
	 * @param context
	 * @param resourcename
	 *            assets中的文件名
	 * @param targetPath
	 * @return boolean 成功拷贝文件： true； 失败： false；
	 */
	public static boolean extractLibrary(Context context, String resourcename, String targetPath) {
		// Invalid arguments, a missing asset and any I/O error all yield false.
		if (context == null || TextUtils.isEmpty(resourcename) || TextUtils.isEmpty(targetPath)) {
			return false;
		}
		InputStream is = null;
		OutputStream os = null;
		try {
			is = context.getAssets().open(resourcename);
			if (null == is) {
				return false;
			}
			// Copies through a ".temp" sibling; createDir also deletes a leftover temp from an
			// earlier run.
			File file = new File(targetPath + ".temp");
			createDir(file);
			os = new FileOutputStream(file);
			byte data[] = new byte[1024];
			int count;
			// Streams the asset in chunks of up to 1024 bytes until read returns -1.
			while ((count = is.read(data)) != -1) {
				os.write(data, 0, count);
			}
			Func.renameFile(file, new File(targetPath));
			return true;
		} catch (Exception e) {
			LogTool.e(TAG, "extractLibrary " + e.toString());
			return false;
		} finally {
			Func.closeSilently(os);
			Func.closeSilently(is);
		}
	}

	/**
	 * 
	 * func: 获取assets文件的大小
	 * 
	 * @param context
	 * @param resourcename
	 *            assets中的文件名
	 * @return long 文件大小，失败返回0
	 */
	public static long getAssertFileSize(Context context, String resourcename) {
		// Null arguments are not checked here; the resulting exception, like a missing asset, is
		// caught and leaves size at 0.
		InputStream is = null;
		long size = 0;
		try {
			is = context.getAssets().open(resourcename);
			// The size is whatever available() reports for the freshly opened stream.
			size = is.available();
		} catch (Exception e) {
			LogTool.e(TAG, "getAssertFileSize. " + e.toString());
		} finally {
			Func.closeSilently(is);
		}
		return size;
	}

	/**
	 * 
	 * func: 判断assets中是否包含指定name的文件；
	 * 
	 * @param context
	 * @param resourcename
	 * @return boolean ：包含：true；
	 */
	public static boolean containAssetsFile(Context context, String resourcename) {
		if (context == null || TextUtils.isEmpty(resourcename)) {
			return false;
		}
		InputStream is = null;
		try {
			is = context.getAssets().open(resourcename);
			if (null == is) {
				return false;
			}
			return true;
		} catch (Exception e) {
			LogTool.e(TAG, "containAssetsFile. " + e.toString());
			return false;
		} finally {
			Func.closeSilently(is);
		}
	}

	/**
	 * 
	 * func:反注册receiver
	 * 
	 * @param context
	 * @param cls
	 */
	public static void unReceiverComponent(Context context, Class<?> cls) {
		try {
			// Disables the component so the system no longer starts it. The setting persists
			// across restarts, and DONT_KILL_APP keeps the running app alive.
			context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, cls), PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);
		} catch (Exception e) {
			LogTool.e(TAG, "unReceiverComponent. " + e.toString());
		}
	}

	/**
	 * 
	 * func: 先拷贝再重命名文件
	 * 
	 * @param srcPath
	 *            原文件路径
	 * @param destPath
	 *            目标文件路径
	 * @return boolean
	 */
	public static boolean copyAndRenameFile(String srcPath, String destPath) {
		// Copies the source to the destination, then renames the source to srcPath + ".test". For
		// example, /a/x.so ends up at /a/x.so.test, so the original path no longer exists
		// afterwards.
		if (TextUtils.isEmpty(srcPath) || TextUtils.isEmpty(destPath)) {
			return false;
		}
		File srcFile = new File(srcPath);
		File destFile = new File(destPath);
		if (!copyFile(srcFile, destFile)) {
			return false;
		}
		// 这里将原文件做重命名操作
		File newFile = new File(srcPath + ".test");
		// Runs only after copyFile reported success, so a failed copy leaves the source name as it
		// was.
		Func.renameFile(srcFile, newFile);
		return true;
	}

	/**
	 * Same copy-then-rename flow for File arguments, with the ".test" suffix added to the absolute
	 * path. There is no empty check, so a null File fails inside copyFile and gives false.
	 */
	public static boolean copyAndRenameFile(File srcFile, File destFile) {
		if (!copyFile(srcFile, destFile)) {
			return false;
		}
		// 这里将原文件做重命名操作
		File newFile = new File(srcFile.getAbsolutePath() + ".test");
		Func.renameFile(srcFile, newFile);
		return true;
	}

	/**
	 * 
	 * func: 用于从srcFile拷贝文件到destFile下，返回拷贝失败或者成功的信息
	 * 
	 * @param srcPath
	 *            原文件路径
	 * @param destPath
	 *            目标文件路径
	 * @return boolean
	 */
	public static boolean copyFile(String srcPath, String destPath) {
		// Copies srcPath to destPath + ".temp" in 1024-byte chunks, then moves it onto destPath
		// with renameFile. Any exception yields false.
		if (TextUtils.isEmpty(srcPath) || TextUtils.isEmpty(destPath)) {
			return false;
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			File destFile = new File(destPath + ".temp");
			createDir(destFile);
			in = new FileInputStream(srcPath);
			out = new FileOutputStream(destFile);

			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			Func.renameFile(destFile, new File(destPath));
			return true;
		} catch (Exception e) {
			LogTool.e(TAG, "copyFile. " + e.toString());
			return false;
		} finally {
			Func.closeSilently(out);
			Func.closeSilently(in);
		}
	}

	/**
	 * File overload of the string copyFile. The temp name is built from the destination's absolute
	 * path.
	 */
	public static boolean copyFile(File srcFile, File destFile) {
		InputStream in = null;
		OutputStream out = null;
		try {
			File destTempFile = new File(destFile.getAbsolutePath() + ".temp");
			createDir(destTempFile);
			in = new FileInputStream(srcFile);
			out = new FileOutputStream(destTempFile);

			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			Func.renameFile(destTempFile, destFile);
			return true;
		} catch (Exception e) {
			LogTool.e(TAG, "copyFile. " + e.toString());
			return false;
		} finally {
			Func.closeSilently(out);
			Func.closeSilently(in);
		}
	}

	/**
	 * 
	 * func: 首先确定newPath文件是否存在，如果存在就将其删除掉，然后再把oldFiles重命名到newPath下
	 * 
	 * @param oldPath
	 *            老的文件路径
	 * @param newPath
	 *            newPath文件路径
	 * @return void
	 */
	public static void renameFile(String oldPath, String newPath) {
		if (TextUtils.isEmpty(oldPath) || TextUtils.isEmpty(newPath)) {
			return;
		}
		File oldFile = new File(oldPath);
		File newFile = new File(newPath);
		renameFile(oldFile, newFile);
	}

	/**
	 * Any existing newFile is deleted first so the rename can take its place.
	 */
	public static void renameFile(File oldFile, File newFile) {
		// 如果新的文件路径存在，就将其删除掉
		if (newFile.exists()) {
			newFile.delete();
		}
		// 这里将文件重命名为新的文件路径
		oldFile.renameTo(newFile);
	}

	/**
	 * 
	 * func: 根据可统计字节数和块的大小，计算可用空间，以MB为单位，returnunit: MB
	 * 
	 * @param stat
	 * @return float
	 */
	@SuppressWarnings("deprecation")
	public static float calculateSizeInMB(StatFs stat) {
		if (stat != null) {
			// Multiplies available blocks by block size, dividing the block size by 1048576 as a
			// float first so the int product cannot overflow. Example: 262144 blocks of 4096 bytes
			// is 262144 × 0.00390625 = 1024.0 MB.
			return stat.getAvailableBlocks() * (stat.getBlockSize() / 1048576.0f);
		}
		return 0;
	}

	/**
	 * 
	 * func: 将数据写进文件里去
	 * 
	 * @param file
	 * @param targetPath
	 * @return boolean
	 */
	@SuppressWarnings("resource")
	public static boolean saveDataToLocal(byte[] file, String targetPath) {
		// Null data returns false; an empty array still produces an empty file at targetPath.
		if (null == file) {
			return false;
		}
		ByteArrayInputStream is = null;
		FileOutputStream fos = null;
		BufferedOutputStream os = null;
		try {
			File tmpFile = new File(targetPath + ".temp");
			createDir(tmpFile);
			is = new ByteArrayInputStream(file);
			fos = new FileOutputStream(tmpFile);
			os = new BufferedOutputStream(fos);
			byte data[] = new byte[1024];
			int count;
			while ((count = is.read(data)) != -1) {
				os.write(data, 0, count);
			}
			// The flush pushes the buffered bytes into the temp file before it is renamed onto
			// targetPath.
			os.flush();
			Func.renameFile(tmpFile, new File(targetPath));
			return true;
		} catch (Exception e) {
			LogTool.e(TAG, "saveFileToLocal. " + e.toString());
			return false;
		} finally {
			Func.closeSilently(fos);
			Func.closeSilently(os);
			Func.closeSilently(is);
		}
	}

	/**
	 * 
	 * func: 创建目标文件的父目录（支持递归创建），若目标文件已存在则将其删除
	 * 
	 * @param file
	 *            目标文件
	 * @return boolean 父目录是否可用
	 */
	private static boolean createDir(File file) {
		// result reflects mkdirs only when the parent was missing; an existing parent reports
		// true.
		boolean result = true;
		File dirFile = file.getParentFile();
		if (!dirFile.exists()) {
			result = dirFile.mkdirs();
		}
		// 修改文件权限
		file.setReadable(true);
		// The one-argument setters change only the owner's permission bits, and on a file that
		// does not exist yet they have no effect.
		file.setExecutable(true);
		file.setWritable(true);
		// Deleting an existing file lets the caller's FileOutputStream start from an empty file.
		if (file.exists()) {
			file.delete();
		}
		return result;
	}

	/**
	 * 
	 * func: 设置目录或文件对所有用户可读可写可执行
	 * 
	 * @param path
	 *            设置路径
	 * @return void
	 */
	public static void setCanReadAndWrite(String path) {
		// 先设置目录的命令
		String cmd = "chmod " + "777" + " " + path + " && busybox chmod " + "777" + " " + path;
		try {
			// exec starts the process and returns without waiting for it; only a failure to start
			// is logged.
			Runtime.getRuntime().exec(cmd);
		} catch (Exception e) {
			LogTool.e(TAG, "setCanReadAndWrite. " + e.toString());
		}
	}

	/**
	 * 
	 * func: 解压获取到的字节数组（解压GZ文件）
	 * 
	 * @param data
	 *            要解压的数据
	 * @return 当解压失败的时候返回null，其他时候返回解压之后的数据
	 */
	public static byte[] decompressGz(byte[] data) {
		// Null input returns null, the same result as a non-EOF I/O error.
		if (null == data) {
			return null;
		}
		ByteArrayInputStream bai = null;
		GZIPInputStream gi = null;
		ByteArrayOutputStream os = null;
		BufferedOutputStream fos = null;
		try {
			bai = new ByteArrayInputStream(data);
			// The constructor reads the gzip header right away, so input that is not gzip throws
			// here and ends in the IOException branch.
			gi = new GZIPInputStream(bai);
			os = new ByteArrayOutputStream();
			fos = new BufferedOutputStream(os);
			final int BUFFER_SIZE = 1024;
			int count = 0;
			byte buffer[] = new byte[BUFFER_SIZE];
			while ((count = gi.read(buffer, 0, BUFFER_SIZE)) != -1) {
				fos.write(buffer, 0, count);
			}
			fos.flush();
			return os.toByteArray();
		} catch (EOFException e) {
			LogTool.e(TAG, "decompressGz. " + e.toString());
			// 返回整个读取到的数据，不要返回null
			if (null == os) {
				return new byte[0];
			}
			try {
				fos.flush();
			} catch (IOException ex) {
				LogTool.e(TAG, "decompressGz. " + ex.toString());
			}
			return os.toByteArray();
		} catch (IOException e) {
			LogTool.e(TAG, "decompressGz. " + e.toString());
			return null;
		} finally {
			// The finally block runs after the return value has been taken from os. Closing a
			// ByteArrayOutputStream does not clear its contents.
			Func.closeSilently(os);
			Func.closeSilently(fos);
			Func.closeSilently(gi);
			Func.closeSilently(bai);
		}
	}

	/**
	 * 
	 * func: 获取整个文件的MD5
	 * 
	 * @param file
	 *            要计算的文件内容
	 * @return String
	 */
	public static String getFileMD5(byte[] file) {
		// Null input gives null, while a digest failure gives "".
		if (null == file) {
			return null;
		}
		String ret = "";
		String tmp = null;
		ByteArrayInputStream in = null;
		try {
			in = new ByteArrayInputStream(file);
			MessageDigest instance = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				instance.update(buffer, 0, len);
			}
			// Signum 1 makes the digest a positive number, but toString(16) drops leading zeros.
			// For a digest starting with byte 0x0F, the hex has 31 digits and one "0" is prepended
			// to reach 32.
			ret = new BigInteger(1, instance.digest()).toString(16);
			while (ret.length() < 32) {
				ret = "0" + ret;
			}
			tmp = ret;
		} catch (Exception e) {
			LogTool.e(TAG, "getFileMD5. " + e.toString());
			tmp = "";
		} finally {
			Func.closeSilently(in);
		}
		return tmp;
	}

	/**
	 * 
	 * func: 获得扩展SD卡路径
	 * 
	 * @param context
	 * @return
	 */
	public static String getExternalStoragePath(Context context) {
		// Returns a fixed path under /sdcard and ignores context.
		return File.separator + "sdcard" + File.separator + "letv";
	}

	/**
	 * 
	 * func: 获取网关的ip地址
	 * 
	 */
	public static String getGatewayIPAddress(Context context) {
		try {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			// formatIpAddress reads the int as a little-endian IPv4 address and prints it in
			// dotted form. Any exception, such as a null context, gives "".
			return Formatter.formatIpAddress(wifiManager.getDhcpInfo().gateway);
		} catch (Exception e) {
			LogTool.e(TAG, "getGatewayIPAddress. " + e.toString());
			return "";
		}
	}

	/**
	 * 判断PKG应用是否安装
	 * 
	 * @param context
	 * @param pkg
	 * @return
	 */
	public static boolean isInstallPackage(Context context, String pkg) {
		try {
			// getPackageInfo throws NameNotFoundException for an uninstalled package, which gives
			// false here without logging.
			PackageInfo info = context.getPackageManager().getPackageInfo(pkg, 0);
			if (null != info) {
				return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 
	 * func: 此处是为多端共有的HttpClient
	 * 
	 * @param String
	 *            url
	 * @return HttpURLConnection
	 * @throws IOException
	 * @throws MalformedURLException
	 */
	public static HttpURLConnection getHttpURLConnection(String url) throws MalformedURLException, IOException {
		// An empty url returns null instead of throwing; dataReport and doHttpGet then fail on the
		// null and log it.
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		HttpURLConnection conn = null;
		// 使用时，应该检测App现有的网络代理方式，使用与App对应的网络连接设置，下面只是示范
		if (TextUtils.isEmpty(Proxy.getDefaultHost())) {
			conn = (HttpURLConnection) new URL(url).openConnection();
		} else {
			// http直连和本地代理排除,其他走代理
			if (url.startsWith("http://127.0.0.1")) {
				conn = (HttpURLConnection) new URL(url).openConnection(java.net.Proxy.NO_PROXY);
			} else {
				conn = (HttpURLConnection) new URL(url).openConnection();
				// Other urls open normally, and the system proxy host and port are added to the
				// connection as request properties under these two names.
				conn.setRequestProperty("http.proxyHost", Proxy.getDefaultHost());
				conn.setRequestProperty("http.proxyPort", String.valueOf(Proxy.getDefaultPort()));
			}

		}
		// Shared settings for every caller: no caching, GET, and a 5000 ms connect timeout. The
		// read timeout is left to the caller.
		conn.setUseCaches(false);
		conn.setRequestMethod("GET");
		conn.setConnectTimeout(5000);
		return conn;
	}

	/**
	 * 
	 * func:执行http请求
	 * 
	 * @param url
	 *            请求url
	 * @param timeout
	 *            读写超时时间
	 * @param read
	 *            是否读取应答内容
	 * @return 返回HttpURLConnection应答，失败返回null
	 */
	@SuppressWarnings("resource")
	public static String doHttpGet(String url, int timeout, boolean read) {
		// The timeout is mapped as follows: negative becomes 10000 ms, positive is used as given,
		// and 0 leaves the connection's default read timeout unchanged.
		InputStream is = null;
		BufferedReader reader = null;
		String response = null;
		HttpURLConnection conn = null;
		try {
			conn = Func.getHttpURLConnection(url);
			if (timeout < 0) {
				conn.setReadTimeout(10000);
			} else if (timeout > 0) {
				conn.setReadTimeout(timeout);
			}
			int statuscode = conn.getResponseCode();
			if (200 != statuscode) {
				LogTool.w(TAG, "doHttpGet. response code(%s), url(%s)", statuscode, url);
				// A non-200 status returns null. So does read == false even on a 200, so null
				// alone does not mean the request failed.
				return response;
			}
			if (!read) {
				return response;
			}
			StringBuffer sb = new StringBuffer();
			response = "";
			is = conn.getInputStream();
			// Decodes with the platform default charset. readLine strips line endings, so a body
			// "a\nb" comes back as "ab".
			reader = new BufferedReader(new InputStreamReader(is));
			while ((response = reader.readLine()) != null) {
				sb.append(response);
			}
			response = sb.toString();
		} catch (Exception e) {
			LogTool.e(TAG, "doHttpGet. url(%s), %s", url, e.toString());
			return null;
		} finally {
			Func.closeSilently(reader);
			Func.closeSilently(is);
			if (null != conn) {
				conn.disconnect();
			}
		}
		return response;
	}

	/**
	 * 
	 * func: 获取wifi连接的MAC地址（网络连接）
	 * 
	 * @param context
	 * @return String
	 */
	public static String getWifiMacAddress(Context context) {
		try {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			// Any exception, such as a null context or missing Wi-Fi service, gives "".
			return info.getMacAddress();
		} catch (Exception e) {
			LogTool.e(TAG, "getWifiMacAddress. " + e.toString());
			return "";
		}
	}

	/**
	 * 
	 * func:获取硬件MAC（有线连接的本机）
	 * 
	 * @return String
	 */

	@SuppressLint("DefaultLocale")
	public static String getLocalMacAddress() {
		String mac = "";
		try {
			// A missing or unreadable file makes loadFileAsString log the error and return "",
			// which returns early here.
			String content = loadFileAsString("/sys/class/net/eth0/address");
			if (TextUtils.isEmpty(content)) {
				return mac;
			}
			// Takes the first 17 chars, the length of "XX:XX:XX:XX:XX:XX", which drops the
			// trailing newline. Shorter content throws, and the catch leaves mac as "".
			mac = content.toUpperCase().substring(0, 17);
		} catch (Exception e) {
			LogTool.e(TAG, "getLocalMacAddress. " + e.toString());
		}
		return mac;
	}

	/**
	 * 
	 * func: 将点分格式的版本号转换成数字，最后一段直接累加，其余各段乘以10的(段数-下标)次方后累加
	 * 
	 * @param verison
	 *            要转换的版本号
	 * @return long
	 */
	public static long getVersionNum(String verison) {
		if (TextUtils.isEmpty(verison)) {
			return 0;
		}
		long versionNum = 0;
		try {
			// The regex "\\." splits on literal dots. Example: "1.2.3" has 3 segments and gives
			// 1×10^3 + 2×10^2 + 3 = 1203.
			String[] version = verison.split("\\.");
			for (int i = 0; i < version.length; i++) {
				if (i == version.length - 1) {
					versionNum += Long.valueOf(version[i]);
				} else {
					// The power-of-ten multiply is a double, and += narrows the sum back to long.
					versionNum += Long.valueOf(version[i]) * Math.pow(10, version.length - i);
				}
			}
		} catch (Exception e) {
			// A non-numeric segment stops the loop and keeps the partial sum, so "1.x.3" returns
			// 1000.
			LogTool.e(TAG, "getVersionNum. " + e.toString());
		}
		return versionNum;
	}

	/**
	 * 
	 * func: 读取文本文件中的内容
	 * 
	 * @param filename
	 *            文件路径
	 * @return String
	 */
	public static String loadFileAsString(String filename) {
		// CAPACITY only sizes the initial buffer. Content of any length is read in 1024-char
		// chunks.
		final int CAPACITY = 1000;
		StringBuffer res = new StringBuffer(CAPACITY);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(filename));
			final int LEN = 1024;
			char buffer[] = new char[LEN];
			int count = 0;
			while ((count = reader.read(buffer)) != -1) {
				res.append(String.valueOf(buffer, 0, count));
			}
		} catch (Exception e) {
			// Any failure, including a missing file, is logged, and whatever was read before it is
			// returned, or "" if nothing was.
			LogTool.e(TAG, "loadFileAsString. " + e.toString());
		} finally {
			Func.closeSilently(reader);
		}
		return res.toString();
	}
}
