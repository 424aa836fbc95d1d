/*
 * One shared instance runs check on a daemon Timer at once and then every four hours, and each
 * check does work only while the task is enabled. A check asks the upgrade domain for an offer,
 * sending the current library version and network type. It downloads the offered library only when
 * its version number is higher, verifies its MD5, and saves it and a version file into the
 * download directory. It then writes the new version into the shared params map, and the listener
 * gets progress and a completed call.
 */
package com.letv.pp.task;

import android.content.Context;
import android.text.TextUtils;

import com.letv.pp.func.Func;
import com.letv.pp.func.LogTool;
import com.letv.pp.listener.OnUpgradeListener;
import com.letv.pp.service.LeService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * CDE库的升级任务：定时向升级服务器(upgrade_domain)查询新版本，下载并校验md5后保存为libcde.so.upgrade.
 */
public class UpgradeTask {

	private static final String TAG = "UpgradeTask";

	private static final long CHECK_PERIOD = 4 * 60 * 60 * 1000L; // check every four hours

	private static final String FILE_NAME_UPGRADE = "libcde.so.upgrade";

	private static UpgradeTask sInstance;

	private HashMap<String, String> mParams;

	private OnUpgradeListener mOnUpgradeListener;

	private int mNetworkType;

	private volatile boolean mEnabled;

	private Timer mTimer;

	private UpgradeTask() {
	}

	/**
	 * The params map is kept by reference, not copied. upgrade writes the new version back into
	 * it, and a later call swaps it for the running timer.
	 */
	public static synchronized UpgradeTask getInstance(Context context, HashMap<String, String> params) {
		if (sInstance == null) {
			sInstance = new UpgradeTask();
		}
		sInstance.mParams = params;
		return sInstance;
	}

	public void setOnUpgradeListener(OnUpgradeListener listener) {
		mOnUpgradeListener = listener;
	}

	public void setChangeParams(int networkType) {
		mNetworkType = networkType;
	}

	public void enableTask(boolean enable) {
		mEnabled = enable;
	}

	public synchronized void startTimerTask() {
		// An existing timer is kept, so repeated starts never schedule a second loop.
		if (mTimer != null) {
			return;
		}
		mTimer = new Timer(TAG, true);
		mTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				check();
			}
		}, 0, CHECK_PERIOD);
	}

	public synchronized void stopTimerTask(boolean cancel) {
		// With cancel false nothing happens; a cancelled timer is dropped so startTimerTask can
		// create a new one.
		if (cancel && mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	private void check() {
		// A disabled task skips both the upgrade and the completed callback, though the timer
		// keeps firing.
		if (!mEnabled) {
			return;
		}
		boolean success = false;
		try {
			success = upgrade();
		} catch (Exception e) {
			LogTool.e(TAG, "check. " + e.toString());
		}
		OnUpgradeListener listener = mOnUpgradeListener;
		if (listener != null) {
			listener.completed(success);
		}
	}

	private boolean upgrade() throws IOException {
		HashMap<String, String> params = mParams;
		String domain = params == null ? null : params.get(LeService.KEY_UPGRADE_DOMAIN);
		if (TextUtils.isEmpty(domain)) {
			LogTool.i(TAG, "upgrade. no upgrade domain");
			return false;
		}
		String soVersion = params.get(LeService.KEY_SO_VERSION);
		String answer = Func.doHttpGet("http://" + domain + "/upgrade?version=" + soVersion + "&app_id="
				+ params.get(LeService.KEY_APP_ID) + "&term_id=" + params.get(LeService.KEY_TERM_ID) + "&uuid="
				+ params.get(LeService.KEY_DEVICE_ID) + "&network_type=" + mNetworkType, -1, true);
		HashMap<String, String> offer = Func.parseParams(answer);
		// A missing answer, or an offer whose version number is not above the current one, ends
		// the check.
		if (offer == null || Func.getVersionNum(offer.get("version")) <= Func.getVersionNum(soVersion)) {
			LogTool.i(TAG, "upgrade. no newer library, answer(%s)", answer);
			return false;
		}

		byte[] library = download(offer.get("url"));
		if (library == null || !Func.getFileMD5(library).equalsIgnoreCase(offer.get("md5"))) {
			LogTool.w(TAG, "upgrade. library refused, md5(%s)", offer.get("md5"));
			return false;
		}
		String dir = params.get(LeService.KEY_DOWNLOAD_DIR);
		// The directory is joined by plain concatenation, so KEY_DOWNLOAD_DIR needs its trailing
		// separator.
		if (!Func.saveDataToLocal(library, dir + FILE_NAME_UPGRADE)) {
			return false;
		}
		Func.writeFile(offer.get("version"), dir + LeService.FILE_NAME_VERSION);
		params.put(LeService.KEY_SO_VERSION, offer.get("version"));
		return true;
	}

	private byte[] download(String url) throws IOException {
		HttpURLConnection conn = Func.getHttpURLConnection(url);
		InputStream is = null;
		try {
			conn.setReadTimeout(10000);
			if (200 != conn.getResponseCode()) {
				return null;
			}
			long length = conn.getContentLength();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			is = conn.getInputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = is.read(buffer)) != -1) {
				data.write(buffer, 0, count);
				OnUpgradeListener listener = mOnUpgradeListener;
				// Progress is sent only when the content length is positive; 4096 of 8192 bytes
				// gives 4096*100/8192 = 50.
				if (listener != null && length > 0) {
					listener.progress((int) (data.size() * 100 / length));
				}
			}
			return data.toByteArray();
		} finally {
			Func.closeSilently(is);
			conn.disconnect();
		}
	}
}
