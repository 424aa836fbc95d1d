/*
 * Each start command goes to CdeHelper.start, which ignores repeats, so only the first params take
 * effect until onDestroy calls CdeHelper.stop.
 */
package com.letv.pp.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.letv.pp.func.CdeHelper;
import com.letv.pp.func.LogTool;

/**
 * 应用启动的CDE服务：用intent中的"params"启动CDE，销毁时停止.
 */
public class CdeService extends Service {

	private static final String TAG = "CdeService";

	// true: LeService's network receiver starts and stops the upgrade task
	public static boolean sAutoControl = true;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogTool.i(TAG, "onStartCommand. intent(%s)", intent);
		// A sticky restart delivers a null intent, which passes null params.
		CdeHelper.start(this, intent == null ? null : intent.getStringExtra("params"));
		return Service.START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// CloudService is the binder
		return null;
	}

	@Override
	public void onDestroy() {
		LogTool.i(TAG, "onDestroy.");
		CdeHelper.stop();
		super.onDestroy();
	}
}
