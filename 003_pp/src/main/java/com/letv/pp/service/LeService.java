/*
 * Loads a native service library into the process, starts it with a parameter string, and then
 * keeps it informed of network and proxy changes. The constructor fixes the library paths under
 * the app's data directory, builds the start parameters and the shared mParamMap, checks the
 * library version against the assets, picks an asset name for the CPU ABI, and sets up the upgrade
 * task. Callers must call loadLibrary before startService, because every native call fails until a
 * library is loaded. startService registers two broadcast receivers, and those receivers send
 * changes to the running service as local HTTP control requests on worker threads. stopService
 * unregisters them, stops the upgrade task and stops the native service.
 */
package com.letv.pp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.letv.pp.func.Func;
import com.letv.pp.func.LogTool;
import com.letv.pp.listener.OnUpgradeListener;
import com.letv.pp.task.UpgradeTask;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.UUID;

/**
 * mServiceHandle stays 0 until startService gets a positive handle from native code, and
 * stopService sets it back to 0; port lookups and control requests treat a non-positive handle as
 * not running.
 */
public class LeService {
	
	private static final String TAG = "LeService";
	
	// version of the jar
	private static final int JAR_VERSION = 145;
	
	// default parameters
	private static final String DEFAULT_APP_ID = "10";
	/**
	 * Defaults go into the start string only when the caller's parameters leave the key empty.
	 */
	private static final String DEFAULT_TERM_ID = "1";
	/**
	 * Appended as port=6990 only when neither port nor http_port was given, and never stored in
	 * mParamMap.
	 */
	private static final String DEFAULT_PORT = "6990";
	/**
	 * Returned by getServiceHost and used as the host of every local control request.
	 */
	private static final String DEFAULT_HOST = "127.0.0.1";
	
	// native library names in the assets directory
	private static final String LIBRARY_NAME_ARM_32 = "libcde.so.nav";
	/**
	 * One of these asset names is chosen by detectCpuType and extracted to mNativeLibraryPath.
	 */
	private static final String LIBRARY_NAME_ARM_64 = "libcde.arm64.so.nav";
	private static final String LIBRARY_NAME_X86_32 = "libcde.x86.so.nav";
	private static final String LIBRARY_NAME_X86_64 = "libcde.x86_64.so.nav";
	private static final String LIBRARY_NAME_MIPS_32 = "libcde.mips.so.nav";
	private static final String LIBRARY_NAME_MIPS_64 = "libcde.mips64.so.nav";
	/**
	 * Shared preferences file that keeps the generated device id across runs.
	 */
	private static final String FILE_NAME_SP = "cde_config";
	/**
	 * Asset file whose versionname tag gives the bundled library version compared in
	 * detectLibVersion.
	 */
	private static final String FILE_NAME_CDE = "cde.xml";
	private static final String TAG_NAME_VERSION = "versionname";
	
	// The additional parameter format
	private static final String FORMAT_START_PARAM = "&proxy=%s&network_type=%s";
	
	// the version file
	public static final String FILE_NAME_VERSION = "version.txt";
	
	// device id
	public static final String KEY_DEVICE_ID = "deviceId";
	
	// the version of the library
	public static final String KEY_SO_VERSION = "soVersion";
	
	// port of the server, for example: port=6990
	public static final String KEY_PORT = "port";
	
	// port of the server, for example: http_port=8800
	public static final String KEY_HTTP_PORT = "http_port";
	
	// application identity, for example: app_id=10
	public static final String KEY_APP_ID = "app_id";
	
	// application identity, for example: term_id=10
	public static final String KEY_TERM_ID = "term_id";
	
	// storage path of the local data, for example: data_dir=/data/local/data
	public static final String KEY_DATA_DIR = "data_dir";
	
	// the channel of application
	public static final String KEY_APP_CHANNEL = "app_channel";
	
	// storage path of the downloading files, for example: download_dir=/data/local/download
	public static final String KEY_DOWNLOAD_DIR = "download_dir";
	
	// whether use the cibn dns server
	public static final String KEY_CIBN_NEW = "use_cibn_dns";
	
	// whether use the cibn dns server
	public static final String KEY_CIBN_OLD = "use_guoguang_dns";
	
	// set the p2p dns domain
	public static final String KEY_ROOT_DOMAIN = "root_domain";
	
	// whether upgrade the so file form the special url
	public static final String KEY_UPGRADE_DOMAIN = "upgrade_domain";
	
	// the value of the key use_cibn_dns
	public static final String VALUE_CIBN_OLD = "1";
	
	public static final String VALUE_CIBN_NEW = "cibn";
	public static final String VALUE_VMOTERS = "vmoters";
	public static final String VALUE_WASU = "wasu";
	
	/**
	 * Caller parameters plus app_id, term_id, deviceId, download_dir and soVersion. The same map
	 * is handed to UpgradeTask, and stopService sets it to null, so getParamsMap returns null
	 * afterwards.
	 */
	private HashMap<String, String> mParamMap;
	
	private final Context mContext;
	
	private String mUseingVersion; // version of the CDE library in use
	
	private long mServiceHandle; // handle for starting service
	
	/**
	 * Holds the code returned by detectNetworkInfo (-1 without permission, 0 no network, 1 to 4
	 * connected). It is refreshed by upgradeLibrary, getStartParmas and the connectivity receiver.
	 */
	private int mNetworkType = -1; // the detected current network type
	
	/**
	 * Set only as a side effect of detectNetworkInfo; startUpgradeTask passes it to the upgrade
	 * task, so it must be refreshed first.
	 */
	private int mReportNetWorkType = -1; // network type supports both WIFI, 2G, 3G and other type
	
	private boolean mLoadLibrarySuccess; // loading library whether successful, true means successful
	
	private String mLibraryRootPath; // the root path of the library
	
	private String mLocalLibraryPath; // library path after extracting
	
	private String mNativeLibraryPath; // library path with the fixed file name
	
	private String mUpgradeLibraryPath; // library path after upgrade
	
	private String mLibraryNameInAssets; // the judged library sign name
	
	/**
	 * Built once by initParams; proxy and network_type are appended only when the service is
	 * started, so they always reflect the state at that moment.
	 */
	private String mStartParams;
	
	/**
	 * Non-null only after a successful startService; stopService uses the null check to decide
	 * whether to unregister.
	 */
	private NetworkBroadcastReceive mNetworkBroadcastReceive;
	
	private ProxyBroadcastReceive mProxyBroadcastReceive;
	
	private UpgradeTask mUpgradeTask;
	
	/**
	 * May be null; the internal listener in initUpgradeTask reads this field on each event, so it
	 * can be set at any time.
	 */
	private OnUpgradeListener mOnUpradeListener;
	
	/**
	 * Order matters: initPath sets mLibraryRootPath before initParams stores it as download_dir,
	 * detectLibVersion needs both the paths and the map, and initUpgradeTask runs last so
	 * UpgradeTask receives a map that already holds soVersion. A null context throws
	 * IllegalArgumentException.
	 */
	public LeService(Context context, String paramText) {
		LogTool.i(TAG, "constructor. sdk version(%s)", JAR_VERSION);
		if (context == null) {
			throw new IllegalArgumentException("Illegal Context argument");
		}
		// Keeps the application context, so a long-lived instance does not hold on to an Activity
		// and the receivers are registered app-wide.
		mContext = context.getApplicationContext();
		initPath();
		initParams(paramText);
		detectLibVersion();
		detectCpuType();
		initUpgradeTask();
	}
	
	private void initPath() {
		// The library root sits beside the files directory and ends with a separator: for files
		// dir /data/data/pkg/files it is /data/data/pkg/libs/.
		mLibraryRootPath = mContext.getFilesDir().getParent() + File.separator + "libs"
				+ File.separator;
		
		File rootFile = new File(mLibraryRootPath);
		// Permissions are set only when the directory is created here, not on an existing one.
		if (!rootFile.exists()) {
			rootFile.mkdirs();
			rootFile.setReadable(true);
			rootFile.setExecutable(true);
			rootFile.setWritable(true);
		}
		
		// Three fixed files in the root: the copied or upgraded library, the library extracted
		// from assets, and the downloaded upgrade.
		mLocalLibraryPath = mLibraryRootPath + "libcde.so";
		
		mNativeLibraryPath = mLibraryRootPath + "libcde-native.so";
		
		mUpgradeLibraryPath = mLibraryRootPath + "libcde.so.upgrade";
		
	}
	
	/**
	 * Builds the map and the raw start string side by side, so they do not match. For example,
	 * input "app_id=5" gives "app_id=5&term_id=1&port=6990&data_dir=<dir>&uuid=<id>&sdk=cde",
	 * while the map gains only term_id, deviceId and download_dir.
	 */
	private void initParams(String paramText) {
		StringBuilder builder = new StringBuilder();
		
		mParamMap = Func.parseParams(paramText);
		
		// When parsing yields null, the caller's text is dropped and the string starts with "&"
		// followed by the defaults.
		if (mParamMap == null) {
			mParamMap = new HashMap<String, String>();
		} else {
			builder.append(paramText);
		}
		
		if (TextUtils.isEmpty(mParamMap.get(KEY_APP_ID))) {
			mParamMap.put(KEY_APP_ID, DEFAULT_APP_ID);
			builder.append("&").append(KEY_APP_ID).append("=").append(DEFAULT_APP_ID);
		}
		
		if (TextUtils.isEmpty(mParamMap.get(KEY_TERM_ID))) {
			mParamMap.put(KEY_TERM_ID, DEFAULT_TERM_ID);
			builder.append("&").append(KEY_TERM_ID).append("=").append(DEFAULT_TERM_ID);
		}
		
		// The port default applies only when both port keys are empty.
		if (TextUtils.isEmpty(mParamMap.get(KEY_PORT)) && TextUtils.isEmpty(mParamMap.get(KEY_HTTP_PORT))) {
			builder.append("&").append(KEY_PORT).append("=").append(DEFAULT_PORT);
		}
		
		if (TextUtils.isEmpty(mParamMap.get(KEY_DATA_DIR))) {
			builder.append("&").append(KEY_DATA_DIR).append("=")
					.append(mContext.getDir("datas", Context.MODE_PRIVATE).getAbsolutePath());
		}
		
		// The device id is generated once with a random UUID and committed synchronously, so later
		// instances reuse the same value.
		String uuid = null;
		SharedPreferences preferences = mContext.getSharedPreferences(FILE_NAME_SP,
				Context.MODE_PRIVATE);
		uuid = preferences.getString(KEY_DEVICE_ID, null);
		
		if (TextUtils.isEmpty(uuid)) {
			uuid = UUID.randomUUID().toString();
			preferences.edit().putString(KEY_DEVICE_ID, uuid).commit();
		}
		
		mParamMap.put(KEY_DEVICE_ID, uuid);
		
		// Always replaces any caller download_dir in the map with the library root, while the
		// start string keeps the caller's text.
		mParamMap.put(KEY_DOWNLOAD_DIR, mLibraryRootPath);
		
		// The id goes into the start string under the key "uuid", although the map stores it under
		// deviceId.
		builder.append("&").append("uuid").append("=").append(uuid);
		builder.append("&").append("sdk").append("=cde");
		
		mStartParams = builder.toString().trim();
	}
	
	/**
	 * Compares version.txt with the asset version using String.compareTo, which is lexicographic:
	 * for example "2.5" against "2.10" compares '5' with '1', so the local "2.5" counts as newer
	 * and is kept. When the asset version wins, it is recorded, version.txt is rewritten, and all
	 * three library files are deleted so that loadLibrary extracts from the assets again.
	 */
	private void detectLibVersion() {
		String localVersion = null;
		
		String localVersionPath = mLibraryRootPath + FILE_NAME_VERSION;
		
		File versionFile = new File(localVersionPath);
		
		if (versionFile.exists()) {
			localVersion = Func.getFileContent(localVersionPath);
		}
		
		String nativeVersion = Func.getVersionFromAssetsFile(mContext, FILE_NAME_CDE,
				TAG_NAME_VERSION);
		
		LogTool.i(TAG, "detectLibVersion. native library version(%s), local library version(%s)",
				nativeVersion, localVersion);
		
		if (!TextUtils.isEmpty(localVersion) && localVersion.compareTo(nativeVersion) >= 0) {
			mParamMap.put(KEY_SO_VERSION, localVersion);
			return;
		}
		
		mParamMap.put(KEY_SO_VERSION, nativeVersion);
		
		Func.writeFile(nativeVersion, localVersionPath);
		
		File localLibraryFile = new File(mLocalLibraryPath);
		if (localLibraryFile.exists()) {
			localLibraryFile.delete();
		}
		
		File nativeLibraryFile = new File(mNativeLibraryPath);
		if (nativeLibraryFile.exists()) {
			nativeLibraryFile.delete();
		}
		
		File upgradeLibraryFile = new File(mUpgradeLibraryPath);
		if (upgradeLibraryFile.exists()) {
			upgradeLibraryFile.delete();
		}
		
	}
	
	/**
	 * Checks "64" first, so "arm64-v8a" selects the arm64 asset and "x86_64" the x86_64 one. Any
	 * ABI without mips or x86, such as "armeabi-v7a", falls back to the 32-bit ARM asset. Only the
	 * primary ABI in Build.CPU_ABI is looked at.
	 */
	private void detectCpuType() {
		String abi = Build.CPU_ABI;
		LogTool.i(TAG, "detectCpuType. CPU_ABI(%s)", abi);
		
		if (abi.contains("64")) {
			if (abi.contains("mips")) {
				mLibraryNameInAssets = LIBRARY_NAME_MIPS_64;
			} else if (abi.contains("x86")) {
				mLibraryNameInAssets = LIBRARY_NAME_X86_64;
			} else {
				mLibraryNameInAssets = LIBRARY_NAME_ARM_64;
			}
		} else {
			if (abi.contains("mips")) {
				mLibraryNameInAssets = LIBRARY_NAME_MIPS_32;
			} else if (abi.contains("x86")) {
				mLibraryNameInAssets = LIBRARY_NAME_X86_32;
			} else {
				mLibraryNameInAssets = LIBRARY_NAME_ARM_32;
			}
		}
	}
	
	/**
	 * Forwards progress and completed events to whatever listener is set when each event arrives.
	 * networkChanged is ignored here because NetworkBroadcastReceive reports network changes to
	 * the caller itself.
	 */
	private void initUpgradeTask() {
		mUpgradeTask = UpgradeTask.getInstance(mContext, mParamMap);
		mUpgradeTask.setOnUpgradeListener(new OnUpgradeListener() {
			
			@Override
			public void progress(int percent) {
				if (null != mOnUpradeListener) {
					mOnUpradeListener.progress(percent);
				}
			}
			
			@Override
			public void completed(boolean success) {
				if (null != mOnUpradeListener) {
					mOnUpradeListener.completed(success);
				}
			}
			
			@Override
			public void networkChanged(int networkType) {
				
			}
		});
	}
	
	/**
	 * canUpgradeNow needs a positive network type, so both no network (0) and missing permission
	 * (-1) skip the upgrade. When it is skipped, the listener gets completed(false) only if silent
	 * is true.
	 */
	public void upgradeLibrary(boolean silent) {
		mNetworkType = detectNetworkInfo();
		
		if (!canUpgradeNow()) {
			LogTool.i(TAG, "upgrade. no network, not upgrade the library.");
			
			if (silent && null != mOnUpradeListener) {
				mOnUpradeListener.completed(false);
			}
			return;
		}
		startUpgradeTask();
	}
	
	/**
	 * Does nothing after stopService has set mUpgradeTask to null.
	 */
	private void startUpgradeTask() {
		if (null == mUpgradeTask) {
			return;
		}
		mUpgradeTask.setChangeParams(mReportNetWorkType);
		mUpgradeTask.enableTask(true);
		mUpgradeTask.startTimerTask();
	}
	
	private void stopUpgradeTask() {
		if (null == mUpgradeTask) {
			return;
		}
		mUpgradeTask.enableTask(false);
		mUpgradeTask.stopTimerTask(true);
	}
	
	/**
	 * Makes up to three System.load attempts. The first candidate is libcde.so on external storage
	 * (copied to the local path), otherwise the local path (refreshed from the upgrade file if
	 * present), otherwise the extracted asset. handleNativeCount counts extractions: at count 0 an
	 * existing native file is reused, and any later count extracts it again. Example: with no
	 * external, upgrade or local file, the first attempt uses the existing native file (count
	 * becomes 1), the second re-extracts it (count becomes 2), and no third attempt follows.
	 */
	public boolean loadLibrary() {
		LogTool.i(TAG, "loadLibrary. start load libary.");
		
		boolean copyFile = false; // whether copy external CDE library file
		int handleNativeCount = 0; // count of native library extractions
		
		String libFilePath = null;
		
		File externalLibraryFile = new File(Func.getExternalStoragePath(mContext) + File.separator
				+ "libcde.so");
		File localFile = new File(mLocalLibraryPath);
		File updateFile = new File(mUpgradeLibraryPath);
		
		if (externalLibraryFile.exists()) { // external storage path detection
			LogTool.i(TAG, "loadLibrary. external directory exists CDE library.");
			Func.copyAndRenameFile(externalLibraryFile, localFile);
			copyFile = true;
			libFilePath = mLocalLibraryPath;
		} else {
			if (updateFile.exists()) {
				handleUpgradeLibrary(updateFile, localFile);
			}
			
			if (localFile.exists()) {
				libFilePath = mLocalLibraryPath;
			} else {
				handleNativeLibrary(handleNativeCount);
				
				libFilePath = mNativeLibraryPath;
				handleNativeCount++;
			}
		}
		
		LogTool.i(TAG, "loadLibrary. the first time load library start, file path(%s)", libFilePath);
		long startTime = System.currentTimeMillis();
		try {
			System.load(libFilePath);
			LogTool.i(TAG, "loadLibrary. the first time load library successfully, spend time(%s ms)",
					System.currentTimeMillis() - startTime);
			mLoadLibrarySuccess = true;
		} catch (Throwable e) {
			LogTool.e(TAG, "loadLibrary. the first time load library failed. " + e.toString());
			mLoadLibrarySuccess = false;
		}
		
		// The copy of the external library is removed whatever the result, so a later call does
		// not mistake it for a local or upgraded library.
		if (copyFile) {
			localFile.delete();
		}
		
		if (mLoadLibrarySuccess) {
			return true;
		} else {
			// copyFile is true only when the first attempt used the external copy. The upgrade
			// file is then moved into the local path, and since that copy was just deleted, the
			// local file exists only if an upgrade was present.
			if (libFilePath.equals(mLocalLibraryPath) && copyFile) { // the first is external library
				if (updateFile.exists()) {
					Func.renameFile(updateFile, localFile);
				}
				
				if (localFile.exists()) {
					libFilePath = mLocalLibraryPath;
				} else {
					handleNativeLibrary(handleNativeCount);
					
					libFilePath = mNativeLibraryPath;
					handleNativeCount++;
				}
			} else { // the first library failed, process final
				handleNativeLibrary(handleNativeCount);
				
				libFilePath = mNativeLibraryPath;
				handleNativeCount++;
			}
			
			LogTool.i(TAG,
					"loadLibrary. the second time load library start, file path(%s)", libFilePath);
			startTime = System.currentTimeMillis();
			try {
				System.load(libFilePath);
				LogTool.i(TAG,
						"loadLibrary. the second time load library successfully, spend time(%s ms)",
						System.currentTimeMillis() - startTime);
				mLoadLibrarySuccess = true;
			} catch (Throwable e) {
				LogTool.e(TAG, "loadLibrary. the second time load library failed. " + e.toString());
				mLoadLibrarySuccess = false;
			}
			
			if (mLoadLibrarySuccess) {
				return true;
			}
			
			// A count of 2 means the native file was already re-extracted once and still failed to
			// load.
			if (handleNativeCount >= 2) {
				return false;
			} else {
				handleNativeLibrary(handleNativeCount);
				
				libFilePath = mNativeLibraryPath;

				LogTool.i(TAG, "loadLibrary. the third time load library start, file path(%s)",
						libFilePath);
				startTime = System.currentTimeMillis();
				try {
					System.load(libFilePath);
					LogTool.i(TAG,
							"loadLibrary. the third time load library successfully, spend time(%s ms)",
							System.currentTimeMillis() - startTime);
					mLoadLibrarySuccess = true;
				} catch (Throwable e) {
					LogTool.e(TAG, "loadLibrary. the third time load library failed. " + e.toString());
					mLoadLibrarySuccess = false;
				}
			}
		}
		
		return mLoadLibrarySuccess;
	}
	
	/**
	 * An equal byte length is taken to mean the upgrade was already copied, so the copy is
	 * skipped.
	 */
	private void handleUpgradeLibrary(File updateFile, File localFile) {
		if (localFile.exists() && localFile.length() == updateFile.length()) {
			return;
		}
		
		Func.copyFile(updateFile, localFile);
	}
	
	/**
	 * Count 0 reuses an existing extracted file; any other count forces a fresh extraction over
	 * it.
	 */
	private void handleNativeLibrary(int handleNativeCount) {
		if (handleNativeCount == 0) {
			if (new File(mNativeLibraryPath).exists()) {
				return;
			}
		}
		
		Func.extractLibrary(mContext, mLibraryNameInAssets, mNativeLibraryPath);
	}
	
	/**
	 * Returns false without calling native code when loadLibrary has not succeeded. Native errors
	 * are caught and logged, so only a positive handle counts as success, and only then are the
	 * receivers registered.
	 */
	public boolean startService() throws IOException {
		if (mLoadLibrarySuccess) {
			try {
				// getStartParmas also refreshes mNetworkType and the proxy, so the service starts
				// with the current network state.
				mServiceHandle = accaStartServiceWithParams(getStartParmas().trim());
				mUseingVersion = accaGetVersionString();
			} catch (Throwable e) {
				LogTool.e(TAG, "startService. " + e.toString());
			}
		}
		
		if (mServiceHandle <= 0) {
			LogTool.e(TAG,
					"startService. start CDE server failed, service handle(%s)", mServiceHandle);
			return false;
		} else {
			LogTool.i(TAG,
					"startService. start CDE server successfully, service handle(%s), CDE version(%s), server port(%s)",
					mServiceHandle, mUseingVersion, getServicePort());
			
			// network change broadcast
			mNetworkBroadcastReceive = new NetworkBroadcastReceive();
			mContext.registerReceiver(mNetworkBroadcastReceive, new IntentFilter(
					"android.net.conn.CONNECTIVITY_CHANGE"));
			
			// HTTP proxy broadcast
			mProxyBroadcastReceive = new ProxyBroadcastReceive();
			mContext.registerReceiver(mProxyBroadcastReceive, new IntentFilter(
					"android.intent.action.PROXY_CHANGE"));
			
			return true;
		}
		
	}
	
	/**
	 * The assignment inside the format call updates mNetworkType as a side effect. For example, on
	 * Wi-Fi with no proxy it appends "&proxy=&network_type=3".
	 */
	private String getStartParmas() {
		return mStartParams
				+ String.format(FORMAT_START_PARAM, detectProxyInfo(),
						mNetworkType = detectNetworkInfo());
	}
	
	/**
	 * Receivers are unregistered first so that no broadcast reaches a stopped service; the native
	 * stop comes last. A result of 0 is logged as success, which is also the case when native stop
	 * was not called. If anything throws, mParamMap and the handle are not reset.
	 */
	public void stopService() {
		long stopResult = 0;
		try {
			if (null != mNetworkBroadcastReceive) {
				mContext.unregisterReceiver(mNetworkBroadcastReceive);
				mNetworkBroadcastReceive = null;
			}
			
			if (null != mProxyBroadcastReceive) {
				mContext.unregisterReceiver(mProxyBroadcastReceive);
				mProxyBroadcastReceive = null;
			}
			
			if (null != mUpgradeTask) {
				mUpgradeTask.enableTask(false);
				mUpgradeTask.stopTimerTask(true);
				mUpgradeTask = null;
			}
			
			if (mLoadLibrarySuccess && mServiceHandle > 0) {
				stopResult = accaStopService(mServiceHandle);
			}
			
			mParamMap = null;
			mServiceHandle = 0;
		} catch (Throwable e) {
			LogTool.e(TAG, "stopService. " + e.toString());
		}
		LogTool.i(TAG, "stopService. stop CDE server completed, result(%s)",
				(stopResult == 0 ? "successfully" : "failed"));
	}
	
	/**
	 * Returns true only when the native call returns 0; a thrown error or any non-zero code gives
	 * false.
	 */
	public boolean setKeyDataCache(String key, String data) {
		long result = 0;
		try {
			result = accaSetKeyDataCache(key, data);
		} catch (Throwable e) {
			LogTool.e(TAG, "setKeyDataCache. " + e.toString());
			return false;
		}
		
		if (result != 0) {
			LogTool.e(TAG,
					"setKeyDataCache. the failed, result value(%s)", result);
			return false;
		}
		return true;
	}
	
	/**
	 * These state getters return -2 when the native call throws, for example before the library is
	 * loaded; otherwise the native value is returned unchanged.
	 */
	public long getStateTotalDuration(String key) {
		long result = -2;
		try {
			result = accaGetStateTotalDuration(key);
		} catch (Throwable e) {
			LogTool.e(TAG, "getStateTotalDuration. " + e.toString());
		}
		
		return result;
	}
	
	public long getStateDownloadedDuration(String key) {
		long result = -2;
		try {
			result = accaGetStateDownloadedDuration(key);
		} catch (Throwable e) {
			LogTool.e(TAG, "getStateDownloadedDuration. " + e.toString());
		}
		
		return result;
	}
	
	/**
	 * Same -2 convention as the other state getters, but as a double.
	 */
	public double getStateDownloadedPercent(String key) {
		double result = -2;
		try {
			result = accaGetStateDownloadedPercent(key);
		} catch (Throwable e) {
			LogTool.e(TAG, "getStateDownloadedPercent. " + e.toString());
		}
		
		return result;
	}
	
	public long getStateUrgentReceiveSpeed(String key) {
		long result = -2;
		try {
			result = accaGetStateUrgentReceiveSpeed(key);
		} catch (Throwable e) {
			LogTool.e(TAG, "getStateUrgentReceiveSpeed. " + e.toString());
		}
		
		return result;
	}
	
	public long getStateLastReceiveSpeed(String key) {
		long result = -2;
		try {
			result = accaGetStateLastReceiveSpeed(key);
		} catch (Throwable e) {
			LogTool.e(TAG, "getStateLastReceiveSpeed. " + e.toString());
		}
		
		return result;
	}
	
	public void setOnUpgradeListener(OnUpgradeListener listener) {
		mOnUpradeListener = listener;
	}
	
	public OnUpgradeListener getOnUpgradeListener() {
		return mOnUpradeListener;
	}
	
	/**
	 * Returns 0 both when the service is not started and when the native lookup throws;
	 * checkServiceAvaliable treats any non-positive port as a dead service.
	 */
	public long getServicePort() {
		try {
			if (mServiceHandle <= 0) {
				return 0;
			} else {
				return accaGetServicePort(mServiceHandle);
			}
		} catch (Throwable e) {
			LogTool.e(TAG, "getServicePort. " + e.toString());
			return 0;
		}
	}
	
	/**
	 * Sends the control key "removeall" on a background thread; nothing is sent unless the service
	 * has started.
	 */
	public void memoryRecovery() {
		applyCdeParams("removeall");
	}
	
	/**
	 * Returns the live map, so callers' changes affect the map shared with UpgradeTask; it returns
	 * null after stopService.
	 */
	public HashMap<String, String> getParamsMap() {
		return mParamMap;
	}
	
	public int getNetworkType() {
		return mNetworkType;
	}
	
	public long getServiceHandle() {
		return mServiceHandle;
	}
	
	public String getVersionString() {
		return mUseingVersion;
	}
	
	public String getServiceHost() {
		return DEFAULT_HOST;
	}
	
	public int getJarVersion() {
		return JAR_VERSION;
	}
	
	/**
	 * Returns a coarse code (-1 no permission, 0 none, 1 wired or pppoe, 2 mobile, 3 Wi-Fi, 4
	 * other) and sets mReportNetWorkType to a finer code as a side effect.
	 */
	private int detectNetworkInfo() {
		int iNetType = 0; // the type of the current network
		int activeType = 0; // the org type of the current network
		String tName = "no network"; // the name of the current network
		NetworkInfo networkInfo = null;
		mReportNetWorkType = 0;
		
		try {
			ConnectivityManager manager = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (manager != null) {
				networkInfo = manager.getActiveNetworkInfo();
			}
		} catch (Exception e) { // no permission ACCESS_NETWORK_STATE
			// networkInfo stays null here, so these -1 values survive to the return.
			iNetType = -1;
			activeType = -1;
			mReportNetWorkType = -1;
			tName = "no access to network status permission";
		}
		
		// An inactive or unavailable network leaves both codes at 0.
		if (networkInfo != null && networkInfo.isAvailable()) {
			// detect the network type and subtype as follows
			activeType = networkInfo.getType();
			tName = networkInfo.getTypeName();
			
			switch (activeType) {
			case ConnectivityManager.TYPE_MOBILE: // mobile network
				iNetType = 2;
				int subType = networkInfo.getSubtype();
				// GPRS, EDGE, CDMA, 1xRTT and IDEN give 3; UMTS through HSPAP give 4; LTE gives 5;
				// any other subtype gives 6.
				switch (subType) {
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_1xRTT:
				case TelephonyManager.NETWORK_TYPE_IDEN:
					mReportNetWorkType = 3;
					break;
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSUPA:

				case TelephonyManager.NETWORK_TYPE_HSPA: //联通3g
				
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
				case TelephonyManager.NETWORK_TYPE_EHRPD:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
					mReportNetWorkType = 4;
					break;
				case TelephonyManager.NETWORK_TYPE_LTE: // 4g
					mReportNetWorkType = 5;
					break;
				default:
					mReportNetWorkType = 6;
				}
				
				break;
			case ConnectivityManager.TYPE_WIFI: // wifi network
				iNetType = 3;
				mReportNetWorkType = 2;
				break;
			case ConnectivityManager.TYPE_ETHERNET: // wired network
				iNetType = 1;
				mReportNetWorkType = 1;
				break;
			default: // unknown type
				iNetType = 4;
				mReportNetWorkType = 7;
				break;
			}
		}
		
		// other android device network type is 0 in some cases
		if (iNetType == 0) {
			if ("pppoe".equals(tName)) {
				iNetType = 1;
				mReportNetWorkType = 1;
			}
		}
		
		LogTool.i(TAG,
				"detectNetworkInfo. detected the current network(%s), type(%s), org type(%s)", tName,
				iNetType, activeType);
		
		return iNetType;
	}
	
	private void applyCdeParams(final String key) {
		if (mServiceHandle <= 0) { // service does not start
			return;
		}
		Thread t = new Thread(new Runnable() {
			
			public void run() {
				try {
					Func.doHttpGet("http://" + getServiceHost() + ":" + getServicePort()
							+ "/control/" + key, -1, false);
				} catch (Exception e) {
					LogTool.e(TAG, "applyCdeParams. " + e.toString());
				}
			}
		});
		t.start();
	}
	
	/**
	 * Both 0 and -1 refuse the upgrade.
	 */
	private Boolean canUpgradeNow() {
		return mNetworkType > 0;
	}
	
	/**
	 * Skipped when the library is not loaded or there is no network. A non-positive port is
	 * treated as a dead service: the old handle is stopped and a new one is started from
	 * mStartParams plus network_type only, without the proxy parameter.
	 */
	private void checkServiceAvaliable() {
		if (!mLoadLibrarySuccess) {
			return;
		}
		
		if (0 == mNetworkType) {
			return;
		}
		
		try {
			long port = getServicePort();
			
			if (port > 0) {
				return;
			}
			
			LogTool.i(TAG,
					"checkServiceAvaliable. port invalid(%s), try to relauncher server", port);
			accaStopService(mServiceHandle);
			
			mServiceHandle = accaStartServiceWithParams(mStartParams.trim() + "&network_type="
					+ mNetworkType);
			port = getServicePort();
			LogTool.i(TAG,
					"checkServiceAvaliable. relauncher port(%s), service handle(%s)", port,
					mServiceHandle);
		} catch (Throwable e) {
			LogTool.e(TAG, "checkServiceAvaliable. " + e.toString());
			return;
		}
	}
	
	/**
	 * Resolved from the library loaded by loadLibrary; before a successful load these calls throw
	 * UnsatisfiedLinkError, which the wrappers catch as Throwable.
	 */
	private native long accaStartServiceWithParams(String startParams);
	
	private native long accaGetServicePort(long serviceHandle);
	
	private native long accaStopService(long serviceHandle);
	
	private native long accaGetVersionNumber();
	
	private native String accaGetVersionString();
	
	private native long accaSetKeyDataCache(String key, String data);
	
	private native long accaGetStateTotalDuration(String key);
	
	private native long accaGetStateDownloadedDuration(String key);
	
	private native double accaGetStateDownloadedPercent(String key);
	
	private native long accaGetStateUrgentReceiveSpeed(String key);
	
	private native long accaGetStateLastReceiveSpeed(String key);
	
	/**
	 * On each connectivity change it re-detects the network, sends the new type to the service,
	 * restarts the service if its port is gone, starts or stops the upgrade task when
	 * CdeService.sAutoControl is set, and then tells the caller's listener if the library is
	 * loaded.
	 */
	private class NetworkBroadcastReceive extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, final Intent intent) {
			if (null == intent) {
				return;
			}
			
			String action = intent.getAction();
			if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) { // network change
			
				mNetworkType = detectNetworkInfo();
				// Runs asynchronously, so it may still be in flight when checkServiceAvaliable
				// restarts the service.
				applyCdeParams("params?set_net_type=" + mNetworkType); // set network type
				checkServiceAvaliable();
				
				if (CdeService.sAutoControl) {
					if (canUpgradeNow()) {
						startUpgradeTask();
					} else {
						stopUpgradeTask();
					}
				}
				
				if (null != mOnUpradeListener && mLoadLibrarySuccess) {
					mOnUpradeListener.networkChanged(mNetworkType);
				}
			}
		}
		
	}
	
	/**
	 * Sends the newly detected proxy to the running service, or an empty value when there is no
	 * proxy.
	 */
	private class ProxyBroadcastReceive extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, final Intent intent) {
			if (intent == null) {
				return;
			}
			
			String action = intent.getAction();
			if (action.equals("android.intent.action.PROXY_CHANGE")) { // the proxy changed
			
				applyCdeParams("params?network.proxy=" + detectProxyInfo()); // set the proxy parameter
			}
		}
	}
	
	private String detectProxyInfo() {
		// first, we get the proxy by default way
		String proxyHost = Proxy.getDefaultHost();
		String proxyUrl = null;
		
		if (!TextUtils.isEmpty(proxyHost)) {
			StringBuilder builder = new StringBuilder();
			
			builder.append("http://").append(proxyHost).append(":")
					.append(Proxy.getDefaultPort());
			
			proxyUrl = builder.toString().trim();
		}
		
		LogTool.i(TAG, "detectProxyInfo. detected the proxy url(%s)", proxyUrl);
		
		return (TextUtils.isEmpty(proxyUrl) ? "" : URLEncoder.encode(proxyUrl));
	}
	
}
