/*
 * Tests LeService built from a params string: loading the engine library, starting and stopping
 * it, querying cached playlist state, upgrading the library over HTTP and forwarding broadcasts.
 * Libraries live in a "libs" directory beside the files dir. There libcde-native.so is the copy
 * taken from the bundled asset, libcde.so.upgrade a downloaded one, libcde.so the loaded upgrade
 * and version.txt the recorded version. Engine from stubs lets tests read what the running engine
 * was told through control and duration, and Listener collects upgrade callbacks so a test can
 * block until completion.
 */
package com.letv.pp.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;

import com.letv.pp.func.Func;
import com.letv.pp.listener.OnUpgradeListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.Engine;
import stubs.UpgradeServer;

@RunWith(RobolectricTestRunner.class)
public class LeServiceTest {

	/**
	 * The library file that the asset copy and every upgrade offer are compared with.
	 */
	static final File ENGINE = new File(System.getProperty("java.library.path"), "libutp.so");
	/**
	 * Two segments of 10 and 5.5 seconds; the state tests expect a total of 15.
	 */
	static final String PLAYLIST = "#EXTM3U\n#EXTINF:10,\na.ts\n#EXTINF:5.5,\nb.ts\n#EXT-X-ENDLIST\n";

	private final Context context = RuntimeEnvironment.getApplication();

	private File lib(String name) {
		// The directory where LeService writes its library copies and version.txt.
		return new File(context.getFilesDir().getParent(), "libs/" + name);
	}

	/** Records what the upgrade reports. */
	static class Listener implements OnUpgradeListener {
		/**
		 * A queue rather than a flag, so each completed call is kept and await can block for the
		 * next one.
		 */
		final LinkedBlockingQueue<Boolean> completed = new LinkedBlockingQueue<Boolean>();
		/**
		 * Both start at -1 so a test can tell whether a callback ever ran.
		 */
		volatile int percent = -1, networkType = -1;

		public void progress(int percent) {
			this.percent = percent;
		}

		public void completed(boolean success) {
			completed.add(success);
		}

		public void networkChanged(int networkType) {
			this.networkType = networkType;
		}

		boolean await() throws InterruptedException {
			// poll returns null after ten seconds and unboxing that into boolean throws, so a
			// missing callback fails the test instead of reading as false.
			return completed.poll(10, TimeUnit.SECONDS);
		}
	}

	static String awaitControl(long port, String name, String expected) throws InterruptedException {
		// Polls up to 100 times at 50 ms, about five seconds, because the engine receives the
		// value from another thread; the last read is returned whether or not it matched.
		for (int i = 0; i < 100 && !expected.equals(Engine.control(port, name)); i++) {
			Thread.sleep(50);
		}
		return Engine.control(port, name);
	}

	@Test
	public void nativeAssetEngineStartsAndStops() throws Exception {
		LeService service = new LeService(context, "port=7611&app_id=5");
		assertTrue(service.loadLibrary());
		// loadLibrary copies the asset byte for byte into libcde-native.so.
		assertArrayEquals(Files.readAllBytes(ENGINE.toPath()), Files.readAllBytes(lib("libcde-native.so").toPath()));
		assertTrue(service.startService());
		long handle = service.getServiceHandle();
		assertEquals(7611, service.getServicePort());
		assertEquals("2.0.0", service.getVersionString());
		assertEquals("127.0.0.1", service.getServiceHost());
		assertEquals("5", service.getParamsMap().get(LeService.KEY_APP_ID));
		assertEquals("2.0.0", service.getParamsMap().get(LeService.KEY_SO_VERSION));
		// The version is also written to version.txt.
		assertEquals("2.0.0", Func.getFileContent(lib("version.txt").getPath()));

		assertTrue(service.setKeyDataCache("k", PLAYLIST));
		service.memoryRecovery();
		// memoryRecovery works asynchronously, so the loop waits until the engine reports no
		// duration for "k".
		for (int i = 0; i < 100 && Engine.duration("k") >= 0; i++) {
			Thread.sleep(50);
		}
		assertEquals(-1, service.getStateTotalDuration("k"));

		service.stopService();
		assertEquals(0, service.getServicePort());
		// Reading the port through the old handle confirms that the engine itself stopped, not
		// only the port LeService keeps.
		assertEquals(0, Engine.servicePort(handle));
	}

	@Test
	public void loadLibraryPrefersTheUpgradeAndFallsBackToTheAsset() throws Exception {
		// A recorded 2.1.0 together with a libcde.so.upgrade makes the constructor prefer the
		// upgrade.
		Func.writeFile("2.1.0", lib("version.txt").getPath());
		Files.copy(ENGINE.toPath(), lib("libcde.so.upgrade").toPath());
		LeService upgraded = new LeService(context, "port=7621");
		assertEquals("2.1.0", upgraded.getParamsMap().get(LeService.KEY_SO_VERSION));
		assertTrue(upgraded.loadLibrary());
		// Loading the upgrade leaves libcde.so and no asset copy.
		assertTrue(lib("libcde.so").exists());
		assertFalse(lib("libcde-native.so").exists());

		Func.writeFile("1.0.0", lib("version.txt").getPath());
		LeService older = new LeService(context, "port=7621");
		// With version.txt older than the bundled 2.0.0, the constructor falls back to 2.0.0 and
		// deletes the upgrade file; no asset copy exists until loadLibrary runs.
		assertEquals("2.0.0", older.getParamsMap().get(LeService.KEY_SO_VERSION));
		assertFalse(lib("libcde.so.upgrade").exists());
		assertFalse(lib("libcde-native.so").exists());
	}

	@Test
	public void brokenUpgradeFallsBackToTheAsset() throws Exception {
		Func.writeFile("2.1.0", lib("version.txt").getPath());
		// A file that is not a library, with a newer version recorded.
		Files.write(lib("libcde.so.upgrade").toPath(), "not a library".getBytes());
		assertTrue(new LeService(context, "port=7622").loadLibrary());
		// The broken upgrade cannot load, so loadLibrary copies the asset and still returns true.
		assertTrue(lib("libcde-native.so").exists());
	}

	@Test
	public void startServiceFailsWithoutALibrary() throws Exception {
		// Once CPU_ABI reads "x86", loadLibrary fails and startService starts nothing, leaving
		// port 0.
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86");
		LeService service = new LeService(context, "port=7622");
		assertFalse(service.loadLibrary());
		assertFalse(service.startService());
		assertEquals(0, service.getServicePort());
	}

	@Test
	public void engineStateOfCachedData() throws Exception {
		LeService service = new LeService(context, "port=7623");
		// setKeyDataCache works after loadLibrary alone, without startService.
		service.loadLibrary();
		assertTrue(service.setKeyDataCache("list", PLAYLIST));
		assertEquals(15, service.getStateTotalDuration("list"));
		assertEquals(15, service.getStateDownloadedDuration("list"));
		assertEquals(100.0, service.getStateDownloadedPercent("list"), 0);
		assertEquals(0, service.getStateUrgentReceiveSpeed("list"));
		assertEquals(0, service.getStateLastReceiveSpeed("list"));
		// Unknown keys answer -1 for each query.
		assertEquals(-1, service.getStateTotalDuration("unknown"));
		assertEquals(-1, service.getStateDownloadedPercent("unknown"), 0);
		assertEquals(-1, service.getStateLastReceiveSpeed("unknown"));
	}

	@Test
	public void upgradeLibraryInstallsANewerEngineAndRefusesABadOne() throws Exception {
		File offered = File.createTempFile("libcde", ".so");
		Files.copy(ENGINE.toPath(), offered.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		UpgradeServer server = new UpgradeServer(offered, "2.1.0");
		try {
			// The offered file is overwritten after the server was created, so it no longer
			// matches the digest the server took; the upgrade must report failure and leave no
			// libcde.so.upgrade.
			Files.write(offered.toPath(), "changed after the md5".getBytes());
			LeService service = new LeService(context, "port=7631&upgrade_domain=127.0.0.1:" + server.getPort());
			Listener listener = new Listener();
			service.setOnUpgradeListener(listener);
			service.upgradeLibrary(false);
			assertFalse(listener.await());
			assertFalse(lib("libcde.so.upgrade").exists());
			service.stopService();

			// Restoring the original bytes lets the download and its check succeed.
			Files.copy(ENGINE.toPath(), offered.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			service = new LeService(context, "port=7631&upgrade_domain=127.0.0.1:" + server.getPort());
			service.setOnUpgradeListener(listener);
			service.upgradeLibrary(false);
			assertTrue(listener.await());
			// Progress ends at 100, and the saved file, version.txt and the params map all move to
			// 2.1.0.
			assertEquals(100, listener.percent);
			assertArrayEquals(Files.readAllBytes(ENGINE.toPath()), Files.readAllBytes(lib("libcde.so.upgrade").toPath()));
			assertEquals("2.1.0", Func.getFileContent(lib("version.txt").getPath()));
			assertEquals("2.1.0", service.getParamsMap().get(LeService.KEY_SO_VERSION));
			service.stopService();
		} finally {
			server.stop();
		}

		// With no active network, upgradeLibrary(true) must report completed(false) before
		// returning, because the non-blocking poll has to find a value and a null would fail on
		// unboxing.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		LeService offline = new LeService(context, "port=7631");
		Listener listener = new Listener();
		offline.setOnUpgradeListener(listener);
		offline.upgradeLibrary(true);
		assertFalse(listener.completed.poll());
	}

	@Test
	public void broadcastsReachTheEngineAndTheUpgradeTask() throws Exception {
		LeService service = new LeService(context, "port=7641");
		Listener listener = new Listener();
		service.setOnUpgradeListener(listener);
		service.loadLibrary();
		service.startService();
		// A connected Wi-Fi network is set, then both broadcasts are sent; idle runs the receivers
		// queued on the main looper.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED));
		context.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		context.sendBroadcast(new Intent("android.intent.action.PROXY_CHANGE"));
		shadowOf(Looper.getMainLooper()).idle();
		// Wi-Fi reaches the engine as net type "3" and the listener as 3, and the proxy change
		// sets network.proxy to an empty string.
		assertEquals("3", awaitControl(7641, "set_net_type", "3"));
		assertEquals("", awaitControl(7641, "network.proxy", ""));
		assertEquals(3, listener.networkType);
		assertFalse(listener.await()); // the upgrade task ran: no upgrade_domain, nothing newer
		service.stopService();
	}
}
