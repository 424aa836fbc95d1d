/*
 * Builds command URLs for a download service on the loopback interface at a given port. The
 * constructor encodes the file path, file name and source URL once. Each getter then fills the
 * same template, differing only in the command path and a few optional trailing parameters.
 */
package com.letv.pp.url;

import android.util.Base64;

import java.net.URLEncoder;

public class DownloadUrl {
	/**
	 * The last placeholder puts 'other' directly after the url value with no separator. It should
	 * therefore be empty or begin with '&', or it joins the url value.
	 */
	private String dl_formatStr  = "http://127.0.0.1:%d/%s?enc=base64&filepath=%s&apptag=%s&name=%s&taskid=%s&type=%s&url=%s%s";
	private String taskid, type, apptag, other, filepath, filename;
	private long utpPort;
	private String base64Url;
	public DownloadUrl(long utpPort, String apptag, String url, String taskid, String filepath, String filename, String type, String other) {
		this.taskid = taskid;
		this.other  = other;
		// The one-argument URLEncoder.encode uses the platform default charset. Path separators
		// and spaces are escaped, so "/a b" becomes "%2Fa+b".
		this.filepath = URLEncoder.encode(filepath);
		this.filename = URLEncoder.encode(filename);
		this.apptag = apptag;
		this.type = type;
		this.utpPort = utpPort;
		// The source URL is Base64-encoded to match enc=base64, so its own '?', '&' and '=' can't
		// split the outer query.
		this.base64Url = Base64.encodeToString(url.getBytes(), android.util.Base64.NO_WRAP);
	}
	private String Merge_url(String cmdstr){
	    String cmd = null;
	    if(cmdstr.equalsIgnoreCase("play")){
            cmd = "play";
        }else{
            cmd = "download/" + cmdstr;
        }
		return String.format(dl_formatStr, utpPort, cmd, filepath, apptag, filename, taskid, type, base64Url, other);
	}
	
	public String getPlay(){
		return Merge_url("play");
	}
	public String getAdd(){
		return Merge_url("add");
	}
	public String getAdd(boolean file_hold, int filesize){
		// These parameters come after 'other', at the very end of the URL.
		return Merge_url("add") + String.format("&filesize=%d&file_hold=%d", filesize, file_hold ? 1 : 0);
	}
	public String getRemove(){
		return Merge_url("remove");
	}
	public String getDelete(){
		return Merge_url("delete");
	}
	public String getDelete(boolean delfile){
		return Merge_url("delete") + String.format("&del_file=%d", delfile ? 1 : 0);
	}
	public String getDeleteall(){
		return Merge_url("deleteall");
	}
	public String getPause(){
		return Merge_url("pause");
	}
	public String getResume(){
		return Merge_url("resume");
	}
	public String getPrefer(){
		return Merge_url("prefer");
	}
	public String getUp(){
		return Merge_url("up");
	}
	public String getDown(){
		return Merge_url("down");
	}
	public String getOffline(){
		return Merge_url("offline");
	}
	public String getOnline(){
		return Merge_url("online");
	}

}
