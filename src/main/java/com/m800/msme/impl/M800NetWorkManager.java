/*
 * Answers network questions for the media engine from the Android context held by ClientFactory.
 * getNetworkState classifies the active connection through NetworkState, and falls back to an
 * airplane-mode check when there is no active network. getCurrentIpAddress uses the Wi-Fi address
 * when Wi-Fi is connected and otherwise scans every network interface. Each method returns a
 * default (None, false or null) when no context has been set.
 */
package com.m800.msme.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.google.common.base.Strings;
import com.m800.msme.api.CommonLog;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

class M800NetWorkManager {

    private static final String logTag = M800NetWorkManager.class.getSimpleName();

    public static NetworkState getNetworkState() {
        // Default used when the context is missing; the log message there reuses the
        // isWifiConnected name.
        NetworkState result = NetworkState.None;

        Context context = ClientFactory.getContext();
        if(context == null) {
            CommonLog.error2(logTag, "isWifiConnected - No Context set to the MSME");
        } else {
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // A null active network means nothing is connected; only then is airplane mode
            // checked, so an active network always wins over the airplane setting.
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if(networkInfo == null) {
                if(isAirplaneModeOn()) {
                    result = NetworkState.AirplaneMode;
                } else {
                    result = NetworkState.None;
                }
            } else {
                result = NetworkState.fromNetworkInfo(networkInfo);
            }
        }

        return result;
    }

    private static boolean isWifiConnected() {
        boolean result = false;

        Context context = ClientFactory.getContext();
        if ( context == null )
        {
            CommonLog.error2(logTag, "isWifiConnected - No Context set to the MSME");
        }
        else
        {
            try
            {
                ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

                // A missing Wi-Fi NetworkInfo throws NullPointerException on the next line; the
                // catch turns that, like any other failure, into false.
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                result = networkInfo.isConnected();
            }
            catch( Exception e )
            {
                CommonLog.errorWithThrowable(logTag, "", e);
            }
        }

        return result;
    }

    /**
     * The key lives in Settings.Global while the lookup goes through Settings.System; the
     * annotation silences the lint warning about using the newer constant.
     */
    @SuppressLint("InlinedApi")
    private static boolean isAirplaneModeOn() {
        boolean result = false;
        Context context = ClientFactory.getContext();
        if ( context == null )
        {
            CommonLog.error2(logTag, "isAirplaneModeOn - No Context set to the MSME");
        }
        else
        {
            // Any non-zero value counts as airplane mode on, and a missing setting reads as 0,
            // meaning off.
            result = Settings.System.getInt(context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        }

        return result;
    }

    public static String getCurrentIpAddress()
    {
        String ipReturn = null;

        Context context = ClientFactory.getContext();
        if ( context == null )
        {
            CommonLog.error2(logTag, "getCurrentIpAddress - No Context set to the MSME");
        }
        else
        {
            // The Wi-Fi path relies on WifiManager's address; every other case enumerates
            // interfaces.
            if ( isWifiConnected() )
            {
                String wifiIp = null;
                try
                {
                    WifiManager wifiManager =(WifiManager) context.getSystemService(Context.WIFI_SERVICE);

                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                    int ip = wifiInfo.getIpAddress();

                    // getIpAddress() gives the address in little-endian byte order
                    wifiIp = InetAddress.getByAddress(BigInteger.valueOf(Integer.reverseBytes(ip)).toByteArray()).getHostAddress();

                }
                catch( Exception e )
                {
                    wifiIp = null;
                    CommonLog.errorWithThrowable(logTag, "get wifiIp, error ", e);
                }

                CommonLog.verbose(logTag, "return wifi ip : " + wifiIp);
                ipReturn   = wifiIp;
            }
            else
            {
                String ipString = null;
                try
                {
                    Enumeration<NetworkInterface> enumNetWorks = NetworkInterface.getNetworkInterfaces();
                    // Every interface and address is visited and each usable one overwrites
                    // ipReturn, so the last non-loopback, non-empty address found is returned,
                    // IPv4 or IPv6 alike, and null if there is none.
                    while( enumNetWorks.hasMoreElements() )
                    {
                        NetworkInterface intf = enumNetWorks.nextElement();
                        Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();


                        while (enumIpAddr.hasMoreElements())
                        {
                            InetAddress inetAddress = enumIpAddr.nextElement();
                            if (!inetAddress.isLoopbackAddress())
                            {
                                ipString = inetAddress.getHostAddress();
                                if(!Strings.isNullOrEmpty(ipString)){
                                    ipReturn = ipString;
                                }
                            }

                            // Logged for every address, loopback included, to show why an address
                            // was or was not picked.
                            CommonLog.verbose(logTag, "ip address : "+ inetAddress.getHostAddress()+ ", isAnyLocal : "+ inetAddress.isAnyLocalAddress()
                                    + ", isLinkLocal : " + inetAddress.isLinkLocalAddress()
                                    + " , is mcGlobal : "+ inetAddress.isMCGlobal() + ", isMcNodeLocal : " + inetAddress.isMCNodeLocal()
                                    + ", isOrgLocal : " + inetAddress.isMCOrgLocal() + " ,isMcSiteLocal : " + inetAddress.isMCSiteLocal()
                                    + ", isMultiCase : " + inetAddress.isMulticastAddress());

                        }
                    }
                    CommonLog.verbose(logTag, "return ip address : "+ ipReturn);
                }
                catch (Exception ex)
                {
                    CommonLog.errorWithThrowable(logTag, "Got exception on getting IP address", ex);
                }
            }
        }
        return ipReturn;
    }

    /**
     * AirplaneMode is produced only by getNetworkState, never by fromNetworkInfo.
     */
    public enum NetworkState {
        None,
        Wifi,
        Mobile,
        Bluetooth,
        Ethernet,
        Others,
        AirplaneMode,
        ;

        public static NetworkState fromNetworkInfo(NetworkInfo networkInfo) {
            // A known but disconnected network is reported as None, the same as no network at all.
            if(!networkInfo.isConnected()) {
                return None;
            }

            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                // WiMAX is grouped with Wi-Fi, so callers cannot tell the two apart.
                case ConnectivityManager.TYPE_WIMAX:
                    return Wifi;

                case ConnectivityManager.TYPE_MOBILE:
                    return Mobile;

                case ConnectivityManager.TYPE_BLUETOOTH:
                    return Bluetooth;

                case ConnectivityManager.TYPE_ETHERNET:
                    return Ethernet;

                default:
                    // Every other connection type, such as VPN, falls into Others.
                    return Others;
            }
        }
    }
}
