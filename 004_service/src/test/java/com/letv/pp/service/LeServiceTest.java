/*
 * Tests the LeService API that starts the engine from a Context plus a port or params string and
 * returns a handle. Engine in stubs exposes what the engine received. dev_info_params and
 * set_net_type arrive from LeService's own thread, hence the polling helpers. datas() makes it
 * look as if an earlier run happened, by storing the current app and jar versions in default
 * preferences and writing so_update.conf into the "datas" directory, so that conf is honoured.
 * Several tests first start an engine on the default port 6990, then check whether a new LeService
 * reuses it.
 */
package com.letv.pp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.android.letvmanager.LetvManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import stubs.Device;
import stubs.Engine;

@RunWith(RobolectricTestRunner.class)
public class LeServiceTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** Waits for what LeService sends the engine from its own thread. */
	static String awaitControl(long port, String name, String expected) throws InterruptedException {
		// String.valueOf lets a null expected compare as "null" instead of throwing; after about
		// five seconds the loop gives up and returns the last read.
		for (int i = 0; i < 100 && !String.valueOf(expected).equals(Engine.control(port, name)); i++) {
			Thread.sleep(50);
		}
		return Engine.control(port, name);
	}

	private String devInfo(long port) throws InterruptedException {
		for (int i = 0; i < 100 && Engine.control(port, "dev_info_params") == null; i++) {
			Thread.sleep(50);
		}
		// Spaces are turned back into '+' before NO_WRAP decoding.
		return new String(Base64.decode(Engine.control(port, "dev_info_params").replace(' ', '+'), Base64.NO_WRAP));
	}

	/** The app has run this jar before, so its so_update.conf and updated engine are kept. */
	private File datas(String conf) throws Exception {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putInt("app.LastVer", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode)
				.putInt("app.LastJarVer", 29).commit();
		File datas = context.getDir("datas", 0);
		try (FileWriter out = new FileWriter(new File(datas, "so_update.conf"))) {
			out.write(conf);
		}
		return datas;
	}

	@Test
	public void startServiceRunsTheEngineOnItsPort() throws Exception {
		LeService service = new LeService(true, true);
		long handle = service.startService(context, 7101);
		assertTrue(handle > 0);
		assertEquals(7101, service.getServicePort());
		assertEquals(handle, service.getServiceHandle());
		assertEquals("127.0.0.1", service.getServiceHost());
		assertEquals("2.0.0", service.getVersionString());
		// Version "2.0.0" maps to number 200.
		assertEquals(200, service.getVersionNumber());
		assertEquals(29, service.getJarVersion());
		// The device info ends with the jar version and the path of the library that was loaded.
		assertTrue(devInfo(7101).endsWith("&jarVersion=29&jar_loadso=lib/armeabi/libutp.so"));
		// Net type "2" is sent after start without any broadcast.
		assertEquals("2", awaitControl(7101, "set_net_type", "2"));
		assertEquals(0, service.stopService());
		assertEquals(0, service.getServicePort());

		// Each overload routes its port into the engine; with no port given the engine runs on
		// 6990.
		assertEquals(7102, engineOf(new LeService().startService(context, 7102, "app_id=5")));
		assertEquals(7103, engineOf(new LeService().startService(context, "port=7103")));
		assertEquals(7104, engineOf(new LeService().startService(context, "http_port=7104", 0)));
		assertEquals(6990, engineOf(new LeService().startService(context)));
	}

	private static long engineOf(long handle) {
		return Engine.servicePort(handle);
	}

	@Test
	public void soUpdateConfChoosesTheEngine() throws Exception {
		File datas = datas("enable_utp=off\n");
		// enable_utp=off makes startService return -1.
		assertEquals(-1, new LeService().startService(context, 7111));

		datas("enable_load_updateso=1\njar_min_utp_version=1.0.0\n");
		File updated = new File(datas, "libutp.so");
		Files.copy(new File(System.getProperty("java.library.path"), "libutp.so").toPath(), updated.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		LeService service = new LeService();
		assertTrue(service.startService(context, 7112) > 0);
		// With enable_load_updateso=1 and jar_min_utp_version=1.0.0 the copy in datas is loaded,
		// and its path shows in the device info.
		assertTrue(devInfo(7112).endsWith("&jar_loadso=" + updated.getPath()));
		assertEquals("1.0.0", service.getUpdateConfValue("jar_min_utp_version"));
		// Keys absent from the conf give null.
		assertNull(service.getUpdateConfValue("absent"));
	}

	@Test
	public void limitMinUtpVersionWeighsTheRunningEngine() throws Exception {
		new LeService().startService(context);
		new java.net.URL("http://127.0.0.1:6990/state/current").openStream().close(); // warm: the check waits 100 ms

		LeService older = new LeService(false, false, true);
		// With no conf set, this instance starts its own engine on 7121 even though one already
		// runs on 6990.
		long handle = older.startService(context, "port=7121", 900);
		assertTrue(handle > 0);
		assertEquals(7121, older.getServicePort());

		datas("jar_min_utp_version=1.0.0\n");
		LeService newEnough = new LeService(false, false, true);
		// Once jar_min_utp_version is 1.0.0, startService returns 0 and reports the running
		// engine's port 6990 and version instead of starting its own.
		assertEquals(0, newEnough.startService(context, "port=7122", 0));
		assertEquals(6990, newEnough.getServicePort());
		assertEquals("2.0.0", newEnough.getVersionString());
	}

	@Test
	public void gatewayEngineIsUsedWhenNewEnough() throws Exception {
		new LeService().startService(context);
		new java.net.URL("http://127.0.0.1:6990/state/current").openStream().close(); // warm: the check waits 100 ms
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = 0x0100007f; // 127.0.0.1
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		// The gateway address is read from the Wi-Fi DHCP info.
		assertEquals("127.0.0.1", LeService.getGatewayIPAddress(context));

		LeService service = new LeService();
		service.setUseGatewayUtpServer(true);
		// The running engine reports version number 200; with 100 here it is reused (return 0,
		// port 6990), while with 900 below a new engine starts on 7132.
		assertEquals(0, service.startService(context, "port=7131", 100));
		assertEquals("127.0.0.1", service.getServiceHost());
		assertEquals(6990, service.getServicePort());

		LeService tooOld = new LeService();
		tooOld.setUseGatewayUtpServer(true);
		assertTrue(tooOld.startService(context, "port=7132", 900) > 0);
		assertEquals(7132, tooOld.getServicePort());
	}

	@Test
	public void broadcastsReachTheEngine() throws Exception {
		LeService service = new LeService(true, true);
		service.startService(context, 7141);
		awaitControl(7141, "set_net_type", "2");

		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0,
						true, NetworkInfo.State.CONNECTED));
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		// Ethernet reaches the engine as net type "1".
		assertEquals("1", awaitControl(7141, "set_net_type", "1"));

		File sd = new File(context.getCacheDir(), "sd");
		sd.mkdirs();
		ShadowStatFs.registerStats(sd, 512000, 256000, 256000); // 1000 MB free: a quarter is cached
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(sd)));
		shadowOf(Looper.getMainLooper()).idle();
		// The media-mounted broadcast sets the cache limit and points dir at the mounted path.
		assertEquals("250M", awaitControl(7141, "limit", "250M"));
		assertEquals(sd.getPath(), Engine.control(7141, "dir"));
	}

	@Test
	public void helpers() throws Exception {
		LeService service = new LeService();
		service.startService(context, 7151);
		// Puts data straight into the engine so memoryRecovery has something to clear.
		Engine.setKeyDataCache("k", "#EXTINF:3,\n");
		service.memoryRecovery();
		for (int i = 0; i < 100 && Engine.duration("k") >= 0; i++) {
			Thread.sleep(50);
		}
		assertEquals(-1, Engine.duration("k"));
		assertFalse(service.isSDSoChange());
		ShadowStatFs.registerStats("/data", 100, 10, 5);
		// Available size is available blocks times the block size: 5 blocks here.
		assertEquals(5L * ShadowStatFs.BLOCK_SIZE, LeService.getSystemAvailableSize());
		try {
			// The asset is absent, so UnzipAssets must throw IOException; reaching the next line
			// fails the test.
			service.UnzipAssets(context, "libutp_Native.so.zip", context.getCacheDir().getPath(), true);
			throw new AssertionError("no such asset");
		} catch (IOException expected) {
		}
	}

	@Test
	public void reportLogThreadReportsTheShare() throws Exception {
		LeService service = new LeService();
		service.startService(context, 7161, "app_id=77&user_account=u1");
		// Report logging is started before the thread runs.
		new LetvManager(context).startReportLog();
		int before = Device.reports().size();
		Thread thread = service.new ReportLogThread();
		thread.start();
		// Waits up to 20 seconds; only reports added after the count taken in before are checked.
		thread.join(20000);
		// The share report carries app_id, user_account as user_id, and size 0.
		assertTrue(Device.reports().subList(before, Device.reports().size())
				.contains("share|NULL|app_id=77&user_id=u1&size=0"));
	}
}
