/*
 * Walks the device's network interfaces and their addresses in the order Java returns them, and
 * returns the first IPv4 address that is not loopback, as dotted text.
 */
package com.calvotro.networkhelp.utils;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class AppInfoUtils {

    /**
     * The first non-loopback IPv4 address, or null.
     */
    public static String getIPAddress(Context context) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // A SocketException while listing falls through to the null return.
            e.printStackTrace();
        }
        return null;
    }
}
