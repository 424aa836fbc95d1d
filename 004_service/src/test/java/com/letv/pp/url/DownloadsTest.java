package com.letv.pp.url;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
public class DownloadsTest {

	private static final byte[] MOVIE = "a small movie".getBytes(StandardCharsets.UTF_8);

	private HttpServer source;
	private String movieUrl;
	private LeService service;
	private final AtomicBoolean holdNext = new AtomicBoolean();
	private final CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);

	@Before
	public void start() throws Exception {
		source = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		source.createContext("/movie.mp4", exchange -> {
			if (holdNext.getAndSet(false)) {
				held.countDown();
				try {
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
		movieUrl = "http://127.0.0.1:" + source.getAddress().getPort() + "/movie.mp4";
		service = new LeService();
		service.startService(RuntimeEnvironment.getApplication(), 7201);
	}

	@After
	public void stop() {
		source.stop(0);
	}

	static byte[] fetch(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		if (conn.getResponseCode() != 200) {
			return null;
		}
		try (InputStream in = conn.getInputStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void downloadsRunThroughTheEngineTable() throws Exception {
		File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a movie.mp4");
		Downloads downloads = new Downloads(service, "app1", "");
		holdNext.set(true);
		assertTrue(downloads.add(movieUrl, target.getPath(), "My_movie", "&taskid=t1"));
		assertTrue(held.await(5, TimeUnit.SECONDS));
		Downloads.ItemInfo running = downloads.getItems().get(0);
		assertEquals(1, running.state);
		assertArrayEquals(MOVIE, fetch(running.getPlayUrl()));
		release.countDown();
		Downloads.ItemInfo item = null;
		for (int i = 0; i < 100 && (item == null || item.state != 3); i++) {
			Thread.sleep(50);
			List<Downloads.ItemInfo> items = downloads.getItems();
			item = items.isEmpty() ? null : items.get(0);
		}
		assertEquals("t1", item.taskid);
		assertEquals("app1", item.apptag);
		assertEquals("My_movie", item.filename);
		assertEquals("mp4", item.fileext);
		assertEquals(100, item.progress);
		assertEquals(MOVIE.length, item.size);
		assertEquals(target.getPath() + ".tmp", item.filepath_tmp);
		assertArrayEquals(MOVIE, Files.readAllBytes(target.toPath()));
		assertEquals(item, downloads.ItemOfTaskid("t1"));
		assertNull(downloads.ItemOfTaskid("t2"));

		assertArrayEquals(MOVIE, fetch(item.getPlayUrl()));
		assertTrue(item.pause());
		assertEquals(2, downloads.getItems().get(0).state);
		assertTrue(item.resume());
		assertTrue(item.prefer() && item.up() && item.down());
		assertTrue(item.remove());
		assertEquals(1, downloads.getItems().get(0).removed_state);
		assertTrue(item.delete());
		assertTrue(downloads.getItems().isEmpty());
		assertFalse(item.pause());
		assertTrue(item.deleteall());
	}

	@Test
	public void playUrlPlaysAndStopsThroughTheEngine() throws Exception {
		PlayUrl play = new PlayUrl(service, movieUrl, "t1", "a=1");
		assertArrayEquals(MOVIE, fetch(play.getPlay()));
		assertEquals("{\"state\":\"stopped\"}", new String(fetch(play.getStop()), StandardCharsets.UTF_8));
		assertArrayEquals(MOVIE, fetch(new PlayUrl(7201, movieUrl, "t1", "a=1").getPlay()));
	}

	private static void assertArrayEquals(byte[] expected, byte[] actual) {
		org.junit.Assert.assertArrayEquals(expected, actual);
	}
}
