/*
 * Keeps one LeService per process behind static start and stop, both synchronized on the class.
 * start wires an upgrade listener that records the last percent, loads the library, starts the
 * service and publishes the instance even when starting threw. Readiness means a positive service
 * port, and the URL builders point at the engine on the loopback address with the remote path
 * Base64-encoded.
 */
package com.letv.pp.func;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.letv.pp.listener.OnUpgradeListener;
import com.letv.pp.service.LeService;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * 进程内唯一运行的CDE，包装一个LeService；CloudService通过它回答绑定的应用.
 */
public class CdeHelper {

	private static final String TAG = "CdeHelper";

	/**
	 * Null before start and after stop, so getInstance callers must check for null.
	 */
	private static CdeHelper sInstance;

	private final LeService mLeService;

	private volatile int mUpgradePercent; // the last percent the upgrade reported

	private CdeHelper(LeService leService) {
		mLeService = leService;
	}

	public static synchronized CdeHelper getInstance() {
		return sInstance;
	}

	public static synchronized void start(Context context, String params) {
		// A second start is ignored, params included, until stop clears the instance.
		if (sInstance != null) {
			return;
		}
		final CdeHelper helper = new CdeHelper(new LeService(context, params));
		helper.mLeService.setOnUpgradeListener(new OnUpgradeListener() {

			@Override
			public void progress(int percent) {
				helper.mUpgradePercent = percent;
			}

			@Override
			public void completed(boolean success) {
				LogTool.i(TAG, "upgrade completed(%s)", success);
			}

			@Override
			public void networkChanged(int networkType) {
			}
		});
		// The library is loaded before the service starts. An IOException from starting is only
		// logged, so isReady is what tells whether the engine came up.
		helper.mLeService.loadLibrary();
		try {
			helper.mLeService.startService();
		} catch (IOException e) {
			LogTool.e(TAG, "start. " + e.toString());
		}
		sInstance = helper;
	}

	public static synchronized void stop() {
		if (sInstance != null) {
			sInstance.mLeService.stopService();
			sInstance = null;
		}
	}

	public long getServicePort() {
		return mLeService.getServicePort();
	}

	public String getServiceVersion() {
		return mLeService.getVersionString();
	}

	public boolean isReady() {
		return getServicePort() > 0;
	}

	public boolean linkshellReady() {
		return isReady();
	}

	public String getLinkshellUrl(String remotePath) {
		if (!isReady()) {
			return null;
		}
		return "http://127.0.0.1:" + getServicePort() + "/linkshell?enc=base64&url=" + base64(remotePath);
	}

	public String getCacheUrlWithData(String remotePath, String data, String host, String range) {
		// Returns null when setKeyDataCache refuses the data. Host and range are added only when
		// non-empty, URL-encoded with the platform default charset.
		if (!mLeService.setKeyDataCache(remotePath, data)) {
			return null;
		}
		StringBuilder url = new StringBuilder("http://127.0.0.1:").append(getServicePort())
				.append("/cache?enc=base64&url=").append(base64(remotePath));
		if (!TextUtils.isEmpty(host)) {
			url.append("&host=").append(URLEncoder.encode(host));
		}
		if (!TextUtils.isEmpty(range)) {
			url.append("&range=").append(URLEncoder.encode(range));
		}
		return url.toString();
	}

	public long getStateTotalDuration(String url) {
		return mLeService.getStateTotalDuration(url);
	}

	public long getStateDownloadedDuration(String url) {
		return mLeService.getStateDownloadedDuration(url);
	}

	public double getStateDownloadedPercent(String url) {
		return mLeService.getStateDownloadedPercent(url);
	}

	public long getStateUrgentReceiveSpeed(String url) {
		return mLeService.getStateUrgentReceiveSpeed(url);
	}

	public long getStateLastReceiveSpeed(String url) {
		return mLeService.getStateLastReceiveSpeed(url);
	}

	public int getUpgradePercent() {
		return mUpgradePercent;
	}

	private static String base64(String text) {
		// String.valueOf turns a null path into the text null rather than throwing, and getBytes
		// uses the platform charset.
		return Base64.encodeToString(String.valueOf(text).getBytes(), Base64.NO_WRAP);
	}
}
