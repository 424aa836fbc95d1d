/*
 * Builds device-description query strings from Android system properties and from a vendor manager
 * class, and checks whether a package is installed. Each builder joins key=value pairs with '&'
 * and then encodes the whole string once, as URL encoding or Base64. Because the separators are
 * encoded too, the result can be passed as a single parameter value. Every property read goes
 * through getSystemProperties, which upper-cases and trims the value.
 */
package com.letv.pp.func;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemProperties;
import android.util.Base64;

import com.android.letvmanager.LetvManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Func {

    /**
     * Returns "" in four cases: the manager class can't be loaded, the UI version is below 3 or
     * isn't a number, any manager call throws, or UTF-8 encoding is unsupported.
     */
    public static String getLetvSystemInfoParams(Context context) {
        String rs = "";
        if(classIsExists("com.android.letvmanager.LetvManager")) {
            try {
                String LetvUiVer = getSystemProperties("ro.letv.ui");
                // SystemProperties.get gives "" for a missing property, so Integer.valueOf throws
                // and the outer catch returns "". A value of "2" returns early, and "5" goes on to
                // build the params.
                if(LetvUiVer == null || Integer.valueOf(LetvUiVer).intValue() < 3){
                    return "";
                }
                StringBuffer params = new StringBuffer("Sn=" + com.android.letvmanager.LetvManager.getLetvSn() + "&");
                params.append("Model=" + LetvManager.getLetvModel() + "&");
                params.append("HwVersion=" + LetvManager.getLetvHwVersion() + "&");
                params.append("ReleaseVersion=" + LetvManager.getLetvReleaseVersion() + "&");
                params.append("SwVersion=" + LetvManager.getLetvSwVersion() + "&");
                params.append("UiVersion=" + LetvManager.getLetvUiVersion() + "&");
                params.append("isDtmb=" + (LetvManager.isLetvDtmb() ? 1 : 0) + "&");
                params.append("Dimensions=" + LetvManager.getLetvDimensions() + "&");
                params.append("Mac=" + LetvManager.getLetvMac() + "&");
                params.append("Carrier=" + LetvManager.getLetvCarrier() + "&");
                params.append("is4K=" + (LetvManager.isLetv4K() ? 1 : 0));
                try {
                    // The whole string is encoded, so "Sn=A&Model=B" becomes "Sn%3DA%26Model%3DB"
                    // and the pairs stay grouped as one value.
                    rs = URLEncoder.encode(params.toString(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }catch(Exception e){
                // Unparsable UI version or failing LetvManager call: no params
                return "";
            }
        }
        return rs;
    }

    public static String getSystemInfoParams(boolean IsBase64) {
        // Missing properties give empty values, so every key is always present. Values arrive
        // already upper-cased and trimmed.
        StringBuffer params = new StringBuffer("productmodel=" + getSystemProperties("ro.product.model")+ "&");
        params.append("productname=" + getSystemProperties("ro.product.name")+ "&");
        params.append("serialno=" + getSystemProperties("ro.serialno") + "&");
        params.append("buildid=" + getSystemProperties("ro.build.id") + "&");
        params.append("versionrelease=" + getSystemProperties("ro.build.version.release") + "&");
        params.append("versionsdk=" + getSystemProperties("ro.build.version.sdk") + "&");
        params.append("sflcddensity=" + getSystemProperties("ro.sf.lcd_density") + "&");
        params.append("cpuabi=" + getSystemProperties("ro.product.cpu.abi") + "&");
        params.append("wifichannels=" + getSystemProperties("ro.wifi.channels") + "&");
        params.append("wlanstatus=" + getSystemProperties("wlan.driver.status") + "&");
        params.append("letvproductname=" + getSystemProperties("ro.letv.product.name") + "&");
        params.append("letvproductvariant=" + getSystemProperties("ro.letv.product.variant") + "&");
        params.append("letvreleaseversion=" + getSystemProperties("ro.letv.release.version"));

        if (IsBase64) {
            // NO_WRAP keeps the output on one line so it can be embedded in a URL. getBytes uses
            // the platform default charset.
            return Base64.encodeToString(params.toString().getBytes(), android.util.Base64.NO_WRAP);
        } else {
            String rs = "";
            try {
                rs = URLEncoder.encode(params.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return rs;
        }
    }

    private static String getSystemProperties(String pname) {
        // toUpperCase uses the default locale. A value of " abc " becomes "ABC".
        return SystemProperties.get(pname).toUpperCase().trim();
    }

    /**
     * getPackageInfo throws NameNotFoundException for an unknown package name, and that exception
     * is turned into false.
     */
    public static boolean IsInstallPackage(Context context, String packageName) {
        try{
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Class.forName also initializes the class when it is found. Only ClassNotFoundException maps
     * to false, and other load errors propagate to the caller.
     */
    private static boolean classIsExists(String className) {
        try
        {
            Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            return false;
        }
        return true;
    }
}
