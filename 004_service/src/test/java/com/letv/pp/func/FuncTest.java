/*
 * Tests static helpers in Func against local resources. downloadString runs over a local
 * HttpServer and fileToMD5 over a temp file. The system info params are checked in both their
 * Base64 and URL-encoded forms, along with package lookup. The device info string is tested as it
 * changes with the ro.letv.ui property.
 */
package com.letv.pp.func;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class FuncTest {

	@Test
	public void downloadStringReadsLinesAndRefusesOtherStatus() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "one\r\ntwo".getBytes(StandardCharsets.UTF_8);
			boolean cut = exchange.getRequestURI().getPath().equals("/cut"); // stalls after the first line, past the read timeout
			// A /cut response is sent chunked (length 0) and held open for a second, so the read
			// times out after the first line.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, cut ? 0 : body.length);
			exchange.getResponseBody().write(body);
			exchange.getResponseBody().flush();
			try {
				Thread.sleep(cut ? 1000 : 0);
			} catch (InterruptedException e) {
			}
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			// Each line is followed by "\n", so "\r\n" becomes "\n" and a trailing newline is
			// added.
			assertEquals("one\ntwo\n", Func.downloadString(base + "/ok"));
			assertNull(Func.downloadString(base + "/missing"));
			// A malformed url yields null rather than an exception.
			assertNull(Func.downloadString("no url"));
			assertNull(Func.downloadString(base + "/cut"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void fileToMD5() throws Exception {
		File file = File.createTempFile("md5", ".txt");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("hello".getBytes(StandardCharsets.UTF_8));
		}
		// The expected MD5 of the five bytes of "hello"; once the file is deleted the result is
		// null.
		assertEquals("5d41402abc4b2a76b9719d911017c592", Func.fileToMD5(file.getPath()));
		file.delete();
		assertNull(Func.fileToMD5(file.getPath()));
	}

	@Test
	public void systemInfoParams() throws Exception {
		// The true form is Base64 with NO_WRAP; the false form URL-decodes to the same text.
		String plain = new String(Base64.decode(Func.getSystemInfoParams(true), Base64.NO_WRAP));
		assertTrue(plain, plain.startsWith("productmodel=ROBOLECTRIC&productname="));
		assertEquals(plain, URLDecoder.decode(Func.getSystemInfoParams(false), "UTF-8"));
		assertTrue(Func.IsInstallPackage(RuntimeEnvironment.getApplication(),
				RuntimeEnvironment.getApplication().getPackageName()));
		// A package not installed in the test environment reports false.
		assertFalse(Func.IsInstallPackage(RuntimeEnvironment.getApplication(), "com.letv.pp.manager"));
	}

	@Test
	public void letvSystemInfoParamsFollowTheUiVersion() {
		// Only "3" yields the parameter string, with UiVersion written as "3.0"; "2.5" and "3.0.1"
		// both give an empty string.
		ShadowSystemProperties.override("ro.letv.ui", "3");
		assertEquals("Sn=LT55X60A0001&Model=X60&HwVersion=H1.0.0&ReleaseVersion=V2.1.0&SwVersion=S2.1.0.52"
				+ "&UiVersion=3.0&isDtmb=1&Dimensions=55&Mac=" + com.android.letvmanager.LetvManager.getLetvMac()
				+ "&Carrier=2&is4K=0", Func.getLetvSystemInfoParams(RuntimeEnvironment.getApplication()));
		ShadowSystemProperties.override("ro.letv.ui", "2.5");
		assertEquals("", Func.getLetvSystemInfoParams(RuntimeEnvironment.getApplication()));
		ShadowSystemProperties.override("ro.letv.ui", "3.0.1");
		assertEquals("", Func.getLetvSystemInfoParams(RuntimeEnvironment.getApplication()));
	}
}
