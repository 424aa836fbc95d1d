package com.letv.pp.url;

import android.annotation.SuppressLint;
import android.util.Base64;

import java.net.URLEncoder;

/**
 * <p>
 * 介绍：生成下载任务的url.
 */
@SuppressLint("DefaultLocale")
public class DownloadUrl {
	private final long cdePort;
	private final String base64Url, taskid, filepath, filename, apptag, type, other;
	/**
	 * Placeholders in order: port, action path, filepath, apptag, name, taskid, type, base64 url,
	 * other. other follows the url value with no separator, so it needs its own leading & to add a
	 * parameter.
	 */
	private final String formatString = "http://127.0.0.1:%d/%s?enc=base64&filepath=%s&apptag=%s&name=%s&taskid=%s&type=%s&url=%s%s";

	public DownloadUrl(final long cdePort, final String appTag, final String url, final String taskId, final String filePath, final String fileName,
			final String type, final String other) {
		this.taskid = taskId;
		this.other = other;
		// filePath, fileName and url must be non-null, since each is encoded here. url is Base64
		// encoded from its default-charset bytes with NO_WRAP, so no line breaks enter the query.
		this.filepath = URLEncoder.encode(filePath);
		this.filename = URLEncoder.encode(fileName);
		this.apptag = appTag;
		this.type = type;
		this.cdePort = cdePort;
		this.base64Url = Base64.encodeToString(url.getBytes(), Base64.NO_WRAP);
	}
	private String mergeUrl(String action) {
		String tempAction = "";
		// Case is ignored, so "PLAY" and "play" both map to the path play, while for example
		// "pause" becomes download/pause.
		if (action.equalsIgnoreCase("play")) {
			tempAction = "play";
		} else {
			tempAction = "download" + "/" + action;
		}
		return String.format(formatString, cdePort, tempAction, filepath, apptag, filename, taskid, type, base64Url, other );
	}

	public String getPlay() {
		return mergeUrl("play");
	}

	public String getAdd() {
		return mergeUrl("add");
	}

	public String getAdd(boolean fileHold, int fileSize) {
		String url = mergeUrl("add");
		// For example, getAdd(true, 2048) ends the url with &filesize=2048&file_hold=1.
		url = url + String.format("&filesize=%d&file_hold=%d", fileSize, fileHold ? 1 : 0);
		return url;
	}
	public String getRemove() {
		return mergeUrl("remove");
	}

	public String getDelete() {
		return mergeUrl("delete");
	}

	public String getDelete(boolean deleteFile) {
		String url = mergeUrl("delete");
		url = url + String.format("&del_file=%d", deleteFile ? 1 : 0);
		return url;
	}

	public String getDeleteall() {
		return mergeUrl("deleteall");
	}

	public String getPause() {
		return mergeUrl("pause");
	}

	public String getResume() {
		return mergeUrl("resume");
	}

	public String getPrefer() {
		return mergeUrl("prefer");
	}

	public String getUp() {
		return mergeUrl("up");
	}

	public String getDown() {
		return mergeUrl("down");
	}

    /*离线、在线*/

	public String getOffline() {
		return mergeUrl("offline");
	}

	public String getOnline() {
		return mergeUrl("online");
	}
}
