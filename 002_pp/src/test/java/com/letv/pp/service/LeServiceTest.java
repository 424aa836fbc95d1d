/*
 * Runs LeService against the engine library on java.library.path and checks how it gets and starts
 * that engine. It copies the engine from assets into the app's datas directory, prefers an updated
 * libutp.so there unless so_update.conf switches that off, and hands over to an engine already on
 * port 6990 when that engine is new enough. Engine.control reads the settings a running engine has
 * received, and the tests poll it rather than read it once.
 */
package com.letv.pp.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import stubs.Engine;

@RunWith(RobolectricTestRunner.class)
public class LeServiceTest {

	/**
	 * The reference engine that every copied engine is compared with, byte for byte.
	 */
	private static final File ENGINE = new File(System.getProperty("java.library.path"), "libutp.so");

	private final Context context = RuntimeEnvironment.getApplication();

	/** The same app with the assets of another apk that the build made (the engine in parts, or zipped). */
	private Context withAssets(String apk) {
		// Only getAssets is replaced; getDir and the rest still go to the test application, so
		// copies land in the same datas directory.
		AssetManager assets = new AssetManager();
		assets.addAssetPath(new File("target", apk).getAbsolutePath());
		return new ContextWrapper(context) {
			@Override
			public AssetManager getAssets() {
				return assets;
			}
		};
	}

	private File datas(String name) {
		return new File(context.getDir("datas", 0), name);
	}

	/**
	 * Polls up to 100 times, 50 ms apart (about five seconds), and returns the last value read. A
	 * timeout therefore fails the caller's assertEquals and shows the actual value.
	 */
	private static String awaitControl(long port, String name, String expected) throws InterruptedException {
		for (int i = 0; i < 100 && !expected.equals(Engine.control(port, name)); i++) {
			Thread.sleep(50);
		}
		return Engine.control(port, name);
	}

	@Test
	public void startServiceCopiesTheAssetEngineAndRunsIt() throws Exception {
		LeService service = new LeService(true, true);
		long handle = service.startService(context, 7401);
		assertTrue(handle > 0);
		assertEquals(handle, service.getServiceHandle());
		assertEquals(7401, service.getServicePort());
		assertEquals("2.0.0", service.getVersionString());
		assertEquals(200, service.getVersionNumber());
		// With no earlier files in datas, the engine comes from the app's own assets and is saved
		// as libutp_Native.so.
		assertArrayEquals(Files.readAllBytes(ENGINE.toPath()), Files.readAllBytes(datas("libutp_Native.so").toPath()));
		assertEquals("2", awaitControl(7401, "set_net_type", "2"));
		assertFalse(service.isSDSoChange());
		assertEquals(0, service.stopService());
		assertEquals(0, service.getServicePort());
		// getLetvSDPath is expected to be null while external storage is unmounted, the letv path
		// once it is mounted, and null again after that directory exists.
		assertNull(service.getLetvSDPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File letv = new File(Environment.getExternalStorageDirectory(), "letv");
		assertEquals(letv.getPath(), service.getLetvSDPath());
		letv.mkdirs();
		assertNull(service.getLetvSDPath());

		assertEquals(7402, Engine.servicePort(new LeService().startService(context, 7402, "app_id=3")));
		assertEquals(6990, Engine.servicePort(new LeService().startService(context)));
	}

	@Test
	public void nativeEngineComesFromPartsOrZip() throws Exception {
		for (String apk : new String[] { "parts.apk", "zip.apk" }) {
			// Deleting the earlier copy makes each apk's assets the source, so the engine split in
			// parts and the zipped engine must both rebuild the same bytes.
			datas("libutp_Native.so").delete();
			assertTrue(new LeService().startService(withAssets(apk), 7411) > 0);
			assertArrayEquals(apk, Files.readAllBytes(ENGINE.toPath()), Files.readAllBytes(datas("libutp_Native.so").toPath()));
		}
	}

	@Test
	public void soUpdateConfDecidesOnTheUpdatedEngine() throws Exception {
		// An updated libutp.so already in datas is used instead, so no asset copy appears.
		Files.copy(ENGINE.toPath(), datas("libutp.so").toPath());
		assertTrue(new LeService().startService(context, 7421) > 0);
		assertFalse(datas("libutp_Native.so").exists());

		// With enable_load_updateso=off, the next start ignores the updated library and copies the
		// asset engine again.
		try (FileWriter out = new FileWriter(datas("so_update.conf"))) {
			out.write("enable_load_updateso=off\n");
		}
		assertTrue(new LeService().startService(context, 7421) > 0);
		assertTrue(datas("libutp_Native.so").exists());
	}

	@Test
	public void checkUtpWeighsTheEngineOn6990() throws Exception {
		new LeService().startService(context);
		new java.net.URL("http://127.0.0.1:6990/state/current").openStream().close(); // warm: the check waits 100 ms
		// With no jar_min_utp_version configured, the engine on 6990 is not used and a new one
		// starts on the given port.
		LeService older = new LeService(false, false, true);
		assertTrue(older.startService(context, 7431, "", 900) > 0);
		assertEquals(7431, older.getServicePort());

		// A minimum of 1.0.0 lets the running 2.0.0 engine on 6990 qualify. startService then
		// returns 0 instead of a handle, and the service reports port 6990.
		try (FileWriter out = new FileWriter(datas("so_update.conf"))) {
			out.write("jar_min_utp_version=1.0.0\n");
		}
		LeService newEnough = new LeService(false, false, true);
		assertEquals(0, newEnough.startService(context, 7432, "", 0));
		assertEquals(6990, newEnough.getServicePort());
	}

	@Test
	public void broadcastsAndHelpers() throws Exception {
		LeService service = new LeService(true, true);
		service.startService(context, 7441);
		awaitControl(7441, "set_net_type", "2");
		// An active Wi-Fi network plus the connectivity broadcast moves the engine's set_net_type
		// from 2 to 3.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED));
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		File sd = new File(context.getCacheDir(), "sd");
		// With free space registered for the mounted directory, the media-mounted broadcast points
		// the engine's dir at it and sets its limit, which is 250M for these stats.
		ShadowStatFs.registerStats(sd, 512000, 256000, 256000);
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(sd)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("3", awaitControl(7441, "set_net_type", "3"));
		assertEquals("250M", awaitControl(7441, "limit", "250M"));
		assertEquals(sd.getPath(), Engine.control(7441, "dir"));

		assertEquals("{\"state\":{\"app\":{\"version\":\"2.0.0\"}}}\n",
				service.downloadString("http://127.0.0.1:7441/state/current?format=json"));
		assertNull(service.downloadString("http://127.0.0.1:7441/unknown"));
		ShadowStatFs.registerStats("/data", 100, 10, 5);
		assertEquals(5L * ShadowStatFs.BLOCK_SIZE, LeService.getSystemAvailableSize());

		File out = new File(context.getCacheDir(), "unzipped");
		service.UnzipAssets(withAssets("zip.apk"), "libutp_Native.so.zip", out.getPath(), true);
		assertArrayEquals(Files.readAllBytes(ENGINE.toPath()), Files.readAllBytes(new File(out, "libutp_Native.so").toPath()));
	}
}
