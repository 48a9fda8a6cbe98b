/*
 * Static helpers that read device and app facts: the app's version name and code from
 * PackageManager, the telephony device ID, the Build brand, model and release strings, and the
 * first IPv4 address on the wlan0 interface. The methods share no state and can be called in any
 * order. Lookups that can fail catch their exception and return an empty string or null instead of
 * throwing.
 */
package cn.com.jallatec.xiaoka.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class DeviceInfoUtil {
    /**
     * 获取App版本名称
     */
    public static String getAppVersionName(Context context) {
        // Starts as "" so that a failed package lookup, whose exception is only printed, still
        // returns a string.
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 获取App版本代码（对用户不可见）
     */
    public static String getAppVersionCode(Context context) {
        String versionCode = "";
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            // The int code becomes its decimal text, so 42 gives "42". If the lookup throws, the
            // result stays "".
            versionCode = pi.versionCode + "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * @description 获取设备IMEI
     */
    public static String getDeviceId(Context context) {
        String strDeviceId = null;
        try {
            // If anything here throws, for example a SecurityException when phone-state permission
            // is missing, the catch logs it and the method returns null. A null ID from the
            // service instead ends up as "".
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            strDeviceId = tm.getDeviceId();
        } catch (Exception e) {
            LogUtils.logException(e);
            return strDeviceId;
        }
        if (null != strDeviceId) {
            return strDeviceId;
        } else {
            try {
                return "";
            } catch (Exception ex) {
                LogUtils.logException(ex);
            }
        }
        return strDeviceId;
    }

    /**
     * 品牌
     */
    public static String getBrand() {
        return Build.BRAND;
    }

    /**
     * 手机型号
     */
    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * 操作系统版本号
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getWifiIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                // Only the interface whose display name is exactly "wlan0" is inspected. Every
                // other interface is skipped.
                if (intf.getDisplayName().equals("wlan0")) {
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        // Loopback and IPv6 addresses are passed over, so the method returns the
                        // dotted text of the first non-loopback Inet4Address on wlan0. It returns
                        // "" if there is no such address or if a SocketException is thrown.
                        if (!inetAddress.isLoopbackAddress()) {
                            if (inetAddress instanceof Inet4Address) {
                                Log.i("tag", inetAddress.getHostAddress().toString() + "   ");
                                return inetAddress.getHostAddress().toString();
                            }
                        }
                    }
                }

            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return "";
    }
}
