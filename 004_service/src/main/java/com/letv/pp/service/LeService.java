package com.letv.pp.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.android.letvmanager.LetvManager;
import com.letv.pp.func.Func;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class LeService {
	
	public int getJarVersion(){
		return JarVersion;
	}
	
	// SDK(jar)版本号，启动时会作为jarVersion上报给UTP
	private int JarVersion=29;
	private int DefLimitMinUtpVersion=662;//默认检测不使用的rom utp版本
	
	private String Json_Str=null;
	
	/**
	 * S_context and S_Params keep the startService arguments so that a later LoadSo from mmHandler
	 * or CheckUtp can reuse them.
	 */
	private Context S_context;
	private String S_Params;
	
	/**
	 * Minimum acceptable service version as a dot-free integer, resolved in startService by
	 * getMinUtpVersion.
	 */
	private int S_MinUtpVersion=0;
	/**
	 * Version of whichever service is in use, as a dot-free integer such as 123 for "1.2.3"; set
	 * from a probe's JSON or from the loaded native library.
	 */
	private long UtpVersionNumber=0;
	/**
	 * Port used when no native handle exists: 6990 once an external service is accepted, otherwise
	 * 0; see getServicePort.
	 */
	private int UtpPort=0;
	private String UtpHost;
	private String UtpVersionString="";
	
	/**
	 * isNativeSo becomes true once LoadSo falls back to the bundled library and is never reset, so
	 * a later LoadSo call skips the retry-with-bundled path after a load error. isIncludeSO
	 * records whether that bundled copy comes from assets rather than through System.loadLibrary.
	 */
	private boolean isNativeSo=false;
	private boolean isIncludeSO=false;
	
	/**
	 * Native service handle from accaStartServiceWithParams; values above 0 mean a native service
	 * is running and owns the port.
	 */
	private long ServiceHandle=0;
	/**
	 * App-private directory from getDir("datas"); every conf and library file LoadSo reads or
	 * writes lives here, so it must be set before getMinUtpVersion or LoadSo run.
	 */
	private String StorePath=null;
	
	private Context context=null;
	private BroadcastReceiver sdReceiver;
	/**
	 * Flags from the constructors that decide whether LoadSo registers, and stopService
	 * unregisters, the network and SD-card receivers.
	 */
	private boolean BroadcastReceiver_Net=false;
	private boolean BroadcastReceiver_SD=false;
	/**
	 * When true, startService accepts an already running local service on port 6990 before loading
	 * its own library.
	 */
	private boolean LimitMinUtpVersion=false;
	
	/**
	 * Set through setUseGatewayUtpServer; makes startService probe port 6990 on the Wi-Fi gateway
	 * first.
	 */
	private boolean GatewayUtpServer=false;
	
	MyReceiveClass_Net ReceiverNet;
	
	MyReceiveClass_SD ReceiverSD;
	
	/**
	 * lastModified of the SD-card libutp.so at its last verified copy, or 0 if none; isSDSoChange
	 * compares against it.
	 */
	private long ExtSolastModified=0;
	
	/**
	 * Fixed SD-card folder scanned by LoadSo for utp.conf and libutp.so; unlike getLetvSDPath it
	 * does not check that storage is mounted.
	 */
	private String LetvSDPath="/sdcard/letv";
	/**
	 * Extra query fragment appended to the device info sent to the service: "&jarVersion=N" from
	 * startService plus "&jar_loadso=<path>" after a successful load.
	 */
	private String JarInfo="";
	
	/**
	 * Returns the SD folder only while external storage reports MEDIA_MOUNTED, otherwise null.
	 */
	public String getLetvSDPath(){
		
		boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
		if(sdCardExist){
			return "/sdcard/letv";
		}else{
			return null;
		}
		
	}
	
	
    /**
     * Registered by LoadSo when the network flag is set; each connectivity broadcast re-sends the
     * network type through checkNetworkInfo.
     */
    private class MyReceiveClass_Net extends BroadcastReceiver {

        private ConnectivityManager connectivityManager;
        private NetworkInfo info;

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            	checkNetworkInfo();
            }
        }
    }
    
	/**
	 * Registered by LoadSo when the SD flag is set. On mount it offers the service a cache
	 * directory on the card sized at a quarter of its free space, rounded down in MB; removal only
	 * produces a message.
	 */
	private class MyReceiveClass_SD extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
				String sdpath=intent.getData().getPath();
				try {
					 StatFs statFs = new StatFs(sdpath);
					 float sdFreesize = calculateSizeInMB(statFs);
					 // Example: 1000.0 MB free gives floor(250.0) = 250, so
					 // "cache?dir=<path>&limit=250M" is sent; 300 MB free gives 75, below the 100
					 // MB floor, so nothing is sent.
					 int sdSize=(int)Math.floor(sdFreesize/4);
			        ShowMessage("SD卡剩余空间"+sdFreesize+"M");
			        
			        if (sdSize>=100){
				        Apply_UtpParams("cache?dir="+sdpath+"&limit="+sdSize+"M");
				        ShowMessage("SD卡启用" + sdpath + "<->" + sdSize+"M");
			        }
				} catch (Exception e) {
					e.printStackTrace();
				}
			      
			} else if (intent.getAction().equals(Intent.ACTION_MEDIA_REMOVED) || intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED) 
		 			|| intent.getAction().equals(Intent.ACTION_MEDIA_BAD_REMOVAL)) {
				ShowMessage("SD卡已经移除");
		
			}
		}
	}


	public LeService() {
	}
	
	public LeService(boolean SDBroadcastReceiver,boolean NetBroadcastReceiver,boolean LimitMinUtpVersion){
        BroadcastReceiver_Net=NetBroadcastReceiver;
        BroadcastReceiver_SD=SDBroadcastReceiver;
        this.LimitMinUtpVersion=LimitMinUtpVersion;
    }
	
	/**
	 * Same as the three-flag form with the local-service check turned off.
	 */
	public LeService(boolean SDBroadcastReceiver,boolean NetBroadcastReceiver){
        BroadcastReceiver_Net=NetBroadcastReceiver;
        BroadcastReceiver_SD=SDBroadcastReceiver;
        this.LimitMinUtpVersion=false;
    }
	
	/**
	 * Uses port 6990, no extra params and the default minimum version.
	 */
	public long startService(Context context) throws IOException{
		return startService(context,6990,"");
	}
	
	public long startService(Context context,int port) throws IOException{
		return startService(context,port,"");
	}
	
	public void setUseGatewayUtpServer(boolean use){
		GatewayUtpServer=use;
	}
	
	/**
	 * Holds the three switches read from a conf file; each defaults to true, so an absent or
	 * unreadable file leaves everything enabled.
	 */
	private class CnfValues{
 		public boolean enable_load_updateso=true;
 		public boolean enable_load_manualso=true;
 		public boolean enable_utp=true;
 		public CnfValues(){
 			enable_utp=true;
 			enable_load_updateso=true;
 			enable_load_manualso=true;
 		}
 	}
	
	
	/**
	 * Reads a properties file. A key counts as true only for "true", "on" or "1" in any case; a
	 * missing key also counts as true, and any other text as false. A read failure, including a
	 * missing file, returns all-true defaults.
	 */
	private CnfValues getLoadSoOption(String cnfFile){
		
		CnfValues cnfValues=new CnfValues();
		Properties props= new Properties(); 
		try {
			
			FileInputStream s=new FileInputStream(cnfFile);
			props.load(s);
			s.close();
			
			String strValue=props.getProperty("enable_utp");
			if (strValue==null){
				strValue="true";
			}
			cnfValues.enable_utp=(strValue.equalsIgnoreCase("true")||strValue.equalsIgnoreCase("on")||strValue.equalsIgnoreCase("1"));

			strValue=props.getProperty("enable_load_updateso");
			if (strValue==null){
				strValue="true";
			}
			cnfValues.enable_load_updateso=(strValue.equalsIgnoreCase("true")||strValue.equalsIgnoreCase("on")||strValue.equalsIgnoreCase("1"));

			strValue=props.getProperty("enable_load_manualso");
			if (strValue==null){
				strValue="true";
			}
			cnfValues.enable_load_manualso=(strValue.equalsIgnoreCase("true")||strValue.equalsIgnoreCase("on")||strValue.equalsIgnoreCase("1"));
		
		} catch (IOException e) { 
			ShowMessage(e.getMessage()); 
		}
		
		return cnfValues;
	}
	
	public long startService(Context context,int port,String Params) throws IOException{
		// Builds the param string as "&port=<port>&<Params>", e.g. port 7000 with "a=b" gives
		// "&port=7000&a=b"; LoadSo later prefixes "data_dir=<StorePath>&".
		return startService(context,"&port="+String.valueOf(port)+"&"+Params,0);
	}
	
	public long startService(Context context,String Params) throws IOException{
		return startService(context,Params,0);
	}
	
	/**
	 * Returns -1 on failure or when utp is disabled, 0 when an external service (gateway or local)
	 * is used, and otherwise the native handle from LoadSo.
	 */
	public long startService(Context context,String Params,int MinUtpVersion)  throws IOException{
		S_context=context;
		this.context=context;
		S_Params=Params;
		UtpHost="127.0.0.1";
		
    	Log.d("UtpApi","UtpSdkVersion:"+String.valueOf(JarVersion));

    	JarInfo="&jarVersion="+String.valueOf(JarVersion);
    	// StorePath must be set before getMinUtpVersion, which reads so_update.conf from it.
    	StorePath = this.context.getDir("datas", Context.MODE_PRIVATE).getPath();
    	Log.d("UtpApi","getMinUtpVersion");
    	S_MinUtpVersion=getMinUtpVersion(MinUtpVersion);
    	Log.d("UtpApi","MinUtpVersion:"+S_MinUtpVersion);
    	Log.d("UtpApi","LimitMinUtpVersion:"+this.LimitMinUtpVersion);
    	
    	long ghandle=-1;
    	
    	// Gateway probe: CheckUtpSvr returns 0 when the gateway service answers with a high enough
    	// version, which makes UtpHost point at the gateway with port 6990.
    	String GatewayIP="";
    	if(GatewayUtpServer){
	    	GatewayIP=getGatewayIPAddress(context);
	    	ghandle=CheckUtpSvr(GatewayIP+":6990");
    	}
    	
    	// ghandle stays -1 when the gateway probe is off or fails, so execution falls through to
    	// the local paths.
    	if (ghandle>=0){
    		UtpHost=GatewayIP;
    		UtpPort=6990;
    		return ghandle;
    	}else{
	    	if (LimitMinUtpVersion){
	    		// A running local service on 6990 with an adequate version is reused (return 0);
	    		// otherwise the own library is loaded and its version and port replace the probed
	    		// values.
	    		long rhandle=CheckUtpSvr("127.0.0.1:6990");
	    		if(rhandle==-1){
	    			rhandle=LoadSo(S_context,S_Params);
	    			if(rhandle==-1){
	    				return rhandle;
	    			}
	    			UtpVersionString= accaGetVersionString();
	    			UtpVersionNumber = accaGetVersionNumber();
	    			ShowMessage("内置utp已启动 port:"+ accaGetServicePort(ServiceHandle));
	    		}
	    		return rhandle;
	    	}else{
	    		return LoadSo(context,Params);
	    	}
    	}
	}

	/**
	 * Loads the native library and starts the service. It first clears stale files after an app or
	 * jar upgrade, then imports the SD-card conf and library and picks the conf, with the SD copy
	 * winning over so_update.conf. The library is chosen in the order manual copy, downloaded
	 * libutp.so, bundled copy. After loading, it starts the service, sends device info, resets and
	 * registers the receivers and reports the network type.
	 */
	private long LoadSo(Context context,String Params){
		
		String soPath="";
		long Handle=0;
		Log.d("UtpApi","StartLoadSo.....");
		
		// Must run before any file checks, so that a downloaded libutp.so or so_update.conf left
		// from an older app or jar version is deleted rather than loaded.
		VersionChanged();
		
		CnfValues cnfValues= new CnfValues();		
		
		File utpCnf=new File(StorePath+File.separator+"utp_manual.conf");
		File utp_manualSo=new File(StorePath+File.separator+"libutp_manual.so");
		
		boolean isReadCnf=false;
		
		Log.d("UtpApi","sdcard.");
		if(LetvSDPath!=null){
			File extCnf=new File(LetvSDPath+File.separator+"utp.conf");
			if (extCnf.exists()){
				// The SD conf is used only when the copy's MD5 matched; in that case
				// so_update.conf is ignored below.
				if(copyFileTo(LetvSDPath+File.separator+"utp.conf",StorePath+File.separator+"utp_manual.conf")){
					cnfValues=getLoadSoOption(StorePath+File.separator+"utp_manual.conf");
					isReadCnf=true;
				}
			}
			
			File extSo=new File(LetvSDPath+File.separator+"libutp.so");
			if (extSo.exists()){
				Log.d("UtpApi","copy  "+LetvSDPath+File.separator+"libutp.so");
				// Recording lastModified only after a verified copy lets isSDSoChange detect a
				// newer file on the card.
				if(copyFileTo(LetvSDPath+File.separator+"libutp.so",StorePath+File.separator+"libutp_manual.so")){
					Log.d("UtpApi","end copyfile.");
					ExtSolastModified=extSo.lastModified();
				}
			}
		}
		
		Log.d("UtpApi","readCnf.");
		if (isReadCnf==false){
			File so_updateCnf=new File(StorePath+File.separator+"so_update.conf");
			if(so_updateCnf.exists()){
				cnfValues=getLoadSoOption(StorePath+File.separator+"so_update.conf");
			}
		}
		
		Log.d("UtpApi","enable_utp:"+cnfValues.enable_utp);

		// enable_utp=false from the chosen conf stops here with -1 before any library is loaded.
		if (cnfValues.enable_utp==false){
			Log.d("UtpApi","Do not use UTP...");
			return -1;
		}
		
		Log.d("UtpApi","enable_load_manualso: "+cnfValues.enable_load_manualso);
		Log.d("UtpApi","enable_load_updateso: "+cnfValues.enable_load_updateso);
		
    	// Example: with enable_load_manualso=false and both files present, libutp.so from
    	// StorePath is chosen; with both switches false the bundled library is used.
    	if (cnfValues.enable_load_manualso && utp_manualSo.exists()){
    		soPath=StorePath+File.separator+"libutp_manual.so";
    	}else{
    		
    		File updateSoFile=new File(StorePath+File.separator+"libutp.so");
    		if (cnfValues.enable_load_updateso && updateSoFile.exists()){
    			soPath=StorePath+File.separator+"libutp.so";
    		}else{
    			
    			// Bundled case: when the asset libutp.so.nav exists it is copied or unzipped to
    			// libutp_Native.so and loaded by path; otherwise soPath is only a label and
    			// System.loadLibrary("utp") does the loading.
    			isIncludeSO=isIncludeNativeSo(context);
    			if (isIncludeSO){
    				soPath=StorePath + File.separator + "libutp_Native.so";
    				AssertFileCopy(soPath);
    			}else{
    				soPath="lib/armeabi/libutp.so";
    			}
    			isNativeSo = true;
    		}
    	}
		
		try {
			
			if (isNativeSo && !isIncludeSO){
				Log.d("UtpApi","loading libutp_Native");
				System.loadLibrary("utp");
			}else{
				Log.d("UtpApi","loading "+soPath);
	        	System.load(soPath);
			}
        	Log.d("UtpApi","run so:"+soPath);
        	JarInfo=JarInfo+"&jar_loadso="+soPath;
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			ShowMessage(e.getMessage());
			if (!isNativeSo){
				isIncludeSO=isIncludeNativeSo(context);
				if (isIncludeSO){
					soPath=StorePath + File.separator + "libutp_Native.so";
					AssertFileCopy(soPath);
				}else{
					soPath="lib/armeabi/libutp.so";
				}
				isNativeSo = true;
        		if (isIncludeSO){
        			try {
            			System.load(StorePath + File.separator + "libutp_Native.so");
            			Log.d("UtpApi","run  so: " + StorePath + File.separator + "libutp_Native.so");
            		} catch (UnsatisfiedLinkError e1) {
            			e1.printStackTrace();
            			return -1;
            		}
        		}else{
        			try {
            			System.loadLibrary("utp");
            			Log.d("UtpApi","run so: libutp_Native.so");
            		} catch (UnsatisfiedLinkError e1) {
            			e1.printStackTrace();
            			return -1;
            		}
        		}
			}else{
				return -1;
			}
		}
        
        ServiceHandle = accaStartServiceWithParams("data_dir="+ StorePath +"&"+ Params);
        Log.d("UtpApi","LeService Handle -> "+ServiceHandle);
        // Handle values below 1 are reported but not treated as failure; the method continues and
        // returns that value.
        if (ServiceHandle<1)
        {
        	ShowMessage("ServiceHandle:"+ServiceHandle);
        }
        // The version now comes from the loaded library, replacing any value a probe stored.
        UtpVersionString = accaGetVersionString();
        UtpVersionNumber = accaGetVersionNumber();
        
        String mSysinfo=Func.getLetvSystemInfoParams(context);
		ShowMessage("sysinfo:"+mSysinfo);
		
		String dev_params = mSysinfo+JarInfo;
		
        // The combined system info and jar info is Base64-encoded without line breaks so it fits
        // in one query value.
        dev_params=Base64.encodeToString(dev_params.getBytes(),
			    Base64.NO_WRAP);
		Apply_UtpParams("params?dev_info_params="+dev_params);
        
		// Disables the component entries for both receiver classes before registering fresh
		// dynamic instances; all failures are ignored.
		try {
			UnReceiverComponent(MyReceiveClass_Net.class);
        	UnReceiverComponent(MyReceiveClass_SD.class);
		} catch (Exception e) {
			
		}
        
        if(BroadcastReceiver_Net){
	        IntentFilter mFilter = new IntentFilter();
	        mFilter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
	        ReceiverNet = new MyReceiveClass_Net(); 
	        try {
				context.registerReceiver(ReceiverNet, mFilter);
			} catch (Exception e) {
				
			}
        }

        if(BroadcastReceiver_SD){
	        IntentFilter intentFilter = new IntentFilter();  
	        //注册广播
	        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);  
	        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);  
	        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);  
	        intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);  
	        intentFilter.addDataScheme("file");  
	        
	        ReceiverSD = new MyReceiveClass_SD();
	        //注册
	        try {
				context.registerReceiver(ReceiverSD, intentFilter); 
			} catch (Exception e) {
				
			}
        }
		// Sends the current network type right away rather than waiting for a broadcast.
		checkNetworkInfo();
	
		Handle=ServiceHandle;
		
		return Handle;
	}
	
	/**
	 * Returns the asset's byte count as reported by available() on a fresh stream, or 0 when it
	 * cannot be opened; used only as a size check.
	 */
	private long getAssertFileSize(Context mContext,String filename){
		InputStream inStream;
		try {
			inStream = mContext.getAssets().open(filename);
			long size=inStream.available();
			inStream.close();
			return size;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Recreates libutp_Native.so in StorePath when it is missing or its length differs from the
	 * asset libutp.so.nav. The argument is overwritten, so the target is always that fixed path.
	 */
	private void AssertFileCopy(String soPath) {			
			soPath=StorePath + File.separator + "libutp_Native.so";
			File so_Native=new File(StorePath + File.separator + "libutp_Native.so");
			
			
			long libsize=getAssertFileSize(context,"libutp.so.nav");
			
			Log.d("UtpApi","length: libutp_Native: "+so_Native.length());
			Log.d("UtpApi","length: libutp.so.nav: "+libsize);
			if (!so_Native.exists() || so_Native.length()!=libsize) {
				Log.d("UtpApi","start copyNativeSo.");
				AutoCopyAssetNativeFile(context,StorePath);
				Log.d("UtpApi","end copyNativeSo.");
			}
	}
    
	
	public long getVersionNumber() {
        return UtpVersionNumber;
    }

    public String getVersionString() {
        return UtpVersionString;
    }

    /**
     * Native port while a native handle is live, otherwise UtpPort; Apply_UtpParams and
     * ReportLogThread build their URLs from this.
     */
    public long getServicePort() {
    	if (ServiceHandle>0){
    		return accaGetServicePort(ServiceHandle);
    	}else{
    		return UtpPort;
    	}
    }
    
    public String getServiceHost() {
        return UtpHost;
    }
	
    /**
     * Unregisters receivers according to the flags, ignoring errors such as a receiver never
     * registered because LoadSo exited early, then stops the native service. Returns 0 when no
     * native handle exists.
     */
    public long stopService() {
    	try{
    		if(BroadcastReceiver_Net){
    			context.unregisterReceiver(ReceiverNet);
    		}
    	}catch(Exception e){}
    	try{
    		if(BroadcastReceiver_SD){
    			context.unregisterReceiver(ReceiverSD);
    		}
    	}catch(Exception e){}
    	
    	if (ServiceHandle>0){
    		return accaStopService(ServiceHandle);
    	}
    	return 0;
    }
    
    public long getServiceHandle(){
    	return ServiceHandle;
    }
    
    /**
     * Sends the "removeall" control command; the request runs in the background and its result is
     * ignored.
     */
    public void memoryRecovery(){
    	Apply_UtpParams("removeall");
    }
    
    /**
     * True when the SD-card libutp.so differs from the last copied one: its timestamp changed, or
     * it vanished after a copy was recorded. A file that exists when none was ever copied also
     * counts, since its timestamp differs from 0.
     */
    public boolean isSDSoChange(){
    	if(LetvSDPath==null)
    		return false;
    	
    	File fupso=new File(LetvSDPath+File.separator+"libutp.so");
    	if((fupso.exists() && ExtSolastModified!=fupso.lastModified()) || (!fupso.exists() && ExtSolastModified!=0)){
    		return true;
    	}else{
    		return false;
    	}
    }
    
    /**
     * 拷贝文件到目的目录
     *
     * @param strInFileName
     *            输入文件名（全路径）
     * @param strOutFileName
     *            输出文件名（全路径）
     */
    private boolean copyFileTo(String strInFileName, String strOutFileName) {
        // Copies in 1 KiB chunks, then verifies by comparing the MD5 of both files through
        // Func.fileToMD5; a mismatch deletes the target and returns false. Any I/O error also
        // returns false.
        InputStream inStream = null;
        
        try {
            inStream = new FileInputStream(strInFileName);
            OutputStream outStream = new FileOutputStream(strOutFileName);
            byte[] buffer = new byte[1024];
            int length = 0;

            while ((length = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, length);
            }

            // 刷新此缓冲的输出流
            outStream.flush();
            inStream.close();
            outStream.close();
            
            String InMD5=Func.fileToMD5(strInFileName);
            String OuMD5=Func.fileToMD5(strOutFileName);
            if(!InMD5.equals(OuMD5)){
            	File tm =new File(strOutFileName);
            	tm.delete();
            	return false;
            }
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Exact, case-sensitive linear search; an empty list gives false.
     */
    private boolean indexoflist(String[] list,String str){
    	for (String file : list) {
			if (file.equals(str)){
				return true;
			}
		}
    	return false;
    }
    
    /**
     * True only when the root asset list has libutp.so.nav; a listing error leaves the list empty
     * and gives false.
     */
    private boolean isIncludeNativeSo(Context mContext){
    	String[] list = new String[0];
		try {
			list = mContext.getAssets().list("");
		} catch (IOException e) {
			e.printStackTrace();
		}
    	return indexoflist(list,"libutp.so.nav");
    }
    
    /**
     * Prefers the zip asset libutp_Native.so.zip, unpacked into outputDirectory with overwrite.
     * Without it, the libutp.so.nav parts, which may be split, are joined into libutp_Native.so.
     * Errors are only logged.
     */
    private void AutoCopyAssetNativeFile(Context mContext,String outputDirectory){
		String[] list = new String[0];
		try {
			list = mContext.getAssets().list("");
		} catch (IOException e) {
			e.printStackTrace();
		}
		String strZipFile="libutp_Native.so.zip";
		String strOutFileName="libutp_Native.so";
    	if (!indexoflist(list,strZipFile)){
    		try {
    			copyAssetFileTo(mContext,"libutp.so.nav",outputDirectory,strOutFileName);
    		} catch (Exception e1) {
    			Log.d("UtpApi","copyNative error:"+e1.getMessage());
    		}
    	}else{
    		try {
				UnzipAssets(mContext,strZipFile,outputDirectory,true);
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("UtpApi","UnZip Native error:"+e.getMessage());
			}
    	}
    }
    
    /**
     * 将资源文件，拷贝到输出目录
     * @param mContext
     * @param strAssetFileName 资源文件名称
     * @param outputDirectory 输出目录
     * @param strOutFileName 自定义输出文件名
     * @throws IOException
     */
    private void copyAssetFileTo(Context mContext,String strAssetFileName,String outputDirectory, String strOutFileName) throws IOException
    {
        String[] list=null;
        int i=-1;
        int r=0;
        InputStream inStream = null;
        OutputStream outStream = null;
        //创建输出文件
        File DBFile = new File(outputDirectory, strOutFileName);
        // Opening the stream creates or truncates the file, so the target always starts empty.
        outStream = new FileOutputStream(DBFile);//开始复制
        DBFile.createNewFile();
        byte[] buffer = new byte[1024];
        
        list = mContext.getAssets().list("");
        
        // 依次拼接 name、name.001、name.002 ... 直到找不到下一个分片
        boolean finded=false;
        // i starts at -1, so the first pass uses the bare name and later passes use .001, .002 and
        // so on. The loop always reaches .001, then stops at the first missing part. Example:
        // name, name.001 and name.002 present, name.003 absent: all three are appended in order
        // and the loop ends at i=3.
        do{
        	String asFileName="";
        	if (++i>0) {
        		asFileName=strAssetFileName+String.format(".%03d",i);
        	}
        	else {
        		asFileName=strAssetFileName;
	        }
        	
        	finded=indexoflist(list,asFileName);
        	if (finded){
	        	inStream = mContext.getAssets().open(asFileName);
	        	Log.d("UtpApi","copy: "+asFileName);
	        	while( (r= inStream.read(buffer))!=-1){  
	        		outStream.write(buffer,0,r);
	        	} 
	        	inStream.close();
        	}
        }while(i<=0 || finded);
        outStream.flush();
        outStream.close();
    }

    /**
	 * 解压缩assets中的文件夹
	 * 
	 * @param context
	 * @param assetName
	 * @param outputDirectory
	 * @param isReWrite
	 * @throws IOException
	 */
	public void UnzipAssets(Context context, String assetName, String outputDirectory, boolean isReWrite)
			throws IOException {

		// 创建解压目标目录
		File file = new File(outputDirectory);
		// 创建输出目录
		if (!file.exists()) {
			file.mkdirs();
		}
		Log.d("UtpApi","Unzip: "+assetName);
		// 打开压缩文件
		InputStream inputStream = context.getAssets().open(assetName);
		// Entries are handled in stream order; a directory entry is created with mkdir, so its
		// parent must already exist from an earlier entry or be the output directory.
		ZipInputStream zipInputStream = new ZipInputStream(inputStream);
		
		// 读取一个进入点
		ZipEntry zipEntry = zipInputStream.getNextEntry();
		byte[] buffer = new byte[1024 * 4];
		// 解压时字节计数
		int count = 0;
		// 如果进入点为空说明已经遍历完所有压缩包中文件和目录
		while (zipEntry != null) {
			// 如果是一个目录
			if (zipEntry.isDirectory()) {
				file = new File(outputDirectory + File.separator + zipEntry.getName());
				// 文件需要覆盖或者是文件不存在
				if (isReWrite || !file.exists()) {
					file.mkdir();
				}
			} else {
				// 如果是文件
				file = new File(outputDirectory + File.separator + zipEntry.getName());
				// 文件需要覆盖或者文件不存在，则解压文件
				if (isReWrite || !file.exists()) {
					// With isReWrite true, any existing file is deleted and rewritten; with false,
					// existing files are kept and getNextEntry skips their data.
					if (file.exists()) {
						file.delete();
					}
					try{  
					   if (!file.createNewFile()) {  
					        System.out.println("File already exists");  
					    }  
					} catch (IOException ex) {  
					   System.out.println (ex);  
					}
					FileOutputStream fileOutputStream = new FileOutputStream(file);
					int sz = 0;

			         byte[] zbuffer = new byte[32*1024];
			         int ch;
					// read returns -1 at the end of the current entry, not of the whole archive,
					// so each file receives only its own bytes.
					while((ch = zipInputStream.read(zbuffer)) != -1) {  
						fileOutputStream.write(zbuffer, 0, ch);
					    fileOutputStream.flush();
					} 
					
					fileOutputStream.close();
				}
			}
			zipEntry = zipInputStream.getNextEntry();
		}
		zipInputStream.close();
	}
    
    // 判断网络状况
    private void checkNetworkInfo(){
        // Maps the platform's connection types 1, 9 and 0 (Wi-Fi, Ethernet, mobile) to codes 3, 1
        // and 2; no network or any other type sends 0. Runs at start and on every connectivity
        // broadcast.
        Integer NetType=0;
        
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        String NetName="无网络";
        if (info != null && info.isAvailable()) { 
            NetName=info.getTypeName();
            switch (info.getType()) {
	            case 1:{
	            	NetType=3;
	            	break;
	            }
	            case 9:{
	            	NetType=1;
	            	break;
	            }
	            case 0:{
	            	NetType=2;
	            	break;
	            }
	            default:{
	            	NetType=0;
	            	break;
	            }
            }
        }
        ShowMessage("UTP 检测到当前网络："+NetName);
        Apply_UtpParams("params?set_net_type="+NetType);
    }
    
    /**
     * Always logs; a toast is shown only when Func.IsInstallPackage reports the
     * com.letv.pp.manager package installed. Posting to the main looper lets receivers and worker
     * threads call it.
     */
    private void ShowMessage(String message){
		Log.d("UtpApi",message);
		if (!Func.IsInstallPackage(context, "com.letv.pp.manager")){
			return;
		}
		Handler handler = new Handler(Looper.getMainLooper());  
	     handler.post(new Runnable() {
	            public void run() {
	            	 Toast.makeText(context.getApplicationContext(), message,Toast.LENGTH_LONG).show();
	            }  
	     });
	}
    
    /**
     * Sends a share record with app id, user id and uploaded size through LetvManager.
     */
    private void ReportLog_Share(String appid,String userid,long size){
    	new LetvManager(context).onReportLog("msgtype=share&app_id="+appid+"&user_id="+userid+"&size="+size);
    }
    
    /**
     * Waits 10 s, reads the service's /state/all JSON and reports the app block's app_id,
     * user_account and total_payload_p2p_size. Message 10 then starts the next thread, so
     * reporting repeats about every 10 s. Missing fields only skip the report, but an exception
     * before the send ends the cycle.
     */
    public  class ReportLogThread extends Thread{
    	@Override 
        public void run() {
            try {
            	ReportLogThread.sleep(1000*10);
            	
            	String Json_Str = Func.downloadString("http://127.0.0.1:"+ getServicePort() +"/state/all?format=json");
				JSONObject obj = new JSONObject(Json_Str);
				try{
					String app_id = obj.getJSONObject("state").getJSONObject("app").getString("app_id");
					String user_id = obj.getJSONObject("state").getJSONObject("app").getString("user_account");
					long upload_size = obj.getJSONObject("state").getJSONObject("app").getLong("total_payload_p2p_size");

					ReportLog_Share(app_id,user_id,upload_size);

				}catch(Exception e2){
				}
				
            	
            	mmHandler.sendEmptyMessage(10);
			} catch (Exception e) {
			}
        }
    }
    
	/**
	 * In msg:
	 * 0 -> LoadSo
	 * 1 -> 使用rom utp
	 * 10 -> 启动ReportLogThread
	 */
	private Handler mmHandler = new Handler()    {
		// mmHandler uses the no-argument Handler constructor, so it binds to the Looper of the
		// thread that constructs LeService, and that thread must have one. Case 10 falls through
		// into default, which only breaks.
		public void handleMessage(Message msg) 
		{ 
			switch(msg.what) { 
				case 0:{
			    	// Case 0 is sent by CheckUtp_bak when the probed version is too low or the
			    	// probe fails; it loads the own library on this handler's thread.
			    	ShowMessage("rom Utp版本"+UtpVersionNumber+"< "+S_MinUtpVersion+" 开始启动内置Utp");
			    	
					long handle=LoadSo(S_context,S_Params);
					
					UtpVersionString= accaGetVersionString();
					UtpVersionNumber = accaGetVersionNumber();
					break;
				} 
				case 1:{
					//使用rom utp
					ShowMessage("使用rom utp");
					UtpPort=6990;
					break;
				}
				case 10:{
					new Thread(new ReportLogThread()).start();
				}
				default:
					break;
			} 
		}
	};
	
	/**
	 * Uses defMinVer, or DefLimitMinUtpVersion when that is 0, unless so_update.conf has
	 * jar_min_utp_version. That value wins after trimming and removing dots, so " 1.2.3 " becomes
	 * 123. A value that is still not a number throws NumberFormatException out of startService.
	 */
	private int getMinUtpVersion(int defMinVer){
		int mVer=0;
		if(defMinVer==0){
			mVer=DefLimitMinUtpVersion;
		}else{
			mVer=defMinVer;
		}
		
		String strValue=getUpdateConfValue("jar_min_utp_version");
		mVer=(strValue==null) ? mVer : Integer.valueOf(strValue.trim().replace(".",""));
		
		return mVer;
	}
	
	/**
	 * Returns the raw value of key from StorePath/so_update.conf, or null when the file or key is
	 * absent or reading fails.
	 */
	public String getUpdateConfValue(String key){
		//读取so_update.conf中的内容
		
		File so_updateCnf=new File(StorePath+"/so_update.conf");
		if(so_updateCnf.exists()){
			Properties props= new Properties(); 
			try {
				FileInputStream s=new FileInputStream(StorePath+"/so_update.conf");
				props.load(s);
				s.close();
				String strValue=props.getProperty(key);
				return strValue;
			} catch (IOException e) { 
				e.printStackTrace(); 
			}
		}else{
			return null;
		}
		return null;
	}
    
    /**
     * The request runs on a separate thread because the platform forbids network I/O on the main
     * thread, but join makes the call blocking. Returns the LoadSo handle when the local service
     * on 6990 is older than S_MinUtpVersion, 0 when it is new enough, and -1 when the response is
     * not the expected JSON.
     */
    private long CheckUtp(){
    	final String[] Json_Str={""};
    	Thread t = new Thread(new Runnable() {
	    	public void run() {
	    		Json_Str[0] = downloadString("http://127.0.0.1:6990/state/current?format=json");
			}
    	});
    	t.start(); 
    	try {
			t.join();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
    	
		try {
			if (Json_Str[0]!=null){
				JSONObject obj = new JSONObject(Json_Str[0]);
				UtpVersionString = obj.getJSONObject("state").getJSONObject("app").getString("version");
				UtpVersionNumber=Integer.valueOf(UtpVersionString.replace(".", ""));
			}
			
			if (UtpVersionNumber<S_MinUtpVersion){
				ShowMessage("rom Utp版本"+UtpVersionNumber+"< "+S_MinUtpVersion+" 开始启动内置Utp");
				long handle=LoadSo(S_context,S_Params);
				
				UtpVersionString= accaGetVersionString();
				UtpVersionNumber = accaGetVersionNumber();
				
				ShowMessage("内置utp已启动 port:"+ accaGetServicePort(ServiceHandle));
				return handle;
			}else{
				ShowMessage("使用rom utp port:6990");
				UtpPort=6990;
				return 0;
			}
			
		} catch (Exception e) {
			return -1;
		}
    }
	
    private long CheckUtpSvr(String host){
    	Log.d("UtpApi","Check Utp Svr:"+host);
    	final String[] Json_Str={""};
    	Thread t = new Thread(new Runnable() 
	    	{
	    		public void run()
	    		{
	    			Json_Str[0] = downloadString("http://"+host+"/state/current?format=json");
				}
	    	});
    	t.start(); 
    	try {
			t.join();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		try { 
			
			if (Json_Str[0]!=null){
				JSONObject obj = new JSONObject(Json_Str[0]);
				UtpVersionString = obj.getJSONObject("state").getJSONObject("app").getString("version");
				UtpVersionNumber=Integer.valueOf(UtpVersionString.replace(".", ""));
			}

			if (UtpVersionNumber<S_MinUtpVersion){
				ShowMessage(host+" Utp版本"+UtpVersionNumber+"< "+S_MinUtpVersion);
				return -1;
			}else{
				ShowMessage("UTP Use -> "+host);
				UtpPort=6990;
				return 0;
			}

		} catch (Exception e) {
			return -1;
		}
    }
    
    /**
     * Non-blocking variant of CheckUtp: the probe runs on its own thread and the outcome goes to
     * mmHandler as message 0 (load own library) or 1 (use port 6990).
     */
    private void CheckUtp_bak(){
		new Thread(new Runnable() 
    	{
    		public void run()
    		{
    			try { 
					String Json_Str = downloadString("http://127.0.0.1:6990/state/current?format=json");

					if (Json_Str!=null){
						JSONObject obj = new JSONObject(Json_Str);
						UtpVersionString = obj.getJSONObject("state").getJSONObject("app").getString("version");
						UtpVersionNumber=Integer.valueOf(UtpVersionString.replace(".", ""));
					}
					if (UtpVersionNumber<S_MinUtpVersion){
						mmHandler.sendEmptyMessage(0);
					}else{
						mmHandler.sendEmptyMessage(1);
					}

				} catch (Exception e) {
					mmHandler.sendEmptyMessage(0);
				}
    		}
    	}).start();
    }

    
	/**
	 * Connect and read timeouts of 100 ms each make a probe of an absent service fail quickly.
	 * Returns null on any error or on a status other than 200; otherwise returns the body with
	 * each line ended by a newline.
	 */
	public String downloadString(String urlStr){
	  URL url = null;
	  StringBuffer sb = new StringBuffer();
	  String line = null;
	  BufferedReader buffer = null;
	  try{
		   url = new URL(urlStr);
		   HttpURLConnection urlConn = (HttpURLConnection)url.openConnection();
		   if (urlConn==null){
               return null;
		   }
		   urlConn.setUseCaches(false);
           urlConn.setRequestMethod("GET");
           urlConn.setConnectTimeout(100);
           urlConn.setReadTimeout(100);
           if (urlConn.getResponseCode() != 200) {
               return null;
           }
		   buffer = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
		
		   while ((line = buffer.readLine()) != null){
		     sb.append(line+"\n");    
		   }  
	  }catch (IOException e){
	     e.printStackTrace();
	     return null;
	  }catch (Exception e){
	     e.printStackTrace();
	     return null;
	  }finally{
	   try{
	    if (buffer != null)
	     buffer.close();
	   }catch (IOException e){
		   
	   }
	 }
	 return sb.toString();
	}
    
    
	
	/**
	 * Sets the manifest component state of cls to disabled without killing the app; all errors are
	 * ignored.
	 */
	private void UnReceiverComponent(Class<?> cls){
		try {
			PackageManager pm = context.getPackageManager();
			ComponentName comptName;
			comptName = new ComponentName(context, cls);
			pm.setComponentEnabledSetting(comptName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		} catch (Exception e) {
		}
	}
	
	
	/**
	 * Compares the app versionCode and JarVersion with the values stored in default
	 * SharedPreferences, which read 0 on first run. On any difference it deletes so_update.conf,
	 * libutp_Native.so and libutp.so from StorePath and stores the new pair. The manual copies are
	 * kept.
	 */
	private void VersionChanged(){
		try {
			PackageInfo manager=context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			SharedPreferences Options=PreferenceManager.getDefaultSharedPreferences(context);
			int LastVer=Options.getInt("app.LastVer", 0);
			int LastJarVer=Options.getInt("app.LastJarVer", 0);
			
			if(LastVer!=manager.versionCode || LastJarVer!=JarVersion){
				File file_update_conf=new File(StorePath + File.separator + "so_update.conf");
				if(file_update_conf.exists()){
					file_update_conf.delete();
				}
				
				File file_Native_so=new File(StorePath + File.separator + "libutp_Native.so");
				if(file_Native_so.exists()){
					file_Native_so.delete();
				}
				
				File file_libutp_so=new File(StorePath + File.separator + "libutp.so");
				if(file_libutp_so.exists()){
					file_libutp_so.delete();
				}
			
				SharedPreferences.Editor ed=Options.edit();
				ed.putInt("app.LastVer", manager.versionCode);
				ed.putInt("app.LastJarVer", JarVersion);
				ed.commit();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Free space in MB, computed as available blocks times block size over 1 MiB in float.
	 * Example: 256000 blocks of 4096 bytes give 256000 × 0.00390625 = 1000.0.
	 */
	private float calculateSizeInMB(StatFs stat) {
		  if (stat != null) {
		    int blockCount = stat.getAvailableBlocks();
		      return blockCount * (stat.getBlockSize() / (1024.0f * 1024.0f));
		  }
		  return 0.0f;
	}

	/**
	 * Casting to long before multiplying keeps large volumes from overflowing int.
	 */
	private static long getAvailableSize(String path) {    
	    StatFs fileStats = new StatFs(path);  
	    fileStats.restat(path);  
	    return (long) fileStats.getAvailableBlocks() * fileStats.getBlockSize();  
	} 
	
	/**
	 * Free bytes on /data.
	 */
	public static long getSystemAvailableSize() {  
		  
	    return getAvailableSize("/data");    
	        
	}
	
	
	/**
	 * Reads the DHCP gateway from Wi-Fi and formats it as dotted IPv4 text.
	 */
	public static String getGatewayIPAddress(Context ctx) {
		
	WifiManager wifi_service=(WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
	DhcpInfo details = wifi_service.getDhcpInfo();
	return Formatter.formatIpAddress(details.gateway);
	}
	
	@SuppressWarnings("unchecked")
	private void Apply_UtpParams(final String Params){
		new Thread(new Runnable() 
    	{
    		@SuppressWarnings("deprecation")
			public void run()
    		{
    			
    			HttpClient client = new DefaultHttpClient();
    			
    			try {
    				HttpGet request = new HttpGet(new URI("http://127.0.0.1:"+ getServicePort() +"/control/"+Params));
					client.execute(request);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					client.getConnectionManager().shutdown();
				}
    			
    		}
    	}).start();
		
		
	}
	
	
	/**
	 * Provided by the library loaded in LoadSo; calling one before a successful load throws
	 * UnsatisfiedLinkError.
	 */
	private native long accaStartService(int nPort);

    private native long accaStopService(long nHandle);

    private native long accaGetServicePort(long nHandle);

    private native long accaGetVersionNumber();

    private native String accaGetVersionString();

    private native long accaStartServiceWithParams(String strParams);

    private native long accaStartServiceWithCommandline(String strParams);

    private native long accaStartServiceWithConfigFile(String strParams);
	
}
