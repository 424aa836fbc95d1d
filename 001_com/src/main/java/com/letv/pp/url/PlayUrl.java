package com.letv.pp.url;

import android.util.Base64;

import com.letv.pp.func.Func;
import com.letv.pp.service.LeService;

public class PlayUrl {

	private String pl_formatStr;
	public PlayUrl(LeService utp,String url,String taskid,String other) {
		super();
		// Three slots: endpoint path, Base64 URL and extra query text; getPlay and getStop differ
		// only in the path.
		pl_formatStr = "http://"+ utp.getServiceHost()+":"+utp.getServicePort()+"/%s?enc=base64&url=%s&%s";
		this.other = other +(( url.indexOf("m3u8")>0 )? "&mediatype=m3u8":"")+"&params="+Func.getSystemInfoParams(true);
		// Strips 'format=1' and 'expect=1' as Downloads.add does, and NO_WRAP keeps the encoded
		// URL free of line breaks.
		String tString = url.replace("format=1","");
		tString = tString.replace("expect=1","");
		base64Url = Base64.encodeToString(tString.getBytes(), Base64.NO_WRAP);
	}
       
	public PlayUrl(long utpPort,String url,String taskid,String other) {
		super();
		pl_formatStr = "http://"+ "127.0.0.1:"+utpPort+"/%s?enc=base64&url=%s&%s";
		this.other = other +(( url.indexOf("m3u8")>0 )? "&mediatype=m3u8":"")+"&params="+Func.getSystemInfoParams(true);
		String tString = url.replace("format=1","");
		tString = tString.replace("expect=1","");
		base64Url = Base64.encodeToString(tString.getBytes(), Base64.NO_WRAP);
	}
	private String base64Url ;
	private String other ;
	
	public String getPlay()
	{
		return String.format(pl_formatStr,"play",base64Url,other);
	}
	public String getStop()
	{
		return String.format(pl_formatStr,"play/stop",base64Url,other);
	}

}
