/*
 * Turns raw numbers into display text: byte counts into B/K/M/G sizes, millisecond positions into
 * clock strings, and the device's active connection into a label such as WIFI or 3G. formatTime
 * writes into one static builder and formatter shared by every call, clearing the builder first
 * and copying the text out with toString.
 */
package com.google.android.exoplayer.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.text.DecimalFormat;
import java.util.Formatter;
import java.util.Locale;

public class FormatUtil {

    /**
     * Backing buffer for formatter, emptied at the start of each formatTime call.
     */
    private static StringBuilder formatBuilder = new StringBuilder();
    private static Formatter formatter = new java.util.Formatter(formatBuilder, Locale.getDefault());

    public static String formatSize(long size) {
        String result = "";
        // Values under 1024 are returned as whole bytes, e.g. 512 gives "512B".
        if ((float) size < 1024) {
            return size + "B";
        } else if ((float) size < (1024 * 1024)) {
            // The pattern always keeps two decimals, e.g. 1536 / 1024 = 1.5 gives "1.50K".
            result = new DecimalFormat(".00").format(size / 1024F) + "K";
        } else if ((float) size < (1024 * 1024 * 1024)) {
            result = new DecimalFormat(".00").format(size / 1024F / 1024F) + "M";
        } else {
            result = new DecimalFormat(".00").format(size / 1024F / 1024F / 1024F) + "G";
        }
        return result;
    }

    public static String formatTime(long positionMs) {
      // An unset time is shown as zero
      if (positionMs == -9223372036854775807L) {
        positionMs = 0;
      }
      // Adding 500 before the integer division rounds to the nearest second, e.g. 1500 ms gives 2
      // s and 1499 ms gives 1 s.
      long totalSeconds = (positionMs + 500) / 1000;
      long hours = totalSeconds / (60 * 60);
      // For 3725 s this gives 5 seconds; with hours 1 and minutes 2 the result is "1:02:05".
      long seconds = totalSeconds % (60 * 60) % 60;
      long minutes = totalSeconds % 3600 / 60;
      // The formatter appends to the builder, so without this reset earlier results would stay in
      // front.
      formatBuilder.setLength(0);
      // Under an hour the hours field is dropped, e.g. 65 s gives "01:05".
      return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
              : formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * 获取当前网络类型
     */
    public static String getNetworkType(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        String netType = "";
        // No active network, or one that is not available, returns "no network".
        if (info == null || !info.isAvailable()){
            return "no network" ;
        }
        int nType = info.getType();
        // The Ethernet check runs only on HONEYCOMB_MR2 or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
            if (info != null && info.getType() == ConnectivityManager.TYPE_ETHERNET){
                return "ETHERNET" ;
            }
        }
        if (nType == ConnectivityManager.TYPE_WIFI) {
            netType = "WIFI";
        } else {
            // Any connection that is not Wi-Fi is classed by the telephony network type.
            int nSubType = ((TelephonyManager) context .getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType();
            switch (nSubType) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    netType = "2G";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    netType = "3G";
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    netType = "4G";
                    break;
                default:
                    // A subtype not listed above returns at once.
                    return "unkonw network" ;
            }}
        return netType;
    }

}
