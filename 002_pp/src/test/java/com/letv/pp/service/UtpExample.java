/*
 * Serves a small clip from a local HttpServer, starts LeService on port 7501 and drives its engine
 * through the URLs that DownloadUrl and PlayUrl build. It adds a download task, prints the
 * download state, then plays the clip through the engine before stopping both.
 */
package com.letv.pp.service;

import com.letv.pp.url.DownloadUrl;
import com.letv.pp.url.PlayUrl;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** An app's part: starts the engine from the app's assets, downloads and plays a file, stops. */
@RunWith(RobolectricTestRunner.class)
public class UtpExample {

	@Test
	public void run() throws Exception {
		byte[] clip = "a small clip served on 127.0.0.1".getBytes(StandardCharsets.UTF_8);
		// Port 0 lets the system pick a free port, which is read back through getAddress to build
		// the clip URL.
		HttpServer source = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		source.createContext("/clip.mp4", exchange -> {
			exchange.sendResponseHeaders(200, clip.length);
			exchange.getResponseBody().write(clip);
			exchange.close();
		});
		source.start();
		String clipUrl = "http://127.0.0.1:" + source.getAddress().getPort() + "/clip.mp4";

		LeService service = new LeService(true, true);
		long handle = service.startService(RuntimeEnvironment.getApplication(), 7501);
		long port = service.getServicePort();
		System.out.println("handle=" + handle + " port=" + port + " version=" + service.getVersionString() + " ("
				+ service.getVersionNumber() + ")");

		File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
		String add = new DownloadUrl(port, "example", clipUrl, "clip1", target.getPath(), "clip", "mp4", "").getAdd();
		try (InputStream in = new URL(add).openStream()) {
			System.out.println("add " + add + " -> " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		// The pause gives the engine time to work on the task before its state is printed.
		Thread.sleep(500);
		System.out.print("downloads: " + service.downloadString("http://127.0.0.1:" + port + "/state/downloads?format=json"));

		String play = new PlayUrl(port, clipUrl, "clip1", "app=example").getPlay();
		try (InputStream in = new URL(play).openStream()) {
			// Only the text before &params= is printed, leaving out the appended device info.
			System.out.println("play " + play.substring(0, play.indexOf("&params=")) + " -> \""
					+ new String(in.readAllBytes(), StandardCharsets.UTF_8) + "\"");
		}
		System.out.println("stop: " + service.stopService());
		source.stop(0);
	}
}
