/*
 * Tests the URL builders and the Downloads table against a running engine on port 7701, with a
 * local HttpServer as the source of a small movie. Each test gets a fresh source and LeService in
 * @Before, and both are stopped in @After. The source handler can hold exactly one request: when
 * holdNext is set, the next request counts down held and waits on release. This lets a test
 * observe a download while it is still running.
 */
package com.letv.pp.url;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.letv.pp.service.LeService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class UrlTest {

	private static final byte[] MOVIE = "a small movie".getBytes(StandardCharsets.UTF_8);

	private HttpServer source;
	private String movieUrl;
	private LeService service;
	/**
	 * Set to true to hold only the next request; getAndSet clears it, so later requests pass
	 * straight through.
	 */
	private final AtomicBoolean holdNext = new AtomicBoolean();
	private final CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);

	@Before
	public void start() throws Exception {
		source = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		source.createContext("/~~~movie.mp4", exchange -> {
			if (holdNext.getAndSet(false)) {
				held.countDown();
				try {
					// Waits at most five seconds, so a test that never releases only slows the
					// response.
					release.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
			exchange.sendResponseHeaders(200, MOVIE.length);
			exchange.getResponseBody().write(MOVIE);
			exchange.close();
		});
		source.setExecutor(Executors.newCachedThreadPool());
		source.start();
		movieUrl = "http://127.0.0.1:" + source.getAddress().getPort() + "/~~~movie.mp4"; // its Base64 holds a '+' whatever the port
		service = new LeService(RuntimeEnvironment.getApplication(), "port=7701");
		service.loadLibrary();
		service.startService();
	}

	@After
	public void stop() {
		service.stopService();
		source.stop(0);
	}

	private static String fetch(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Non-200 answers come back as "HTTP <code>" text, so assertions can compare them with
		// bodies.
		if (conn.getResponseCode() != 200) {
			return "HTTP " + conn.getResponseCode();
		}
		try (InputStream in = conn.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void downloadsRunThroughTheEngineTable() throws Exception {
		File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a movie.mp4");
		Downloads downloads = new Downloads(service, "app1", "code");
		// Holding the source request keeps the task in state 1 long enough to read it.
		holdNext.set(true);
		assertTrue(downloads.add(movieUrl, target.getPath(), "a movie", "&taskid=t1&x=1"));
		assertTrue(held.await(5, TimeUnit.SECONDS));
		Downloads.ItemInfo running = downloads.getItemInfoList().get(0);
		assertEquals(1, running.state);
		// The table stores the source url in Base64 with flag 2, Base64.NO_WRAP.
		assertEquals(android.util.Base64.encodeToString(movieUrl.getBytes(), 2), running.url);
		// Playing a task that is still running already serves the whole movie.
		assertEquals(new String(MOVIE, StandardCharsets.UTF_8), fetch(running.getPlayUrl()));
		release.countDown();
		// An empty url is refused.
		assertEquals(false, downloads.add("", target.getPath(), "movie", null));
		Downloads.ItemInfo item = null;
		// Polls for up to about five seconds until the first item reaches state 3, which here
		// comes with 100 percent progress and the full size on disk.
		for (int i = 0; i < 100 && (item == null || item.state != 3); i++) {
			Thread.sleep(50);
			List<Downloads.ItemInfo> items = downloads.getItemInfoList();
			item = items.isEmpty() ? null : items.get(0);
		}
		assertEquals("t1", item.taskId);
		assertEquals("app1", item.appTag);
		assertEquals("a movie", item.fileName);
		assertEquals(100.0, item.progress, 0);
		assertEquals(MOVIE.length, item.finishedSize);
		assertEquals(new String(MOVIE, StandardCharsets.UTF_8), new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
		assertEquals(item, downloads.getItemOfTaskid("t1"));
		// An empty task id finds nothing.
		assertEquals(null, downloads.getItemOfTaskid(""));

		assertEquals(new String(MOVIE, StandardCharsets.UTF_8), fetch(item.getPlayUrl()));
		assertTrue(item.pause());
		// A second Downloads built from the port alone sees the paused state 2, so the state is
		// held by the engine and not by this object.
		assertEquals(2, new Downloads(7701, "app1", "code").getItemInfoList().get(0).state);
		assertTrue(item.resume() && item.prefer() && item.up() && item.down() && item.remove());
		// remove keeps the item and sets removedState to 1; only delete empties the table, after
		// which pause on the item returns false.
		assertEquals(1, downloads.getItemInfoList().get(0).removedState);
		assertTrue(item.delete());
		assertTrue(downloads.getItemInfoList().isEmpty());
		assertEquals(false, item.pause());
		assertTrue(item.deleteall());
	}

	@Test
	public void playUrlDrivesThePlay() throws Exception {
		PlayUrl play = new PlayUrl(service, movieUrl, "t 1", "app=x");
		assertEquals(new String(MOVIE, StandardCharsets.UTF_8), fetch(play.getPlay()));
		// The play URL carries the url in Base64, then the extra query, then the task id
		// form-encoded so its space becomes '+', then a tagtime.
		assertTrue(play.getPlay().contains("&url=" + android.util.Base64.encodeToString(movieUrl.getBytes(), 2) + "&app=x&taskid=t+1&tagtime="));
		assertEquals("{\"state\":\"playing\"}", fetch(play.getStatePlay()));
		assertEquals("{\"state\":\"paused\"}", fetch(play.getPause()));
		assertEquals("{\"state\":\"playing\"}", fetch(play.getResume()));
		assertEquals("{\"state\":\"stopped\"}", fetch(play.getStop()));
		// A PlayUrl with a null task id asks about the same movie and sees it stopped.
		assertEquals("{\"state\":\"stopped\"}", fetch(new PlayUrl(7701, movieUrl, null, "app=x").getStatePlay()));
		// A null url still yields a url parameter, and an empty task id adds no taskid parameter.
		assertEquals("http://127.0.0.1:7701/play/stop?enc=base64&url=bnVsbA==&app=x", new PlayUrl(7701, null, "", "app=x").getStop());
	}

	@Test
	public void downloadUrlBuildsEveryCommand() throws Exception {
		File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a b.mp4");
		DownloadUrl url = new DownloadUrl(7701, "tag", movieUrl, "t2", target.getPath(), "name one", "mp4", "&x=1");
		// Parameters after filepath come in alphabetical order with form encoding, so the space in
		// "name one" becomes '+'.
		String tail = "&apptag=tag&name=name+one&taskid=t2&type=mp4&url="
				+ android.util.Base64.encodeToString(movieUrl.getBytes(), 2) + "&x=1";
		// filepath is URL-encoded, its leading slash as %2F.
		assertTrue(url.getAdd(), url.getAdd().startsWith("http://127.0.0.1:7701/download/add?enc=base64&filepath=%2F"));
		assertTrue(url.getAdd().endsWith("a+b.mp4" + tail));
		assertEquals("ok", fetch(url.getAdd(true, MOVIE.length)));
		// getAdd(true, size) appends filesize and file_hold=1; 13 is MOVIE.length.
		assertEquals(url.getAdd() + "&filesize=13&file_hold=1", url.getAdd(true, MOVIE.length));
		assertEquals(url.getDelete() + "&del_file=1", url.getDelete(true));
		assertTrue(url.getPlay().startsWith("http://127.0.0.1:7701/play?"));
		String[] commands = { "remove", "pause", "resume", "prefer", "up", "down", "offline", "online", "deleteall" };
		String[] built = { url.getRemove(), url.getPause(), url.getResume(), url.getPrefer(), url.getUp(),
				url.getDown(), url.getOffline(), url.getOnline(), url.getDeleteall() };
		for (int i = 0; i < commands.length; i++) {
			// Each other command differs from add only in its path segment.
			assertEquals(url.getAdd().replace("/download/add?", "/download/" + commands[i] + "?"), built[i]);
			assertEquals("ok", fetch(built[i]));
		}
	}
}
