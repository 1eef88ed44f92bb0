/*
 * Network helpers kept in static state without synchronization. getCachedIPAddress returns the
 * first non-loopback IPv4 address, looked up at most once a minute. checkOnline combines the
 * platform's network status with a backend ping and records when it last succeeded. Error text is
 * matched against the unknown-host and socket-timeout exception names, case-insensitively, to tell
 * whether internet access is missing.
 */
package com.fm.lib.utils;

import com.fm.lib.app.Provider;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.StringUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class NetUtils {

    private final static String TAG = NetUtils.class.getName();
    /**
     * Lowercased once here so that, after isInetApsentErrOfStr lowercases the error text, the
     * matching ignores case.
     */
    private final static String UNKNOWN_HOST_EXCEPTION = "java.net.UnknownHostException".toLowerCase();
    private final static String SOCKET_TIMEOUT_EXCEPTION = "java.net.SocketTimeoutException".toLowerCase();

    /**
     * Zero forces a real lookup on the first call.
     */
    private static long lastUpdateIpAddress = 0;
    private static String lastIpAddress = "";

    public static String getCachedIPAddress() {

        // Within 60 seconds of the last lookup the stored value is returned, even when that value
        // is the "localhost" fallback.
        if (Math.abs(System.currentTimeMillis()-lastUpdateIpAddress) < 60_000) {
            return lastIpAddress;
        }

        return getIPAddress();
    }

    public static String getIPAddress() {

        // The time is stamped before the lookup, so a failed lookup is also cached for a minute.
        lastUpdateIpAddress = System.currentTimeMillis();

        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    // The first address without a colon wins, which excludes IPv6 forms. The
                    // result depends on the order in which interfaces and addresses are
                    // enumerated.
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':')<0;
                        if (isIPv4) {
                            lastIpAddress = sAddr;
                            return lastIpAddress;
                        }
                    }
                }
            }
        } catch (Exception ex) { getAppLogger().logError(TAG,"",ex); }

        // Reached when no non-loopback IPv4 address exists, or after an exception has been logged.
        // An exception includes NetworkInterface returning null instead of an enumeration.
        lastIpAddress = "localhost";
        return lastIpAddress;

    } // end getIPAddress()

    //------------------------------------------------------------

    protected static IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }

    //-------------------------------------------------------------

    public static boolean checkNetwork(){
        return Provider.getPlatformWrapper().getSystem().checkNetwork();
    }

    //------------------------------------------------------------

    public static long lastOnlineTime = 0; // время последней успешной проверки

    /** проверяет доступность интернета и доступность бэкенда */
    public static boolean checkOnline() {

        // The backend is pinged only when the platform reports a network, which saves a request
        // when offline.
        boolean hasOnline = checkNetwork();

        if (hasOnline) {

            // проверим наличие инета на бэкенде
            hasOnline = Provider.getAppWrapper().getApiClient().pingBackend();

            if (hasOnline) {
                // Updated only after a successful ping, so a failed check leaves the previous
                // success time in place.
                lastOnlineTime = System.currentTimeMillis();
            }
        }

        return hasOnline;
    }

    //------------------------------------------------------------

    public static boolean isInetApsentErr(StringBuilder sb)
    {
        boolean inetApsent = false;

        if (sb != null) {
            // A null builder counts as no missing-internet error.
            inetApsent = isInetApsentErrOfStr(sb.toString());
        }

        return inetApsent;
    }

    //------------------------------------------------------------

    public static boolean isInetApsentErrOfStr(String err)
    {
        boolean inetApsent = false;

        if (!StringUtils.isEmpty(err)) {

            err = err.toLowerCase();

            // Example: "Caused by: java.net.UnknownHostException: host" lowercased contains the
            // unknown-host name, so the result is true.
            if (    err.contains(UNKNOWN_HOST_EXCEPTION) ||
                    err.contains(SOCKET_TIMEOUT_EXCEPTION) )
            {
                inetApsent = true;
            }
        }

        return inetApsent;
    }

    //------------------------------------------------------------

} // end class
