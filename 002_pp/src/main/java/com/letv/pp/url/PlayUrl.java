/*
 * Builds play and stop URLs for a loopback service. They carry the Base64 source URL plus extra
 * parameters, including a Base64 device-info string.
 */
package com.letv.pp.url;

import android.util.Base64;

import com.letv.pp.func.Func;

public class PlayUrl {
	private String pl_formatStr = "http://127.0.0.1:%d/%s?enc=base64&url=%s&%s";
	private String other;
	private long utpPort;
	private String base64Url;
	public PlayUrl(long utpPort, String url, String taskid, String other) {
		// The m3u8 flag is added only when "m3u8" appears after index 0. Device info is read once,
		// here.
		this.other = other + (url.indexOf("m3u8") > 0 ? "&mediatype=m3u8" : "") + "&params=" + Func.getSystemInfoParams(true);
		this.utpPort = utpPort;

        // replace removes every occurrence, so "a?format=1&b=2" becomes "a?&b=2".
        url = url.replace("format=1", "");
        url = url.replace("expect=1", "");

		this.base64Url = Base64.encodeToString(url.getBytes(), android.util.Base64.NO_WRAP);
	}
	public String getPlay(){
		return String.format(pl_formatStr, utpPort, "play", base64Url, other);
	}
	public String getStop(){
		return String.format(pl_formatStr, utpPort, "play/stop", base64Url, other);
	}

}
