/*
 * Chooses, extracts and loads a native service library on Android, then starts the service with a
 * query-style parameter string built from the app's private "datas" directory and a port. The
 * library comes from the first available of three files: a manual copy taken from external
 * storage, a downloaded update, or a copy extracted from the APK assets. When the minimum-version
 * check is enabled, a service already listening on localhost port 6990 is asked for its version
 * first, and the bundled library is loaded only when that version is too low. Settings reach the
 * running service as HTTP GET requests to its /control/ endpoint, sent on background threads, for
 * device info, network type and cache location. startService must run first because it sets the
 * context and directory every other method uses; stopService unregisters receivers and stops the
 * native instance.
 */
package com.letv.pp.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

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

	/**
	 * Minimum acceptable version as a digits-only number, resolved by getMinUtpVersion during
	 * startService.
	 */
	private int   S_MinUtpVersion=0;
	/**
	 * Version of whichever service is in use: parsed from the localhost state reply, or read from
	 * the loaded library after LoadSo.
	 */
	private long  UtpVersionNumber=0;
	/**
	 * Port reported by getServicePort when no native handle exists; set to 6990 only when an
	 * already running service is used.
	 */
	private int   UtpPort = 0;
	private String UtpVersionString="";
	public  String getLetvSDPath()
	{ 
		String LetvSDPath=null;
		// External storage is used only when mounted; otherwise the result is null, so LoadSo
		// skips the external config and library and isSDSoChange returns false.
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
		if(sdCardExist) 
		{
			String spath=Environment.getExternalStorageDirectory().getPath()+File.separator+"letv";
			File sfpath=new File(spath);
			if (sfpath.exists())
			{
				
			}
			else
			{
				LetvSDPath=spath; 
			}
		} 
		return LetvSDPath;
	};
	/**
	 * Set once the bundled asset library is chosen or used as the fallback; it decides whether a
	 * failed load is retried with the bundled copy.
	 */
	private boolean isNativeSo=false;
	/**
	 * Handle returned by the native start call; values below 1 mean no usable native instance,
	 * which getServicePort and stopService check.
	 */
	private long ServiceHandle=0;
	private String StorePath=null;
	private Context S_context;
	private int S_port;
	private String S_Params;	
	private Context context=null;
	private boolean BroadcastReceiver_Net=false;
	private boolean BroadcastReceiver_SD=false;
	private String LetvSDPath=null;
	
	private boolean LimitMinUtpVersion=false;
	/**
	 * Timestamp of the external library when it was last copied; 0 means none was seen, which
	 * isSDSoChange relies on.
	 */
	private long    ExtSolastModified=0;
	private int    DefLimitMinUtpVersion=643;  //最低utp版本	 
	public LeService(){}
	/**
	 * The two receiver flags decide whether LoadSo registers the connectivity and media receivers;
	 * the third flag turns on the minimum-version check against the service at port 6990.
	 */
	public LeService(boolean SDBroadcastReceiver,boolean NetBroadcastReceiver,boolean LimitMinUtpVersion)
	{
		this.BroadcastReceiver_Net=NetBroadcastReceiver;
		this.BroadcastReceiver_SD=SDBroadcastReceiver;
		this.LimitMinUtpVersion=LimitMinUtpVersion;
	};
	public LeService(boolean SDBroadcastReceiver,boolean NetBroadcastReceiver)
	{
		this.BroadcastReceiver_Net=NetBroadcastReceiver;
		this.BroadcastReceiver_SD=SDBroadcastReceiver;
		this.LimitMinUtpVersion=false;
	};
	/**
	 * Defaults are port 6990, no extra parameters and a minimum version of 0, which means the
	 * built-in or configured minimum is used.
	 */
	public long startService(Context context)throws IOException{
		return startService(context,6990,"",0);
	};

	public long startService(Context context,int port)throws IOException{
		return startService(context,port,"",0);
	};

	public long startService(Context context,int port,String Params)throws IOException{
		return startService(context,port,Params,0); 
	};
	
	private String Json_Str=null;
	/**
	 * The context, port and parameters are kept in fields because CheckUtp later calls LoadSo with
	 * them. StorePath must be set before getMinUtpVersion, since that method reads so_update.conf
	 * from it. Returns the native handle, 0 when an already running service is used instead, or -1
	 * on failure.
	 */
	public long startService(Context context,int port,String Params,int MinUtpVersion)throws IOException{

		S_context=context;
		this.context=context;
		S_port=port;
		S_Params=Params;
		StorePath=this.context.getDir("datas", Context.MODE_PRIVATE).getPath();        //取文件路径
		LetvSDPath=getLetvSDPath();                                 //取Sd路径
		
		Log.d("UtpApi","getMinUtpVersion");
		S_MinUtpVersion=getMinUtpVersion(MinUtpVersion); 
		Log.d("UtpApi","MinUtpVersion:"+S_MinUtpVersion);
		if (LimitMinUtpVersion)
		{
			return CheckUtp();
		}
		else
		{
			return LoadSo(context,port,Params);
		}
		
	};
	
	/**
	 * Two switches read from a properties file; both default to true, so a missing or unreadable
	 * file allows every library source.
	 */
	private class CnfValues
	{
		public boolean enable_load_updateso=true;
		public boolean enable_load_manualso=true;
		public CnfValues(){enable_load_updateso=true; enable_load_manualso=true; }; 
	};

	/**
	 * A missing key counts as true; otherwise only "true", "on" or "1", in any case, enable an
	 * option, so "yes" or "off" disable it. If the file can't be opened or read, the exception is
	 * printed and the all-true defaults are returned.
	 */
	private CnfValues getLoadSoOption(String cnfFile)
	{
		FileInputStream s;
		CnfValues cnfValues = new CnfValues();
		Properties props = new Properties();
		try {
			s = new FileInputStream(cnfFile);
			props.load(s);
			s.close();
			String strValue;
			strValue = props.getProperty("enable_load_updateso");        //是否读取updso
			if (strValue == null)  strValue = "true";
			cnfValues.enable_load_updateso = strValue.equalsIgnoreCase("true") 
					|| strValue.equalsIgnoreCase("on")
					|| strValue.equalsIgnoreCase("1");
			strValue = props.getProperty("enable_load_manualso");         //是否读取手动
			if (strValue == null)  strValue = "true";
			
			cnfValues.enable_load_manualso = strValue.equalsIgnoreCase("true") 
					|| strValue.equalsIgnoreCase("on")
					|| strValue.equalsIgnoreCase("1");
		} catch (IOException e) {
			e.printStackTrace();
		}

		
		
		return cnfValues;
		
	};
	
	/**
	 * Runs VersionChanged first so that files left by an older app version are deleted before any
	 * library is chosen. A config on external storage overrides so_update.conf. The library is
	 * picked in this order: manual copy, then update, then bundled. The chosen file is loaded, the
	 * service is started, device info and network type are pushed, and the receivers are
	 * registered.
	 */
	private long LoadSo(Context context,int port,String Params)
	{

		String soPath="";
		Log.d("UtpApi","StartLoadSo.....");		
		VersionChanged();        //检查版本更新，更新了则删除宿主路径的升级配置、升级库和内置库
		CnfValues cnfValues=new CnfValues();	
		File conf_manual=new File(StorePath+File.separator+"utp_manual.conf");
		File So_manual=new File(StorePath+File.separator+"libutp_manual.so");
		
		boolean isReadCnf=false;

		Log.d("UtpApi","sdcard.");	
		if (LetvSDPath!=null)                   //SD路径可用
		{			 
			File extCnf=new File(LetvSDPath+File.separator+"utp.conf");
			if (extCnf.exists())
			{ 

				// The copy lands in the private directory, and the manual copy there is used later
				// even if the external file is removed.
				copyFileTo(LetvSDPath+File.separator+"utp.conf", StorePath+File.separator+"utp_manual.conf");   //复制到宿主目录
				cnfValues = getLoadSoOption(StorePath+File.separator+"utp_manual.conf");                       //取出配置
				isReadCnf = true;
			}
				
			File extSo=new File(LetvSDPath+File.separator+"libutp.so");
			if (extSo.exists())                                      //外部加载库存在
			{

				Log.d("UtpApi","copy libutp.so");	
				copyFileTo(LetvSDPath+File.separator+"libutp.so", StorePath+File.separator+"libutp_manual.so");
				Log.d("UtpApi","end copy libutp.so.");				
				// The timestamp is recorded so isSDSoChange can later tell whether the external
				// library was replaced.
				long  lastModified=extSo.lastModified();    //记录时间戳
				ExtSolastModified=lastModified;
			}			
		}
		
		Log.d("UtpApi","readCnf.");	
		// so_update.conf is consulted only when no external config was found, so an external
		// utp.conf takes precedence.
		if (isReadCnf==false)                     //商店库更新
		{
		    File so_updateCnf=new File(StorePath+File.separator+"so_update.conf");
		    if (so_updateCnf.exists()) 
		    {
		    	cnfValues = getLoadSoOption(StorePath+File.separator+"so_update.conf");
			}
		};
		
		
		if ((cnfValues.enable_load_manualso)&& (So_manual.exists()))       //手动加载先
		{
			soPath=StorePath+File.separator+"libutp_manual.so";	
		}
		else
		{
			File updateSoFile=new File(StorePath+File.separator+"libutp.so");    //自动更新
			if ((cnfValues.enable_load_updateso)&&(updateSoFile.exists()))
			{
				soPath=StorePath+File.separator+"libutp.so";	
			}
			else       //内置
			{
				soPath=StorePath+File.separator+"libutp_Native.so";
				File so_Native=new File(StorePath+File.separator+"libutp_Native.so");
				// The bundled library is extracted from assets only when no copy exists yet;
				// VersionChanged deletes it after an app upgrade so a fresh one is extracted.
				if (so_Native.exists()==false)
				{	
		        	Log.d("UtpApi","start copyNativeSo.");	
		            AutoCopyAssetNativeFile(context,StorePath);              //复制Assets目录的so库
		            Log.d("UtpApi","end copyNativeSo.");	        	
				}
				isNativeSo=true;
			}

		}		


		        try{
		            System.load(soPath);
		 		    Log.d("UtpApi","run so:"+soPath);
		        }
		        catch(UnsatisfiedLinkError ex)
		        {
		         	ex.printStackTrace();
		         	ShowMessage(ex.getMessage());
		     		// A manual or update library that fails to link is replaced by the bundled
		     		// copy, which is re-extracted from assets and loaded; if that load also fails,
		     		// -1 is returned.
		     		if (isNativeSo==false)                            //如果非 本地库则 ，直接复制本地库方式加载
		    		{
		      		  AutoCopyAssetNativeFile(context,StorePath);
		     		  isNativeSo=true;
		      		  try{
		         			System.load(StorePath+File.separator+"libutp_Native.so");
		         			Log.d("UtpApi","run so: libutp_Native.so");
		    			  }catch(UnsatisfiedLinkError ex2){ ex2.printStackTrace(); return -1; }
		    		   }
		          };
		            
		            // With the default arguments this becomes "data_dir=<private dir>&port=6990&",
		            // since the empty Params still follows a trailing "&".
		            ServiceHandle=accaStartServiceWithParams("data_dir="+StorePath+"&port="+port+"&"+Params);
		            Log.d("UtpApi","LeService Handle -> "+ServiceHandle);
		            if (ServiceHandle<1)
		            {
		            	
		            	ShowMessage("ServiceHandle:"+ServiceHandle);
		            };
		            
		            UtpVersionString=accaGetVersionString();
		            UtpVersionNumber=accaGetVersionNumber();
		            
		            String mSysinfo=Func.getLetvSystemInfoParams(context);
		            ShowMessage( "sysinfo:"+mSysinfo );
		            // Apply_UtpParams runs on its own thread and reads the port through
		            // getServicePort, so this call relies on ServiceHandle already being set
		            // above.
		            Apply_UtpParams("params?dev_info_params="+mSysinfo);
		            
		        // Disabling the receivers declared in the manifest leaves only the instances
		        // registered below, which exist only when the matching constructor flags were set.
		        try{UnReceiverComponent(MyReceiveClass_Net.class);UnReceiverComponent(MyReceiveClass_SD.class);}catch(Exception ex2){};                                      //禁用清单中的接收器组件
		        if (BroadcastReceiver_Net)
		        {
		        	IntentFilter mFilter = new IntentFilter();
		            mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		         	ReceiverNet=new MyReceiveClass_Net();
		         	try {context.registerReceiver(ReceiverNet, mFilter);} catch (Exception e) {}
		        };
		        if (BroadcastReceiver_SD)
		        {
		        	IntentFilter intentFilter = new IntentFilter();    
		        	intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);    
		        	intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);    
		        	intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);    
		        	intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);    
		        	// Media broadcasts carry file: URIs, and without this scheme the filter would
		        	// not match them.
		        	intentFilter.addDataScheme("file");    
		        	ReceiverSD=new MyReceiveClass_SD();
		        	try {context.registerReceiver(ReceiverSD, intentFilter);} catch (Exception e) {}
		        };
		        // Sends the current network type once at start-up; later changes arrive through
		        // the connectivity receiver.
		        checkNetworkInfo();
		 		        return ServiceHandle;
		  };		
	
	private void CheckUtp_bak()
	{
		new Thread(new Runnable() {
	   	 public void run() {  				
     		try{	
    			String Json_Str=downloadString("http://127.0.0.1:6990/state/current?format=json");
    			if(Json_Str!=null)
    			{
    				JSONObject obj = new JSONObject(Json_Str);     			     		              
    	
    				UtpVersionString=obj.getJSONObject("state").getJSONObject("app").getString("version");
    				UtpVersionNumber=Integer.valueOf(UtpVersionString.replace(".", ""));
    			}
    			if (UtpVersionNumber<S_MinUtpVersion) //需要启动内部
    				mmHandler.sendEmptyMessage(0);
    			else
    				mmHandler.sendEmptyMessage(1);
  				}catch (Exception e) {
  				mmHandler.sendEmptyMessage(0);
  				}; 
        	 	}	
    			}).start();		
	}
	
 
	
	/**
	 * Fetches the running service's state on a worker thread and polls every 100 ms until it
	 * finishes. If nothing comes back, UtpVersionNumber keeps its earlier value (0 at first),
	 * which falls below any positive minimum and loads the bundled library. If parsing the reply
	 * throws, for example because the version has non-digit text besides dots, -1 is returned.
	 */
	private long CheckUtp()
	{
		
		try{
			  final String[] Json_Str={""};
			  final boolean[] enddn={false};
				new Thread(new Runnable() {
			   	 public void run() {  				
		     		
		    			Json_Str[0]=downloadString("http://127.0.0.1:6990/state/current?format=json");
		    			enddn[0]=true;
				}}).start();
				
				while (enddn[0]==false)
				{
					Thread.sleep(100);
				}
		    			if(Json_Str[0]!=null)
		    			{
		    				JSONObject obj = new JSONObject(Json_Str[0]);     			     		              
		    	
		    				UtpVersionString=obj.getJSONObject("state").getJSONObject("app").getString("version");
		    				// Dots are removed before parsing, so "6.4.3" becomes 643 and is
		    				// compared with S_MinUtpVersion as a plain integer.
		    				UtpVersionNumber=Integer.valueOf(UtpVersionString.replace(".", ""));
		    			}
		    			if (UtpVersionNumber<S_MinUtpVersion) //需要启动内部
		    			{	
		    				ShowMessage("rom Utp版本"+UtpVersionNumber+"< "+S_MinUtpVersion+" 开始启动内置Utp");
		    				long handle=LoadSo(S_context,S_port,S_Params);
		    				// LoadSo returns -1 only when no library could be linked; in that case
		    				// the native version calls below are skipped.
		    				if (handle==-1) return handle;
		    			    UtpVersionString=accaGetVersionString();
		    			    UtpVersionNumber=accaGetVersionNumber();
		    		        
		    				ShowMessage("内置utp已启动 port:"+accaGetServicePort(ServiceHandle));
		    		        return handle;
		    			}
		    			else
		    			{	 
		    				ShowMessage("使用rom utp port:6990");
		    	       		UtpPort=6990;
		    	       		// 0 means no native handle was created here; getServicePort then
		    	       		// reports the fixed port 6990 stored just above.
		    	       		return 0;
		    			}
  				}catch (Exception e) {
  					return -1;
  				}
	}
	
	
    public  long getVersionNumber()
	{
		return UtpVersionNumber;
	}
    
    public  String getVersionString()
	{
		return UtpVersionString;
	}
    
	/**
	 * The loaded instance reports its own port; otherwise this is UtpPort, which is 6990 after
	 * CheckUtp chose the running service and 0 if nothing started.
	 */
	public  long getServicePort()
	{
		if (ServiceHandle>0)
		{
			return accaGetServicePort(ServiceHandle);
		}
		else
		{
			return UtpPort;
		}
	}
 
	
	/**
	 * Unregistering a receiver that was never registered throws, so each attempt is wrapped
	 * separately. The native stop runs only for a positive handle; otherwise 0 is returned.
	 */
	public long stopService(){
		try
		{
		    if (BroadcastReceiver_Net) {
		        	context.unregisterReceiver(ReceiverNet);
		        }
		}catch(Exception e){} ; 

		try
		{
		    if (BroadcastReceiver_SD) {
		        	context.unregisterReceiver(ReceiverSD);
		        	
		    	}
		}catch(Exception e){} ; 
		if (ServiceHandle>0) return accaStopService(ServiceHandle);
		return 0;
	};
	
    public  long getServiceHandle()
	{
		return ServiceHandle;
	}    

    /**
     * Reports no change when the external library still has the timestamp recorded at load time,
     * or when it is absent and none was recorded. Example: the file was absent at start, so 0 was
     * recorded, and it appears later, so this returns true.
     */
    public  boolean isSDSoChange()
	{
    	 if (LetvSDPath==null) {return false;};
    	 
    	 {
             File fupso = new File(LetvSDPath+File.separator+"libutp.so");
             if ((fupso.exists() && (ExtSolastModified==fupso.lastModified())) || ((fupso.exists()==false) && (ExtSolastModified==0))){ 
            	 return false;
             }
             else
            	 return true;
    	 }
    	 
 
	}
   
   /**
    * These bind only after System.load in LoadSo succeeds; calling any of them earlier throws
    * UnsatisfiedLinkError.
    */
   private native long accaStartService(int p);
   private native long accaStartServiceWithParams(String Params);
   private native long accaStartServiceWithConfigFile(String confile);
   private native long accaStartServiceWithCommandline(String commandline);
   private native long accaStopService(long Handle);
   // get acca's version number
   private native long accaGetVersionNumber();
   private native long accaGetServicePort(long Handle);
   
   private native String accaGetVersionString();

   
   /**
    * Copies in 1 KB chunks until read returns -1; failures are only printed, so callers carry on
    * as if the copy succeeded.
    */
   private void copyFileTo(String strInFileName,String strOutFileName)
   {
  		InputStream inStream = null;
		try {
			inStream = new FileInputStream(strInFileName);
	   		OutputStream outStream = new FileOutputStream(strOutFileName);    		
	    		byte[]Buffer = new byte[1024];
	    		int length = 0;
	    		length=inStream.read(Buffer);
				while(   length  >  0){    // 复制文件内容
					outStream.write(Buffer,  0,  length);     
					length =  inStream.read(Buffer);   
				}    
				outStream.flush();   
				inStream.close();   
				outStream.close(); 
		} catch (FileNotFoundException e) {
				e.printStackTrace();
		} catch (IOException e) {
				e.printStackTrace();
		}
		
    };
    /**
     * Exact, case-sensitive match; an empty list always gives false.
     */
    private boolean   indexoflist(String[] list,String str)
    {
    	for (String file : list)
    	{
  		  if (file.equals(str))
  		  {
  			  return true;
  		  }
    	}
    	return false;
    }
 /**
  * Only the asset root is listed; if listing fails, the list stays empty, so the zip is treated as
  * absent and the split-file copy is tried. A zip, when present, is unpacked with overwrite and
  * its entries keep their own names; otherwise the split parts are joined into libutp_Native.so.
  */
 private void  AutoCopyAssetNativeFile(Context mContext,String outputDirectory){
   	 
  		AssetManager am = mContext.getAssets();     	  
  		String[] list=new String[0];
		try {
			list = am.list("");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
  		
      
  	  	String strZipFile="libutp_Native.so.zip";
  	  	String strOutFileName="libutp_Native.so";

  				 if (indexoflist(list,strZipFile)==false)
  				 {        //非 zip方式复制
	      		      String strAssetFileName="libutp.so";   		    
					  {
		    				try{
		    				   copyAssetFileTo(mContext,strAssetFileName,outputDirectory,strOutFileName);
		    				}
		    				catch(Exception e)
		    				{
		    					Log.d("UtpApi","copyNative error:"+e.getMessage());  
		    				}
					  }
  				 }
  				 else
  				 {                //zip方式解包
  	       			try {
						UnzipAssets(mContext,strZipFile,outputDirectory,true);
					} catch (IOException e) {
						e.printStackTrace();
						Log.d("UtpApi","UnZip Native error:"+e.getMessage());
					}
  				 };
  	  return;  
  };
  private void copyAssetFileTo(Context mContext,String strAssetFileName,String outputDirectory,String strOutFileName)throws IOException
  {
  	AssetManager am = mContext.getAssets();     	  
  	String[] list=null;
  	
  	OutputStream outStream = null;
  	// The output file is opened for writing before any part is found, which truncates an existing
  	// copy.
  	File DBFile = new File(outputDirectory,strOutFileName);                    
  	outStream = new FileOutputStream(DBFile);   
    DBFile.createNewFile();

	InputStream inStream = null;
	boolean finded=false;
	int i;
	list = am.list("");
    byte[]Buffer = new byte[1024];
    int length = 0;
	// 依次拼接 name、name.001、name.002 …… 直到找不到下一个分卷
	for (i=0;;i++)
	{
		 String asFileName=strAssetFileName;
		 if (i>0)
			 asFileName=strAssetFileName+ String.format(".%03d",i) ;
		
		finded=indexoflist(list,asFileName);
			 
		if (finded)
		{
			inStream = am.open(asFileName);
			Log.d("UtpApi","copy: "+asFileName);  
			while((length = inStream.read(Buffer)) != -1)     
	    	{  
	          outStream.write(Buffer, 0, length);  
	    	}  
			inStream.close();
		}
		if ((i>0) && (finded==false))
		{
			break;
		}
	};                               
	outStream.flush();   
	outStream.close();   
  };
  
  /**
   * Entry names are appended to outputDirectory as given. With isReWrite false, existing files and
   * directories are skipped; with true, existing files are deleted and rewritten.
   */
  public void UnzipAssets(Context context, String assetName,String outputDirectory, boolean isReWrite) throws IOException { 
	    File file = new File(outputDirectory); 
	    if (!file.exists()) { // 创建文件夹 
	      file.mkdirs(); 
	    } 

	  	  Log.d("UtpApi","Unzip: "+assetName);  
	       InputStream inputStream = context.getAssets().open(assetName);     //读取zip包 
	    // ZipInputSteam 
	    ZipInputStream zipInputStream = new ZipInputStream(inputStream); 
	    // 读取一个进入点 
	    ZipEntry zipEntry = zipInputStream.getNextEntry(); 
	    byte[] buffer = new byte[4096]; 
	    int count=0;
	    // 如果进入点为空说明已经遍历完所有压缩包中文件和目录 
	    while (zipEntry != null) { 
	      // 如果是一个目录 
	      if (zipEntry.isDirectory()) { // 文件需要覆盖或者是文件不存在 
	        // 建立这个目录 
	        file = new File(outputDirectory + File.separator + zipEntry.getName()); 
	        if (isReWrite || !file.exists()) { 
	          file.mkdir(); 
	        } 
	      } else { // 如果是文件 
	        // 文件需要覆盖或者文件不存在，则解压文件 
	        file = new File(outputDirectory + File.separator + zipEntry.getName()); 
	        if (isReWrite || !file.exists()) { 
	          if(file.exists()) 
	            file.delete();
	          
	          
	          try {
	              // Create new empty file,if it doesn't exist yet
	              if (!file.createNewFile()){
	                    System.out.println("File already exists");
	                  } 
	          } catch (IOException ex) {
	                      System.out.println(ex);
	          }           
	          FileOutputStream fileOutputStream = new FileOutputStream(file); 
	          int sz=0;
	    		  byte[]zbuffer = new byte[32768];     
	    		  int ch;
	          while ((ch = zipInputStream.read(zbuffer)) != -1) {     
	             	fileOutputStream.write(zbuffer, 0, ch);
	        	 	fileOutputStream.flush();
	          }    
	          	    		 
	          fileOutputStream.close(); 

	        } 
	        
	      } 
	      zipEntry = zipInputStream.getNextEntry(); 
	    } 
	    // 最后关闭zip输入流 
	    zipInputStream.close(); 
	  } 
   
   
   
    /**
     * The platform types mobile (0), Wi-Fi (1) and Ethernet (9) are sent as 2, 3 and 1; any other
     * type sends 0. No active or unavailable network also sends 0, labelled with the default "no
     * network" text.
     */
    private void checkNetworkInfo() {
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        //检查当前网络
		int net_type=0;
		String NetName="无网络";
		NetworkInfo info = conMan.getActiveNetworkInfo();
		if(info != null && info.isAvailable()) 
		{
			NetName = info.getTypeName();
			switch (info.getType()) 
			{
				case 0:
					net_type=2;
					break;
				case 1:
					net_type=3;
					break;
				case 9:
					net_type=1;
					break;
				default:
					net_type=0;
					break;
			}		
		}		
		ShowMessage("UTP 检测到当前网络："+NetName);
		Apply_UtpParams("params?set_net_type="+net_type    );		
    }
    
    /**
     * Always logs; a toast is shown only when the named package is installed. The toast is posted
     * to the main looper because callers such as downloadString and the worker threads run off the
     * UI thread.
     */
    private void ShowMessage(final String message)
    {
    	Log.d("UtpApi", message);
    	if (!Func.IsInstallPackage(context,"com.letv.pp.manager"))
    	{
    		return;
    	}
    	Handler handler = new Handler(Looper.getMainLooper());
    	handler.post(new Runnable() {
    		public void run() {
    			Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
    		}
    	});
    }
   

    MyReceiveClass_Net ReceiverNet;
    private class MyReceiveClass_Net  extends BroadcastReceiver {
    	private ConnectivityManager connectivityManager;
        private NetworkInfo info;
		@Override
		public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        
	        // Only connectivity broadcasts are handled; each one resends the network type through
	        // checkNetworkInfo.
	        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
		        checkNetworkInfo();
	        }
		       
		}

    }
    
    
    private void Apply_UtpParams(final String Params)
    {
	   	 new Thread(new Runnable() {
	   		 public void run() {
	   	 		  HttpClient client = new DefaultHttpClient();	
				try {
				    HttpGet request = new HttpGet(new URI("http://127.0.0.1:"+
					    getServicePort()+"/control/"+Params));
		   	      	client.execute(request);				    
				}
				catch (Exception e) {
					e.printStackTrace();
				}
	        	 	}	
    			}).start();
    		
    }
    
    MyReceiveClass_SD ReceiverSD;
    /**
     * On mount, a quarter of the free space becomes the cache limit if that is at least 100 MB.
     * Example: 800 MB free gives a limit of "200M"; 399 MB gives floor(99.75)=99, so no cache is
     * set. Removal events only show a message and send nothing to the service.
     */
    private class MyReceiveClass_SD extends BroadcastReceiver { 
     	@Override
    	public void onReceive(final Context context, final Intent intent) { 
    		if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED))
    		{	 		
    			{
    		          try 
    		          { 
    		        	    String sdpath=intent.getData().getPath();
	  	        		    StatFs statFs = new StatFs(sdpath);
		      	            float sdFreesize = calculateSizeInMB(statFs);
		      	            int  sdSize=(int) Math.floor(sdFreesize/4);
		      	            ShowMessage("SD卡剩余空间"+sdFreesize+"M");
		      	            if (sdSize>=100)  //剩余空间的四分之一不少于100M时启用缓存
		      	            {
		      	                Apply_UtpParams("cache?dir="+sdpath+"&limit="+sdSize+"M");
	    		  	            ShowMessage("SD卡启用"+sdpath+"<->"+sdSize+"M");
		      	            }
    		          } 
    		          catch (Exception e)
    		          {
    		                     e.printStackTrace();     
		          } 
    		        
	    				             
                 }
    		}
    		else
     		if (
    			   (intent.getAction().equals(Intent.ACTION_MEDIA_REMOVED))    			
    			|| (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED))
    			|| (intent.getAction().equals(Intent.ACTION_MEDIA_BAD_REMOVAL))
    			)
    		{	
    			ShowMessage("SD卡已经移除"   );
    		};    
    		    		
    	} 
	} 

    /**
     * Multiplies available blocks by block size in MB; for example 1000 blocks of 4096 bytes gives
     * about 3.9 MB. A null argument gives 0.
     */
    private float calculateSizeInMB(StatFs stat){
        if(stat!=null){
          return stat.getAvailableBlocks()*(stat.getBlockSize()/1048576f);
        }
        return 0;
      }
    static private long getAvailableSize(String Path){
        StatFs fileStats = new StatFs(Path);
        fileStats.restat(Path);
        // The block count is widened to long before multiplying, so 1,000,000 blocks of 4096 bytes
        // (about 4.1e9) does not overflow int.
        return (long)fileStats.getAvailableBlocks()*fileStats.getBlockSize();
    }

    // 获取系统的可用存储空间
    static public long getSystemAvailableSize()
    {
        return getAvailableSize("/data");
    }

    /**
     * Uses 100 ms connect and read timeouts, so a service that is not listening fails quickly. Any
     * status other than 200, and any exception, gives null. Each line gets a trailing "\n", so a
     * body of "a" and "b" returns "a\nb\n".
     */
    public String downloadString(String urlStr) {  
    	
        URL url = null;    
        // 利用string buffer接收字符串   
        StringBuffer sb = new StringBuffer();        
        // 用来临时存放每行读取到的字符串   
        String line = null;     
        BufferedReader buffer = null;    
        try { 
           url = new URL(urlStr);

           HttpURLConnection urlConn=(HttpURLConnection) url.openConnection();
   		   if (urlConn==null) {
   			   return null;
   		   };
   		   urlConn.setUseCaches(false);//不使用缓存
   		   urlConn.setRequestMethod("GET");
   		   urlConn.setConnectTimeout(100);//设置连接超时为100毫秒
   		   urlConn.setReadTimeout(100);//设置读数据超时为100毫秒
   		   int HttpCode=urlConn.getResponseCode();

   		   if (HttpCode!=200) return null;
        
         // 将InputStream转为BufferedReader缓冲区    
         buffer = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));    
            // 定义循环按行获取字符串，若成功获得，则追加该行到stringbuffer
             while ( (line = buffer.readLine()) != null) {        
            	sb.append(line + "\n");    
             }    
         }catch (java.io.IOException e) {  
            //发生意外错误，异常处理    
        	ShowMessage(e.getMessage());
            return null;   
        }catch (Exception e)  {  
            // 捕捉其他异常  
        	ShowMessage(e.getMessage()); 
        	return null; 
        } finally  {  
            // 最后关闭输入流    
        	try { 
               if (buffer != null) {
            	   buffer.close();  
               }   
        	}catch (java.io.IOException e) {  
        	}    
        }  
        return sb.toString();  
   }   
     
    /**
     * Message 0 loads the bundled library and reads its version; message 1 switches to the running
     * service on port 6990. It is created on the thread that constructs the object, so that thread
     * needs a Looper.
     */
    private Handler mmHandler=new Handler(){
    	public void  handleMessage(Message msg){
    		switch(msg.what){
    			case 0:
        				ShowMessage("rom Utp版本"+UtpVersionNumber+"< "+S_MinUtpVersion+" 开始启动内置Utp");
    				    LoadSo(S_context,S_port,S_Params);
    				    UtpVersionString=accaGetVersionString();
    				    UtpVersionNumber=accaGetVersionNumber();
    		       			break;
    			case 1:
	    				ShowMessage("使用rom utp");
	    	       		UtpPort=6990;
    			    		break;
    			default:break;
    		}
    	}
    };
    
    
    

/**
 * An argument of 0 means the built-in minimum; any other value replaces it. A jar_min_utp_version
 * key in so_update.conf overrides both: " 6.5.0 " is trimmed and stripped of dots to 650. A value
 * with other non-digit characters throws NumberFormatException, which the IOException handler does
 * not catch.
 */
private int  getMinUtpVersion(int defMinVer)
{
	int mVer=DefLimitMinUtpVersion;
	if (defMinVer==0)	
	{ 
		mVer=DefLimitMinUtpVersion;
	}
	else
	{
	    mVer=defMinVer;          //外部强制
	}
    
	File so_updateCnf=new File(StorePath+"/so_update.conf");
    if (so_updateCnf.exists()) 
    {
		FileInputStream s;
		Properties props = new Properties();
		try {
			s = new FileInputStream(StorePath+"/so_update.conf");
			props.load(s);
			s.close();
			String strValue;
			strValue = props.getProperty("jar_min_utp_version");
			if (strValue != null)
			{
				mVer=Integer.valueOf(strValue.trim().replace(".", ""));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}	
    return mVer;
}

/**
 * DONT_KILL_APP keeps the running process alive while the component state changes; failures such
 * as a class not declared in the manifest are ignored.
 */
private void UnReceiverComponent(Class<?> cls)
{ 
	try
	{
		 PackageManager pm  = context.getPackageManager();  
		 ComponentName comptName = new ComponentName(context, (Class<?>) cls);  
		 pm.setComponentEnabledSetting(comptName,  PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

	}catch (Exception e) {}
};  
/**
 * Compares the stored versionCode (0 when none is saved) with the installed one. On any
 * difference, including the first run, the update config, the bundled copy and the update library
 * are deleted, so they are extracted or downloaded again. The manual files are kept, and the new
 * code is saved so this runs once per version.
 */
private void VersionChanged()              //版本更新
{	
	PackageInfo manager;
	
	try{
	 manager = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

	 SharedPreferences Options = PreferenceManager.getDefaultSharedPreferences(context);
	 int LastVer=Options.getInt("app.LastVer", 0); 
	 if (LastVer!=manager.versionCode)
	 {
		 
		 File file_update_conf=new File(StorePath+File.separator+"so_update.conf"  );
		 if (file_update_conf.exists())
		 {
		 	file_update_conf.delete();
		 }		 
		 
		 File file_Native_so=new File(StorePath+File.separator+"libutp_Native.so"  );
		 if (file_Native_so.exists())
		 {
			 file_Native_so.delete();
		 }
		 		 
		 File file_libutp_so=new File(StorePath+File.separator+"libutp.so"  );
		 if (file_libutp_so.exists())
		 {
			 file_libutp_so.delete();
		 }
		 
		 SharedPreferences.Editor ed=Options.edit();
		 ed.putInt("app.LastVer",manager.versionCode);
		 ed.commit();

	 }
	} catch (PackageManager.NameNotFoundException e) {
		e.printStackTrace();
	}
}   

}
