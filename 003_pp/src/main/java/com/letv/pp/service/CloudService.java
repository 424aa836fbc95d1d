/*
 * Runs as an Android service that hands bound clients an IP2PBinder whose methods each look up the
 * CdeHelper singleton and forward the call to it. When getInstance returns null, each method
 * returns a fixed fallback instead of throwing: 0, false, null or -4, depending on the method. The
 * lifecycle callbacks only log and defer to Service, while onStartCommand asks the system to
 * recreate the service after it is killed. The single binder instance is the only state held here.
 */
package com.letv.pp.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.letv.pp.func.CdeHelper;
import com.letv.pp.func.LogTool;

public class CloudService extends Service {

	private static final String TAG = "CloudService";
	public static final String ACTION = "com.letv.pp.service.IP2PBinder";

	@Override
	public void onCreate() {
		LogTool.i(TAG, "onCreate.");
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		LogTool.i(TAG, "onStart. intent(%s)", intent);
		super.onStart(intent, Service.START_STICKY);
	}

	/**
	 * Returning START_STICKY without calling super makes the system restart the service after its
	 * process is killed and call this again, possibly with a null intent, which the log call only
	 * formats.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogTool.i(TAG, "onStartCommand. intent(%s)", intent);
		return Service.START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		LogTool.i(TAG, "onBind. intent(%s)", intent);
		// Every bind, from any client, receives the same binder object.
		return mP2PBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		LogTool.i(TAG, "onRebind. intent(%s)", intent);
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		LogTool.i(TAG, "onUnbind. intent(%s)", intent);
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		LogTool.i(TAG, "onDestroy.");
		super.onDestroy();
	}

	/**
	 * Created once per service instance, so all bound clients share it; remote calls arrive on
	 * binder threads, so several CdeHelper calls can run at once.
	 */
	private final IP2PBinder.Stub mP2PBinder = new P2PBinder();

	private class P2PBinder extends IP2PBinder.Stub {

		@Override
		public long getServicePort() throws RemoteException {
			// The helper is looked up on every call rather than cached, so one that becomes
			// available after the service starts is picked up at once; until then the port reads
			// 0.
			CdeHelper impl = CdeHelper.getInstance();
			if (impl != null) {
				return impl.getServicePort();
			}
			return 0;
		}

		@Override

		public boolean isOpen() throws RemoteException {
			CdeHelper impl = CdeHelper.getInstance();
			if (impl != null) {
				return impl.isReady();
			}
			return false;
		}

		@Override

		public boolean linkshellReady() throws RemoteException {
			CdeHelper impl = CdeHelper.getInstance();
			if (impl != null) {
				return impl.linkshellReady();
			}
			return false;
		}

		@Override

		public String getServiceVersion() throws RemoteException {
			CdeHelper impl = CdeHelper.getInstance();
			if (impl != null) {
				return impl.getServiceVersion();
			}
			// null signals that no helper exists; the two URL getters below use the same fallback.
			return null;
		}

		@Override

		public String getLinkshellUrl(String remotePath) throws RemoteException {
			CdeHelper impl = CdeHelper.getInstance();
			if (impl != null) {
				return impl.getLinkshellUrl(remotePath);
			}
			return null;
		}

		@Override

		public String getCacheUrlWithData(String remotePath, String data, String host, String range) throws RemoteException {
			CdeHelper impl = CdeHelper.getInstance();
			if (impl != null) {
				return impl.getCacheUrlWithData(remotePath, data, host, range);
			}
			return null;
		}

		@Override

		public long getStateTotalDuration(String url) throws RemoteException {
			CdeHelper impl = CdeHelper.getInstance();
			if (impl != null) {
				return impl.getStateTotalDuration(url);
			}
			// -4 is the fallback that each getState method in this binder returns when no helper
			// exists.
			return -4L;
		}

		@Override

		public long getStateDownloadedDuration(String url) throws RemoteException {
			CdeHelper impl = CdeHelper.getInstance();
			if (impl != null) {
				return impl.getStateDownloadedDuration(url);
			}
			return -4L;
		}

		@Override

		public double getStateDownloadedPercent(String url)
				throws RemoteException {
			CdeHelper impl = CdeHelper.getInstance();
			if (impl != null) {
				return impl.getStateDownloadedPercent(url);
			}
			return -4.0;
		}

		@Override

		public long getStateUrgentReceiveSpeed(String url)
				throws RemoteException {
			CdeHelper impl = CdeHelper.getInstance();
			if (impl != null) {
				return impl.getStateUrgentReceiveSpeed(url);
			}
			return -4L;
		}

		@Override

		public long getStateLastReceiveSpeed(String url) throws RemoteException {
			CdeHelper impl = CdeHelper.getInstance();
			if (impl != null) {
				return impl.getStateLastReceiveSpeed(url);
			}
			return -4L;
		}

		@Override

		public int getUpgradePercent() throws RemoteException {
			CdeHelper impl = CdeHelper.getInstance();
			if (impl != null) {
				return impl.getUpgradePercent();
			}
			// Reports 0 percent when no helper exists.
			return 0;
		}

	}
}
