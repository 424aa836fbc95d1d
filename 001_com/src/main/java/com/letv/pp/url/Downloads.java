/*
 * Sends commands to a local download service over HTTP for one app tag and reads back its task
 * list. The constructor builds a URL template from the service host and port. add() and each
 * ItemInfo command fill that template and send it through UtpHttpGet, where status 200 means
 * success. getItems() fetches the service's JSON state and rebuilds a shared list of ItemInfo.
 * Every request runs on a new thread that the caller joins, so the calling thread blocks until the
 * request finishes.
 */
package com.letv.pp.url;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.letv.pp.func.Func;
import com.letv.pp.service.LeService;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Downloads {
	
	/**
	 * Inner class so getUrlStr and getPlayUrl can reach the outer template and service; base64url
	 * and other are set only in add(), while getItems fills the public fields from JSON.
	 */
	public class ItemInfo {
		
		
		public String apptag;
		public String taskid;
		public String filename;
		public String url;
		public String filepath_tmp;
		public String filepath;
		public String fileext;
		public int state;
		public String state_name;
		public int error_code;
		public int progress;
		public long download_rate;
		public long finished_size;
		public long size;
		public String create_time;
		public int priority;
		public int removed_state;
		private String base64url ;
		private String other ;
		
		/**
		 * Fills the six slots in order: command, task id, file path, file name, Base64 URL, then
		 * the extra query text appended verbatim; Uri.encode keeps '/', so 'a b/c' becomes
		 * 'a%20b/c'.
		 */
		private String getUrlStr(String cmd){
			return String.format(dl_formatStr, cmd,taskid,Uri.encode(filepath, "/"),Uri.encode(filename, "/"), base64url,other);
		}
		
		/**
		 * Each command method sends the same template with only the command name changed and
		 * returns true only for status 200, so a failed request, which yields 0, also gives false.
		 */
		public boolean pause(){
			int rid = UtpHttpGet(getUrlStr("pause"));
			if (rid == 200) {
				return true;
			}else{
				return false;
			}
		}
		public boolean resume(){
			int rid = UtpHttpGet(getUrlStr("resume"));
			if (rid == 200) {
				return true;
			}else{
				return false;
			}
		}
		public boolean prefer(){
			int rid = UtpHttpGet(getUrlStr("prefer"));
			if (rid == 200) {
				return true;
			}else{
				return false;
			}
		}
		public boolean up(){
			int rid = UtpHttpGet(getUrlStr("up"));
			if (rid == 200) {
				return true;
			}else{
				return false;
			}
		}
		public boolean down(){
			int rid = UtpHttpGet(getUrlStr("down"));
			if (rid == 200) {
				return true;
			}else{
				return false;
			}
		}
		public boolean remove(){
			int rid = UtpHttpGet(getUrlStr("remove"));
			if (rid == 200) {
				return true;
			}else{
				return false;
			}
		}
		public boolean delete(){
			int rid = UtpHttpGet(getUrlStr("delete"));
			if (rid == 200) {
				return true;
			}else{
				return false;
			}
		}
		public boolean deleteall(){
			int rid = UtpHttpGet(getUrlStr("deleteall"));
			if (rid == 200) {
				return true;
			}else{
				return false;
			}
		}
		
		/**
		 * Uses the /play endpoint rather than the download template and splices this item's apptag
		 * in as it stands.
		 */
		public String getPlayUrl(){
			String playFrmStr = "http://" + mUtp.getServiceHost() + ":" + mUtp.getServicePort() + 
					"/play?&taskid=%s&enc=base64&filepath=%s&apptag="+this.apptag+"&name=%s&url=%s%s";
			return String.format(playFrmStr,	taskid,Uri.encode(filepath, "/"),Uri.encode(filename, "/"),base64url,other);
		}
	}
	
	/**
	 * getItems rebuilds this list in place and returns the same object on each success, so a
	 * reference a caller kept earlier changes too.
	 */
	private List<ItemInfo> Items = new ArrayList<ItemInfo>();
	
	public List<ItemInfo> getItems() {
		// One-element array lets the worker thread hand its result back, because the Runnable can
		// only capture final locals.
		final String[] Json_Str = { null };
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Json_Str[0] = Func.downloadString("http://" + mUtp.getServiceHost() + ":" + mUtp.getServicePort()
						+ "/state/downloads?format=json");
			}
		});
		t.start();
		try {
			t.join();
			if (Json_Str[0] == null) {
				return null;
			}
			// Because the list is emptied first, ItemOfTaskid below only matches a task id seen
			// earlier in this same response, so a repeated id updates one entry instead of adding
			// a second.
			Items.clear();
			JSONObject obj;
			try {
				obj = new JSONObject(Json_Str[0]);

				// Expects {"state":{"resources":[...]}}; a missing key or field throws
				// JSONException, the call returns null, and entries parsed so far stay in the
				// list.
				JSONArray jarray = obj.getJSONObject("state").getJSONArray("resources");
				for (int i = 0; i <= jarray.length() - 1; i++) {
					JSONObject arrobj = jarray.getJSONObject(i);
					ItemInfo iteminfo = ItemOfTaskid(arrobj.getString("taskid"));
					if (iteminfo == null) {
						iteminfo = new ItemInfo();
						Items.add(iteminfo);
					}
					
					iteminfo.apptag					= arrobj.getString("app_tag");
					iteminfo.taskid					= arrobj.getString("taskid");
					iteminfo.filename				= arrobj.getString("filename");
					iteminfo.fileext				= arrobj.getString("fileext");
					iteminfo.state 					= arrobj.getInt("state");
					iteminfo.state_name 			= arrobj.getString("state_name");
					iteminfo.url 					= arrobj.getString("url");
					iteminfo.filepath_tmp 			= arrobj.getString("filepath_tmp");
					iteminfo.filepath 				= arrobj.getString("filepath");
					iteminfo.error_code 			= arrobj.getInt("error_code");
					iteminfo.progress 				= arrobj.getInt("progress");
					iteminfo.download_rate 			= arrobj.getLong("download_rate");
					iteminfo.size	 				= arrobj.getLong("size");
					iteminfo.finished_size 			= arrobj.getLong("finished_size");
					iteminfo.create_time 			= arrobj.getString("create_time");
					iteminfo.removed_state 			= arrobj.getInt("removed_state");
					
				}
				return Items;

			} catch (JSONException e) {
				e.printStackTrace();

				return null;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			return null;
		}
	}

	static final String DOWNLOAD_SERVICE = "download";

	private String dl_formatStr;
	private LeService mUtp;
	
	
	/**
	 * Host, port and apptag are fixed here, and the six %s slots are filled on each call by
	 * getUrlStr.
	 */
	public Downloads(LeService utp,String apptag,String other) {
		mUtp = utp;
		dl_formatStr = "http://" + utp.getServiceHost() + ":" + utp.getServicePort() + 
				"/" + DOWNLOAD_SERVICE + "/%s?file_hold=1&taskid=%s&enc=base64&filepath=%s&apptag="+apptag+"&name=%s&url=%s%s";
		Log.d("UtpApi","init Downloads:"+ dl_formatStr);
	}
	
	public boolean add(String url,String fullFileName,String fileDesc,String other){
		ItemInfo item = null;
		try {
			
			String tString = url.replace("format=1","");
			tString = tString.replace("expect=1","");
			String base64Url = Base64.encodeToString(tString.getBytes(), Base64.NO_WRAP);
			item = new ItemInfo();
			item.base64url = base64Url;
			// indexOf > 0 adds the m3u8 media type only when 'm3u8' appears after the first
			// character, then system info params follow.
			item.other	   = other+(( url.indexOf("m3u8")>0 )? "&mediatype=m3u8":"")+"&params="+Func.getSystemInfoParams(true);
			item.filepath = fullFileName;
			item.filename = fileDesc;
		} catch (Exception e) {
			e.printStackTrace();
		}
		int rid = UtpHttpGet(item.getUrlStr("add"));
		if (rid != 200) {
			return false;
		}
		return true;
	}

	
	/**
	 * Linear search that returns the first entry with an equal task id, or null when none matches.
	 */
	public ItemInfo ItemOfTaskid(String taskid)
	{
		for (ItemInfo m :Items)
		{
			if (m.taskid.equals(taskid))
			{
				return m;
			}
		}
		return null;
	}
	
	
	
	/**
	 * Returns the HTTP status code, or 0 when the request threw or the join was interrupted,
	 * because StatusCode starts at 0.
	 */
	private int UtpHttpGet(final String utpUrl){
		
		Log.d("UtpApi","Downloads httpUrl:"+utpUrl);
		final int[] StatusCode = { 0 };
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpClient client = new DefaultHttpClient();
				
				try {
					HttpGet request = new HttpGet(new URI(utpUrl));
					HttpResponse response = client.execute(request);
					StatusCode[0] = response.getStatusLine().getStatusCode();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Shuts down this one-shot client's connection manager whether execute
					// succeeded or threw.
					client.getConnectionManager().shutdown();
				}

			}

		});
		t.start();
		try {
			t.join();
			if (StatusCode[0] != 200) {
				Log.d("UtpApi"," httpGet code: "+StatusCode[0]);
			}
			return StatusCode[0];
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return StatusCode[0];
	}
}
