package com.letv.pp.service;

import com.letv.pp.url.Downloads;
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

/** An app's part: starts the engine, plays a file through it, downloads it, lists it, stops. */
@RunWith(RobolectricTestRunner.class)
public class ServiceExample {

	@Test
	public void run() throws Exception {
		byte[] clip = "a small clip served on 127.0.0.1".getBytes(StandardCharsets.UTF_8);
		HttpServer source = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		source.createContext("/clip.mp4", exchange -> {
			exchange.sendResponseHeaders(200, clip.length);
			exchange.getResponseBody().write(clip);
			exchange.close();
		});
		source.start();
		String clipUrl = "http://127.0.0.1:" + source.getAddress().getPort() + "/clip.mp4";

		LeService service = new LeService(true, true);
		long handle = service.startService(RuntimeEnvironment.getApplication(), 7301);
		System.out.println("handle=" + handle + " host=" + service.getServiceHost() + " port=" + service.getServicePort()
				+ " version=" + service.getVersionString() + " (" + service.getVersionNumber() + ") jar=" + service.getJarVersion());

		String play = new PlayUrl(service, clipUrl, "clip", "app=example").getPlay();
		try (InputStream in = new URL(play).openStream()) {
			System.out.println("play " + play.substring(0, play.indexOf("&params=")) + " -> \""
					+ new String(in.readAllBytes(), StandardCharsets.UTF_8) + "\"");
		}

		Downloads downloads = new Downloads(service, "example", "");
		File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
		System.out.println("add: " + downloads.add(clipUrl, target.getPath(), "clip", "&taskid=clip1"));
		Thread.sleep(500);
		for (Downloads.ItemInfo item : downloads.getItems()) {
			System.out.println("download " + item.taskid + " " + item.state_name + " " + item.progress + "% "
					+ item.finished_size + "/" + item.size + " bytes -> " + item.filepath);
		}
		System.out.println("stop: " + service.stopService());
		source.stop(0);
	}
}
