/*
 * Walks the whole host flow once and prints what each step yields instead of asserting it. It
 * starts CdeService with a params extra whose upgrade_domain points at a local UpgradeServer. It
 * then resolves CloudService by its action within this package and queries the returned IP2PBinder
 * for port, state and URLs of a remote playlist. A separate LeService built from the same params
 * runs upgradeLibrary against that server, and the main thread waits on a latch that the completed
 * callback releases. Teardown stops the LeService, destroys CdeService, prints the binder again
 * and stops the server last.
 */
package com.letv.pp.service;

import android.content.Context;
import android.content.Intent;

import com.letv.pp.listener.OnUpgradeListener;
import com.letv.pp.url.PlayUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.UpgradeServer;

/**
 * The host's part: an app starts CdeService with its params, another binds CloudService by its
 * action and asks it; then the library is upgraded from the upgrade stand-in, and the service stops.
 */
@RunWith(RobolectricTestRunner.class)
public class CdeExample {

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The server offers the library file under java.library.path as version "2.1.0"; its port
		// goes into upgrade_domain so upgrade requests reach it.
		UpgradeServer upgrades = new UpgradeServer(new File(System.getProperty("java.library.path"), "libutp.so"), "2.1.0");
		String params = "port=7801&app_id=77&upgrade_domain=127.0.0.1:" + upgrades.getPort();
		// create() then startCommand(0, 1) runs onCreate and onStartCommand, which is where the
		// "params" extra is read.
		ServiceController<CdeService> cde = Robolectric.buildService(CdeService.class,
				new Intent(context, CdeService.class).putExtra("params", params)).create().startCommand(0, 1);

		Intent bind = new Intent(CloudService.ACTION).setPackage(context.getPackageName());
		System.out.println("bind " + CloudService.ACTION + " -> "
				+ context.getPackageManager().resolveService(bind, 0).serviceInfo.name);
		// The binder comes straight from onBind of a Robolectric-built service, so every call on
		// it runs in this process.
		IP2PBinder binder = IP2PBinder.Stub.asInterface(Robolectric.buildService(CloudService.class, bind).create().get().onBind(bind));
		String playlist = "#EXTM3U\n#EXTINF:10,\nhttp://cdn/a.ts\n#EXTINF:6.5,\nhttp://cdn/b.ts\n#EXT-X-ENDLIST\n";
		String remote = "http://cdn/movie.m3u8";
		System.out.println("getServicePort: " + binder.getServicePort() + ", isOpen: " + binder.isOpen()
				+ ", linkshellReady: " + binder.linkshellReady() + ", getServiceVersion: " + binder.getServiceVersion());
		System.out.println("getLinkshellUrl: " + binder.getLinkshellUrl(remote));
		// "cdn" and "0-" are passed as host and range, after the remote url and the playlist text.
		System.out.println("getCacheUrlWithData: " + binder.getCacheUrlWithData(remote, playlist, "cdn", "0-"));
		System.out.println("getStateTotalDuration: " + binder.getStateTotalDuration(remote) + ", getStateDownloadedDuration: "
				+ binder.getStateDownloadedDuration(remote) + ", getStateDownloadedPercent: "
				+ binder.getStateDownloadedPercent(remote) + ", getStateUrgentReceiveSpeed: "
				+ binder.getStateUrgentReceiveSpeed(remote) + ", getStateLastReceiveSpeed: "
				+ binder.getStateLastReceiveSpeed(remote) + ", getUpgradePercent: " + binder.getUpgradePercent());
		// PlayUrl is built from the port the binder reports, so it targets whatever engine
		// CdeService started.
		System.out.println("play: " + new PlayUrl(binder.getServicePort(), remote, "movie", "app=example").getPlay());

		LeService service = new LeService(context, params);
		CountDownLatch done = new CountDownLatch(1);
		service.setOnUpgradeListener(new OnUpgradeListener() {
			public void progress(int percent) {
				System.out.println("upgrade progress: " + percent + "%");
			}

			public void completed(boolean success) {
				// The version is read from the params map after completion, so the output shows
				// whether the upgrade changed KEY_SO_VERSION.
				System.out.println("upgrade completed: " + success + ", library version now "
						+ service.getParamsMap().get(LeService.KEY_SO_VERSION));
				done.countDown();
			}

			public void networkChanged(int networkType) {
			}
		});
		service.upgradeLibrary(false);
		// The wait is capped at ten seconds and its result is ignored, so a missing callback only
		// delays shutdown.
		done.await(10, TimeUnit.SECONDS);
		service.stopService();
		cde.destroy();
		// Printed after destroy to show what the binder answers once the engine is gone.
		System.out.println("stopped; getServicePort: " + binder.getServicePort() + ", isOpen: " + binder.isOpen());
		upgrades.stop();
	}
}
