/*
 * Pins the exact loopback URLs that DownloadUrl and PlayUrl build. Every download command shares
 * one query and differs only in its path, while PlayUrl Base64-encodes the source, adds a media
 * type from the extension and appends the device info from Func.
 */
package com.letv.pp.url;

import static org.junit.Assert.assertEquals;

import com.letv.pp.func.Func;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlTest {

	// Base64 of http://h/a.m3u8?x=1&b=2 after PlayUrl drops format=1
	private static final String PLAY_B64 = "aHR0cDovL2gvYS5tM3U4P3g9MSYmYj0y";

	@Test
	public void downloadUrlBuildsEveryCommand() {
		DownloadUrl url = new DownloadUrl(8000, "tag", "http://h/f.mp4", "t1", "/d/a b.mp4", "name one", "mp4", "&x=1");
		// Query order is fixed. filepath and name are form-encoded, so / becomes %2F and a space
		// becomes +; the source is Base64 and the extra text is appended unchanged.
		String query = "?enc=base64&filepath=%2Fd%2Fa+b.mp4&apptag=tag&name=name+one&taskid=t1&type=mp4&url=aHR0cDovL2gvZi5tcDQ=&x=1";
		assertEquals("http://127.0.0.1:8000/play" + query, url.getPlay());
		assertEquals("http://127.0.0.1:8000/download/add" + query, url.getAdd());
		// The overloads append filesize with file_hold=1, or del_file=0 for getDelete(false).
		assertEquals("http://127.0.0.1:8000/download/add" + query + "&filesize=1024&file_hold=1", url.getAdd(true, 1024));
		assertEquals("http://127.0.0.1:8000/download/delete" + query + "&del_file=0", url.getDelete(false));
		String[] commands = { "remove", "delete", "deleteall", "pause", "resume", "prefer", "up", "down", "offline", "online" };
		String[] built = { url.getRemove(), url.getDelete(), url.getDeleteall(), url.getPause(), url.getResume(),
				url.getPrefer(), url.getUp(), url.getDown(), url.getOffline(), url.getOnline() };
		for (int i = 0; i < commands.length; i++) {
			assertEquals("http://127.0.0.1:8000/download/" + commands[i] + query, built[i]);
		}
	}

	@Test
	public void playUrlEncodesTheSourceAndAddsTheDevice() {
		PlayUrl url = new PlayUrl(8000, "http://h/a.m3u8?x=1&format=1&b=2", "t1", "k=v");
		String tail = "&k=v&mediatype=m3u8&params=" + Func.getSystemInfoParams(true);
		assertEquals("http://127.0.0.1:8000/play?enc=base64&url=" + PLAY_B64 + tail, url.getPlay());
		assertEquals("http://127.0.0.1:8000/play/stop?enc=base64&url=" + PLAY_B64 + tail, url.getStop());
	}
}
