/*
 * Static helpers that gather device information into query strings, check for installed packages,
 * fetch text over HTTP and hash files with MD5. getLetvSystemInfoParams reads fields through
 * LetvManager after checking the UI version property. getSystemInfoParams reads Android system
 * properties through getSystemProperties, which uppercases and trims each value. The helpers that
 * catch failures report them through return values, an empty string or null, instead of throwing.
 */
package com.letv.pp.func;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemProperties;
import android.util.Base64;

import com.android.letvmanager.LetvManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

public class Func {
	/**
	 * 获取乐视系统参数
	 */
	public static String getLetvSystemInfoParams(Context context){
		String rs = "";
		try {
			// Values with a dot after the first character are parsed as float, others as int, and
			// anything below 3 yields an empty result: 2.5 returns empty, while 3 or 3.1
			// continues. Unparseable text throws and is caught below, also giving empty.
			String LetvUiVer = Func.getSystemProperties("ro.letv.ui");
			if (LetvUiVer.indexOf(".") > 0) {
				float vv = Float.parseFloat(LetvUiVer);
				if (vv < 3) {
					return "";
				}
			} else {
				int vv = Integer.parseInt(LetvUiVer);
				if (vv < 3) {
					return "";
				}
			}			
					
			StringBuffer params = new StringBuffer("Sn=" + LetvManager.getLetvSn() + "&");
			params.append("Model=" + LetvManager.getLetvModel() + "&");
			params.append("HwVersion=" + LetvManager.getLetvHwVersion() + "&");
			params.append("ReleaseVersion=" + LetvManager.getLetvReleaseVersion() + "&");
			params.append("SwVersion=" + LetvManager.getLetvSwVersion() + "&");
			params.append("UiVersion=" + LetvManager.getLetvUiVersion() + "&");
			// Booleans are sent as 1 or 0, and the carrier as its TV_TYPE int code rather than the
			// raw field text.
			params.append("isDtmb=" + (LetvManager.isLetvDtmb() ? 1 : 0) + "&");
			params.append("Dimensions=" + LetvManager.getLetvDimensions() + "&");
			params.append("Mac=" + LetvManager.getLetvMac() + "&");
			params.append("Carrier=" + LetvManager.getLetvCarrier() + "&");
			params.append("is4K=" + (LetvManager.isLetv4K() ? 1 : 0));
			
			rs = params.toString();
			return rs; 
		} catch (Exception e) {
			return "";
		}		
	}
	
	/**
	 * 获取系统字符串
	 * @param IsBase64 true为base64编码
	 */
	public static String getSystemInfoParams(boolean IsBase64) {
		StringBuffer params = new StringBuffer("productmodel="
				+ Func.getSystemProperties("ro.product.model") + "&");
		params.append("productname="
				+ Func.getSystemProperties("ro.product.name") + "&");
		params.append("serialno=" + Func.getSystemProperties("ro.serialno")
				+ "&");
		params.append("buildid=" + Func.getSystemProperties("ro.build.id")
				+ "&");
		params.append("versionrelease="
				+ Func.getSystemProperties("ro.build.version.release") + "&");
		params.append("versionsdk="
				+ Func.getSystemProperties("ro.build.version.sdk") + "&");
		params.append("sflcddensity="
				+ Func.getSystemProperties("ro.sf.lcd_density") + "&");
		params.append("cpuabi=" + Func.getSystemProperties("ro.product.cpu.abi")
				+ "&");
		params.append("wifichannels="
				+ Func.getSystemProperties("ro.wifi.channels") + "&");
		params.append("wlanstatus="
				+ Func.getSystemProperties("wlan.driver.status") + "&");
		params.append("letvproductname="
				+ Func.getSystemProperties("ro.letv.product.name") + "&");
		params.append("letvproductvariant="
				+ Func.getSystemProperties("ro.letv.product.variant") + "&");
		params.append("letvreleaseversion="
				+ Func.getSystemProperties("ro.letv.release.version"));

		// Base64 encodes the default-charset bytes with no line breaks. The other branch
		// URL-encodes the whole string, so its & and = separators are escaped too: a=b&c becomes
		// a%3Db%26c. An encoding failure leaves the result empty.
		if (IsBase64){
			return Base64.encodeToString(params.toString().getBytes(),
					Base64.NO_WRAP);
		}			
		else
		{
			String rs = "";
			try {
				rs = URLEncoder.encode(params.toString(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return rs;
		}			
	}

	private static String getSystemProperties(String pname) {
		return SystemProperties.get(pname).toUpperCase().trim();
	}

	/**
	 * 判断pkgname是否安装
	 * 
	 * @param packageName
	 *            包名
	 * @return boolean
	 */
	public static boolean IsInstallPackage(Context context, String packageName) {
		try {
			// Flags 0 asks for no extra package detail; only a NameNotFoundException counts as not
			// installed.
			context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}

	/**
	 * 判断Class是否存在
	 * 
	 * @param className
	 *            class全名
	 * @return boolean
	 */
	private static boolean classIsExists(String className) {
		try {
			Class.forName(className);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * 下载内容
	 */
	public static String downloadString(String urlStr) {
		URL url = null;
		StringBuffer sb = new StringBuffer();
		String line = null;
		BufferedReader buffer = null;

		try {
			url = new URL(urlStr);
			HttpURLConnection urlConn = (HttpURLConnection) url
					.openConnection();
			if (urlConn == null) {
				return null;
			} else {
				urlConn.setUseCaches(false);
				urlConn.setRequestMethod("GET");
				// Both timeouts are 600 milliseconds, so slow hosts fail quickly and the method
				// returns null.
				urlConn.setConnectTimeout(600);
				urlConn.setReadTimeout(600);
				if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					buffer = new BufferedReader(new InputStreamReader(
							urlConn.getInputStream()));
					while ((line = buffer.readLine()) != null) {
						// readLine strips line terminators, so every line, including the last,
						// ends with a single newline in the result.
						sb.append(line + "\n");
					}
				} else {
					// Any status other than 200, including other 2xx codes, returns null.
					urlConn.disconnect();
					return null;
				}
			}
		} catch (IOException e) {
			return null;
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (buffer !=null) buffer.close();
			} catch (IOException e) {
			}
		}
		return sb.toString();
	}

	/**
	 * MD5计算
	 */
	public static String fileToMD5(String filePath) {
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(filePath);
			byte[] buffer = new byte[1024];
			MessageDigest digest = MessageDigest.getInstance("MD5");
			int numRead = 0;
			// read returns -1 at end of file; zero-length reads are skipped rather than fed to the
			// digest.
			while (numRead != -1) {
				numRead = inputStream.read(buffer);
				if (numRead > 0) {
					digest.update(buffer, 0, numRead);
				}
			}
			byte[] md5Bytes = digest.digest();
			// Yields 32 lowercase hex characters; any failure, such as a missing file, returns
			// null.
			return convertHashToString(md5Bytes); // to HexString
		} catch (Exception e) {
			return null;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
				}
			}
		}
	}

	private static String convertHashToString(byte[] hashBytes) {
		String returnVal = "";
		for (int i = 0; i < hashBytes.length; i++) {
			// Adding 0x100 makes each value 256 to 511, always three hex digits starting with 1,
			// and substring(1) drops that digit to keep leading zeros: 0x0a gives 10a then 0a, and
			// -1 gives 1ff then ff.
			returnVal += Integer.toString((hashBytes[i] & 0xff) + 0x100, 16)
					.substring(1);
		}
		return returnVal.toLowerCase();
	}
}
