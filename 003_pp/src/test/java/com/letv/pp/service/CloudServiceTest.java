/*
 * Tests CloudService's binder both with and without an engine started by CdeService.
 * startCdeService passes a params string through the "params" extra and drives create and
 * startCommand, after which CdeHelper.getInstance exposes the running engine. bind resolves
 * CloudService by action the way a client app would and returns the IP2PBinder from onBind. The
 * @After hook calls CdeHelper.stop so an engine left by one test cannot answer in the next.
 */
package com.letv.pp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.letv.pp.func.CdeHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class CloudServiceTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** Binds CloudService the way another app does: the host finds it by its action and hands on its binder. */
	static IP2PBinder bind(Context context) {
		Intent intent = new Intent(CloudService.ACTION).setPackage(context.getPackageName());
		// Checks that the action resolves to CloudService itself, so lookup by action is
		// exercised, not only direct construction.
		assertEquals(CloudService.class.getName(), context.getPackageManager().resolveService(intent, 0).serviceInfo.name);
		return IP2PBinder.Stub.asInterface(Robolectric.buildService(CloudService.class, intent).create().get().onBind(intent));
	}

	@After
	public void stopEngine() {
		// Runs after every test, including those that never started an engine.
		CdeHelper.stop();
	}

	static ServiceController<CdeService> startCdeService(String params) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CdeService.class).putExtra("params", params);
		return Robolectric.buildService(CdeService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void cdeServiceRunsTheEngineUntilDestroyed() {
		ServiceController<CdeService> controller = startCdeService("port=7651");
		assertNotNull(CdeHelper.getInstance());
		assertEquals(7651, CdeHelper.getInstance().getServicePort());
		// CdeService is started, not bound: its onBind returns null.
		assertNull(controller.get().onBind(new Intent()));
		controller.destroy();
		// destroy clears the shared instance that CloudService reads.
		assertNull(CdeHelper.getInstance());
	}

	@Test
	public void cloudServiceAnswersWithoutAnEngine() throws Exception {
		IP2PBinder binder = bind(context);
		// With no engine each call returns a fixed fallback: port 0, false, null, -4 for every
		// state query and 0 for the upgrade percent.
		assertEquals(0, binder.getServicePort());
		assertFalse(binder.isOpen());
		assertFalse(binder.linkshellReady());
		assertNull(binder.getServiceVersion());
		assertNull(binder.getLinkshellUrl("http://h/a.m3u8"));
		assertNull(binder.getCacheUrlWithData("http://h/a.m3u8", "data", null, null));
		assertEquals(-4, binder.getStateTotalDuration("u"));
		assertEquals(-4, binder.getStateDownloadedDuration("u"));
		assertEquals(-4.0, binder.getStateDownloadedPercent("u"), 0);
		assertEquals(-4, binder.getStateUrgentReceiveSpeed("u"));
		assertEquals(-4, binder.getStateLastReceiveSpeed("u"));
		assertEquals(0, binder.getUpgradePercent());
	}

	@Test
	public void cloudServiceAnswersFromTheRunningEngine() throws Exception {
		ServiceController<CdeService> controller = startCdeService("port=7652");
		IP2PBinder binder = bind(context);
		assertEquals(7652, binder.getServicePort());
		assertTrue(binder.isOpen());
		assertTrue(binder.linkshellReady());
		assertEquals("2.0.0", binder.getServiceVersion());

		HttpURLConnection linkshell = (HttpURLConnection) new URL(binder.getLinkshellUrl("http://h/a.m3u8")).openConnection();
		// Redirects are turned off so the 302 and its Location can be checked; the linkshell URL
		// sends the client back to the original address.
		linkshell.setInstanceFollowRedirects(false);
		assertEquals(302, linkshell.getResponseCode());
		assertEquals("http://h/a.m3u8", linkshell.getHeaderField("Location"));

		String cacheUrl = binder.getCacheUrlWithData("http://h/b.m3u8", LeServiceTest.PLAYLIST, "h", "0-99");
		// The cache URL carries the remote url in Base64 with enc=base64, then host and range in
		// that order; startsWith leaves room for further parameters after range.
		assertTrue(cacheUrl, cacheUrl.startsWith("http://127.0.0.1:7652/cache?enc=base64&url=aHR0cDovL2gvYi5tM3U4&host=h&range=0-99"));
		try (InputStream in = new URL(cacheUrl).openStream()) {
			assertEquals(LeServiceTest.PLAYLIST, new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		// PLAYLIST holds segments of 10 and 5.5 seconds and the total reads 15, so the half second
		// is dropped; fully cached data counts as 100 percent downloaded with zero speeds.
		assertEquals(15, binder.getStateTotalDuration("http://h/b.m3u8"));
		assertEquals(15, binder.getStateDownloadedDuration("http://h/b.m3u8"));
		assertEquals(100.0, binder.getStateDownloadedPercent("http://h/b.m3u8"), 0);
		assertEquals(0, binder.getStateUrgentReceiveSpeed("http://h/b.m3u8"));
		assertEquals(0, binder.getStateLastReceiveSpeed("http://h/b.m3u8"));
		// An unknown url gives -1 from the engine, unlike the -4 returned when no engine runs.
		assertEquals(-1, binder.getStateLastReceiveSpeed("http://h/none.m3u8"));
		assertEquals(0, binder.getUpgradePercent());
		controller.destroy();
	}
}
