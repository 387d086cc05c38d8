/*
 * Resolves the machine's LAN IPv4 address and host name once, at class load, into constants.
 * getLanIp returns the first site-local IPv4 address across all interfaces. If there is none it
 * uses the local host address, and on any exception it uses loopback. getHostName falls back to
 * "localhost".
 */
package com.jalvalor.zcf.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class IpUtils {

    /**
     * 本机局域网 IP
     */
    public static final String IP_LAN = getLanIp();

    public static final String HOST_NAME = getHostName();

    private static String getLanIp() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // Site-local covers the private ranges 10/8, 172.16/12 and 192.168/16; with
                    // several matches, the interface enumeration order decides which is returned.
                    if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            return "127.0.0.1";
        }
    }

    private static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "localhost";
        }
    }
}
