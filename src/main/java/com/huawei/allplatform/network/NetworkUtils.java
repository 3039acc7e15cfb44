/*
 * Static helpers that read device network state through Android system services and java.net.
 * getNetworkType classes the active connection into a NetworkType, first by connection type and,
 * for mobile, by subtype code, and falls back to matching the lowercase subtype name in
 * getSubType. NetworkChangeReceiver calls it on each broadcast. Other helpers return the SIM
 * carrier name, a hardware address string and the default-route gateway, and format a packed IPv4
 * int as dotted text.
 */
package com.huawei.allplatform.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.huawei.allplatform.HRTCPlatFormAndroid;
import com.huawei.allplatform.utils.logger.Logger;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;

public class NetworkUtils {
    public static final String TAG = "NetworkUtils";

    /**
     * Throws so that even reflective construction fails; every member is static.
     */
    private NetworkUtils() {
        throw new UnsupportedOperationException("not support new NetworkUitls!");
    }

    /**
     * Returns null for a null context; otherwise the system's active network info, which is itself
     * null when no network is active.
     */
    public static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        return ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
    }

    public static String getCarrier(Context context) {
        String carrierName = ((TelephonyManager) context.getSystemService("phone")).getSimOperatorName();
        // A null or empty operator name becomes the empty string, so callers never get null here.
        if (carrierName == null || carrierName.length() == 0) {
            return "";
        }
        return carrierName;
    }

    /**
     * Reads the int least-significant byte first: 0x0100A8C0 yields bytes 0xC0, 0xA8, 0x00, 0x01,
     * giving 192.168.0.1. Zero returns an empty string rather than 0.0.0.0.
     */
    public static String getIpStringByint(int ipValue) {
        if (ipValue == 0) {
            return "";
        }
        return String.valueOf(ipValue & 255) + "." + String.valueOf((ipValue >> 8) & 255) + "." + String.valueOf((ipValue >> 16) & 255) + "." + String.valueOf((ipValue >> 24) & 255);
    }

    /**
     * Walks the interfaces, keeping the last non-empty hardware address seen, formatted as
     * uppercase hex pairs joined by colons. An interface named wlan0 is returned at once. Returns
     * empty when no interface has an address or enumeration throws.
     */
    public static String getMacAddress() {
        String outMac = "";
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface iF = interfaces.nextElement();
                byte[] addr = iF.getHardwareAddress();
                if (addr != null && addr.length != 0) {
                    StringBuilder buf = new StringBuilder();
                    int length = addr.length;
                    for (int idx = 0; idx < length; idx++) {
                        buf.append(String.format("%02X:", Byte.valueOf(addr[idx])));
                    }
                    // Drops the trailing colon left by the format pattern, so 0A:1B: becomes
                    // 0A:1B.
                    if (buf.length() > 0) {
                        buf.deleteCharAt(buf.length() - 1);
                    }
                    outMac = buf.toString();
                    if ("wlan0".equals(iF.getName())) {
                        return outMac;
                    }
                }
            }
            return outMac;
        } catch (SocketException e) {
            Logger.e(TAG, Log.getStackTraceString(e));
            return outMac;
        }
    }

    /**
     * Returns null only for a null context, and NETWORK_NO when there is no active network or it
     * is not available.
     */
    public static NetworkType getNetworkType(Context context) {
        if (context == null) {
            return null;
        }
        NetworkType networkType = NetworkType.NETWORK_NO;
        NetworkInfo activeInfo = getActiveNetworkInfo(context);
        if (activeInfo != null && activeInfo.isAvailable()) {
            Logger.i(TAG, "getNetworkType type:" + activeInfo.getType() + ", subtype:" + activeInfo.getSubtype() + ", subtypename:" + activeInfo.getSubtypeName());
            // Type codes follow ConnectivityManager: 1 is Wi-Fi, 9 ethernet and 0 mobile, and any
            // other type becomes NETWORK_UNKNOWN.
            if (activeInfo.getType() == 1) {
                networkType = NetworkType.NETWORK_WIFI;
            } else if (activeInfo.getType() == 9) {
                networkType = NetworkType.NETWORK_ETHERNET;
            } else if (activeInfo.getType() == 0) {
                // Listed mobile subtype codes map straight to a generation; any other code is
                // resolved by name, so a subtype whose name lowercases to nr becomes NETWORK_5G.
                switch (activeInfo.getSubtype()) {
                    case 1:
                    case 2:
                    case 4:
                    case 7:
                    case 11:
                    case 16:
                        networkType = NetworkType.NETWORK_2G;
                        break;
                    case 3:
                    case 5:
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                    case 12:
                    case 14:
                    case 15:
                    case 17:
                        networkType = NetworkType.NETWORK_3G;
                        break;
                    case 13:
                    case 18:
                        networkType = NetworkType.NETWORK_4G;
                        break;
                    default:
                        // Locale.ENGLISH keeps lowercasing independent of the device locale, so a
                        // name such as LTE still matches the lowercase labels under locales with
                        // special casing rules.
                        networkType = getSubType(activeInfo.getSubtypeName().toLowerCase(Locale.ENGLISH));
                        break;
                }
            } else {
                networkType = NetworkType.NETWORK_UNKNOWN;
            }
        }
        return networkType;
    }

    /**
     * Reads the gateway of the default route from the active network's link properties and skips a
     * wildcard gateway. Returns empty when there is no link info or no such route. Relies on
     * HRTCPlatFormAndroid.getContext() returning a context.
     */
    public static String getRouteIPAddress() {
        ConnectivityManager connectivityManager = (ConnectivityManager) HRTCPlatFormAndroid.getContext().getApplicationContext().getSystemService("connectivity");
        LinkProperties linkProperties = connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork());
        String ipAddress = "";
        if (linkProperties == null) {
            return ipAddress;
        }
        Iterator<RouteInfo> it = linkProperties.getRoutes().iterator();
        while (it.hasNext()) {
            RouteInfo info = it.next();
            // Only the first qualifying default route is used, even if several exist.
            if (info.isDefaultRoute() && !info.getGateway().isAnyLocalAddress()) {
                ipAddress = info.getGateway().getHostAddress();
                break;
            }
        }
        return ipAddress;
    }

    /**
     * Matches exact lowercase names, so callers must lowercase first. An unlisted name starting
     * with cdma counts as 3G and anything else as unknown; hspa+ is 4G while plain hspa is 3G.
     */
    private static NetworkType getSubType(String subtypename) {
        switch (subtypename) {
            case "lte_ca":
            case "4g":
            case "lte":
            case "umb":
            case "hspa+":
                return NetworkType.NETWORK_4G;
            case "2g":
            case "gsm":
            case "edge":
            case "gprs":
                return NetworkType.NETWORK_2G;
            case "3g":
            case "hspa":
            case "umts":
            case "1xrtt":
            case "ehrpd":
            case "hsdpa":
            case "hsupa":
            case "wcdma":
            case "td-scdma":
                return NetworkType.NETWORK_3G;
            case "5g":
            case "nr":
                return NetworkType.NETWORK_5G;
            default:
                if (subtypename.startsWith("cdma")) {
                    return NetworkType.NETWORK_3G;
                }
                return NetworkType.NETWORK_UNKNOWN;
        }
    }

    /**
     * Takes the Wi-Fi DHCP gateway as a packed int and formats it with getIpStringByint; the log
     * line masks the address itself.
     */
    private static String getWifiRouteIPAddress() {
        String dhcpIp = getIpStringByint(((WifiManager) HRTCPlatFormAndroid.getContext().getApplicationContext().getSystemService("wifi")).getDhcpInfo().gateway);
        Logger.i(TAG, "wifi route ip: ***");
        return dhcpIp;
    }
}
