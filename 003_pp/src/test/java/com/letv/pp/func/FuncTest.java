/*
 * Checks Func's helpers: query-string parsing and the DNS flags read from it, gzip text round
 * trips, version numbers and MD5, file writes through a temp file, BOM-aware reading, asset
 * extraction, process and device lookups, and plain HTTP GETs. Files go under the app cache
 * directory. The HTTP checks run against a local HttpServer on a free port that counts requests.
 */
package com.letv.pp.func;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.letv.pp.service.CdeService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FuncTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void paramsAndDnsRules() {
		// Later duplicates win, so a is 2. A key without '=' maps to null, a pair with two '=' is
		// dropped, and empty text gives null rather than an empty map.
		HashMap<String, String> params = Func.parseParams("a=1&b&c=x=y&a=2");
		assertEquals("2", params.get("a"));
		assertTrue(params.containsKey("b") && params.get("b") == null);
		assertFalse(params.containsKey("c"));
		assertNull(Func.parseParams(""));

		assertTrue(Func.isCibnEnabled(Func.parseParams("use_guoguang_dns=1")));
		assertTrue(Func.isCibnEnabled(Func.parseParams("use_cibn_dns=1")));
		assertTrue(Func.isCibnEnabled(Func.parseParams("root_domain=cibn")));
		// use_guoguang_dns=0 gives false even with use_cibn_dns=1 set, so the first key decides
		// when it is present.
		assertFalse(Func.isCibnEnabled(Func.parseParams("use_guoguang_dns=0&use_cibn_dns=1")));
		assertFalse(Func.isCibnEnabled(null));
		assertTrue(Func.isVmotersEnabled(Func.parseParams("root_domain=vmoters")));
		assertFalse(Func.isVmotersEnabled(Func.parseParams("root_domain=wasu")));
		assertTrue(Func.isWasuEnabled(Func.parseParams("root_domain=wasu")));
		assertFalse(Func.isWasuEnabled(null));
	}

	@Test
	public void compressionVersionsAndMd5() throws Exception {
		assertEquals("some text, some text", Func.uncompress(Func.compress("some text, some text")));
		// Failures differ by helper. compress(null) and uncompress of non-gzip text give an empty
		// string, while decompressGz gives null for non-gzip bytes.
		assertEquals("", Func.compress(null));
		assertEquals("", Func.uncompress("not gzip"));
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
			out.write("gz data".getBytes(StandardCharsets.UTF_8));
		}
		assertArrayEquals("gz data".getBytes(StandardCharsets.UTF_8), Func.decompressGz(gz.toByteArray()));
		assertNull(Func.decompressGz("not gzip".getBytes()));

		assertEquals(1203, Func.getVersionNum("1.2.3"));
		assertEquals(210, Func.getVersionNum("2.10"));
		assertEquals(7, Func.getVersionNum("7"));
		assertEquals(0, Func.getVersionNum(null));
		// getFileMD5 returns the digest as 32 lowercase hex characters, which UpgradeTask compares
		// ignoring case.
		assertEquals("5d41402abc4b2a76b9719d911017c592", Func.getFileMD5("hello".getBytes()));
		assertEquals("0cc175b9c0f1b6a831c399e269772661", Func.getFileMD5("a".getBytes()));
	}

	@Test
	public void filesGoThroughTheirTempFile() throws Exception {
		File dir = new File(context.getCacheDir(), "func");
		File text = new File(dir, "deep/text.txt");
		// writeFile creates the missing parent directories and writes through a .temp file that is
		// renamed away, so none is left.
		Func.writeFile("文本 text", text.getPath());
		assertFalse(new File(text.getPath() + ".temp").exists());
		assertEquals("文本 text", Func.getFileContent(text.getPath()));
		assertEquals("文本 text", Func.loadFileAsString(text.getPath()));
		Func.setCanReadAndWrite(text.getPath());
		// The mode is polled for up to five seconds, since setCanReadAndWrite may apply it after
		// returning.
		String mode = "";
		for (int i = 0; i < 100 && !mode.equals("rwxrwxrwx"); i++) {
			Thread.sleep(50);
			mode = PosixFilePermissions.toString(Files.getPosixFilePermissions(text.toPath()));
		}
		assertEquals("rwxrwxrwx", mode);

		File bom = new File(dir, "bom.txt");
		// getFileContent drops a UTF-8 BOM and reads UTF-16 in either byte order from its BOM; a
		// missing file gives null.
		Files.write(bom.toPath(), new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'o', 'k' });
		assertEquals("ok", Func.getFileContent(bom.getPath()));
		Files.write(bom.toPath(), new byte[] { (byte) 0xFF, (byte) 0xFE, 'o', 0, 'k', 0 });
		assertEquals("ok", Func.getFileContent(bom.getPath()));
		Files.write(bom.toPath(), new byte[] { (byte) 0xFE, (byte) 0xFF, 0, 'o', 0, 'k' });
		assertEquals("ok", Func.getFileContent(bom.getPath()));
		assertNull(Func.getFileContent(new File(dir, "missing").getPath()));

		File copy = new File(dir, "copy/text.txt");
		// copyFile also goes through a .temp file and creates the target's parent directory. It
		// returns false for a missing source.
		assertTrue(Func.copyFile(text.getPath(), copy.getPath()));
		assertFalse(new File(copy.getPath() + ".temp").exists());
		assertEquals("文本 text", Func.getFileContent(copy.getPath()));
		assertFalse(Func.copyFile(new File(dir, "missing"), copy));
		// copyAndRenameFile leaves the source renamed with a .test suffix rather than deleted, and
		// renameFile then moves it back over text.
		assertTrue(Func.copyAndRenameFile(copy.getPath(), new File(dir, "moved.txt").getPath()));
		assertFalse(copy.exists());
		assertTrue(new File(copy.getPath() + ".test").exists());
		Func.renameFile(new File(copy.getPath() + ".test"), text);
		assertEquals("文本 text", Func.getFileContent(text.getPath()));

		assertTrue(Func.saveDataToLocal(new byte[] { 1, 2, 3 }, new File(dir, "data.bin").getPath()));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(dir, "data.bin").toPath()));
		assertFalse(Func.saveDataToLocal(null, new File(dir, "none.bin").getPath()));
		Func.closeSilently(null);
	}

	@Test
	public void assetsProcessesAndDevice() throws Exception {
		// A named field is read from the cde.xml asset, with an empty string when the field is
		// absent.
		assertEquals("2.0.0", Func.getVersionFromAssetsFile(context, "cde.xml", "versionname"));
		assertEquals("", Func.getVersionFromAssetsFile(context, "cde.xml", "absent"));
		assertTrue(Func.containAssetsFile(context, "libcde.so.nav"));
		assertFalse(Func.containAssetsFile(context, "libcde.x86.so.nav"));
		File library = new File(context.getCacheDir(), "libcde.so");
		// extractLibrary writes the asset to the given path, and getAssertFileSize gives that same
		// size, or 0 for an absent asset.
		assertTrue(Func.extractLibrary(context, "libcde.so.nav", library.getPath()));
		assertEquals(library.length(), Func.getAssertFileSize(context, "libcde.so.nav"));
		assertEquals(0, Func.getAssertFileSize(context, "absent"));

		// Both lookups are expected to give the package name, for CdeService's process and for the
		// current pid.
		assertEquals(context.getPackageName(), Func.getRealProcessName(context, CdeService.class));
		assertEquals(context.getPackageName(), Func.getProcessNameFromPid(context, android.os.Process.myPid()));
		// getUDID is the name-based UUID of android_id's bytes; with android_id cleared it still
		// gives a 36-character UUID.
		android.provider.Settings.Secure.putString(context.getContentResolver(), "android_id", "0123456789abcdef");
		assertEquals(java.util.UUID.nameUUIDFromBytes("0123456789abcdef".getBytes()).toString(), Func.getUDID(context));
		android.provider.Settings.Secure.putString(context.getContentResolver(), "android_id", null);
		assertEquals(36, Func.getUDID(context).length());
		assertTrue(Func.isInstallPackage(context, context.getPackageName()));
		assertFalse(Func.isInstallPackage(context, "com.letv.pp.manager"));
		assertEquals("/sdcard/letv", Func.getExternalStoragePath(context));
	}

	@Test
	public void httpHelpers() throws Exception {
		AtomicInteger reports = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			reports.incrementAndGet();
			byte[] body = "line one\nline two\n".getBytes(StandardCharsets.UTF_8);
			// Only /ok answers 200, and every request bumps the counter, so the count shows how
			// many requests the helpers made.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 500, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			// With 0 and true the body comes back with its line breaks removed. With 1000 and
			// false the same URL gives null, and a 500 also gives null.
			assertEquals("line oneline two", Func.doHttpGet(base + "/ok", 0, true));
			assertNull(Func.doHttpGet(base + "/ok", 1000, false));
			assertNull(Func.doHttpGet(base + "/fail", -1, true));
			Func.dataReport(base + "/report");
			// Four requests for four calls: each helper made exactly one.
			assertEquals(4, reports.get());
			assertNull(Func.getHttpURLConnection(""));
		} finally {
			server.stop(0);
		}
	}
}
