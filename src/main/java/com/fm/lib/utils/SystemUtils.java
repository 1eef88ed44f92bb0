/*
 * Derives device identifiers and network hardware addresses, and formats them for support logs.
 * getDeviceUID reads a stored UID from private preferences; when that is empty, it builds one from
 * the OS build version plus a hex address string. getMacAddrForAnyOS chooses where that string
 * comes from on each platform: it tries sysfs address files first on Linux and Android, then falls
 * back to getIpAddrAsArray, which walks the Java network interfaces. The sysfs readers catch and
 * log their own failures and return an empty or null string, so each fallback step is triggered by
 * an empty result. Platform, logger and preference services are fetched through Provider on every
 * call, and the class holds no mutable state.
 */
package com.fm.lib.utils;

import com.fm.lib.app.Provider;
import com.fm.lib.platform.PlatformWrapper;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.FilesUtilsAll;
import com.fm.libcore4all.utils.OSValidator;
import com.fm.libcore4all.utils.StringUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;

public class SystemUtils {


    /**
     * Log tag given to every logError call in this class; it is the fully qualified class name.
     */
    private static final String TAG =
            SystemUtils.class.getName();
    /**
     * Wall-clock milliseconds straight from the JVM, unlike getSystemRealTime, which asks the
     * platform layer.
     */
    public static long getSystemTime() {
        return System.currentTimeMillis();
    }


    /**
     * Placeholder written into the support message when the device ID lookup throws or the UID
     * comes back empty.
     */
    private static final String STR_UNDEFINED =
            "UNDEFINED";
    /**
     * Substring matched against an address's textual host form; any address containing it is
     * excluded from the longest-address pick in getIpAddrAsArray.
     */
    private static final String WLAN_WORD = "wlan";
    public static long getSystemRealTime() {
        return getPlatformWrapper().getSystem().getSystemRealTime();
    }


    public static String getDeviceID() {
        return getPlatformWrapper().getSystem().getDeviceID();
    }

    //=====================================================
    //  DEVICE UID
    //
    public static String getDeviceUID() throws Throwable {
        ThreadType.checkNoVisualThread();

        // The stored UID wins. A generated value is not written back here, so while the preference
        // stays empty, every call regenerates it from the current network state.
        String deviceUID = Provider.getAppWrapper().getPrivatePreferences().get("uid_key");

        if (StringUtils.isEmpty(deviceUID)) {
            deviceUID = SystemUtils.getGenerateDefaultDeviceUID(getAppLogger());
        }
        return deviceUID;
    }
    /**
     * Formats bytes as upper-case, two-digit hex pairs joined by dashes, e.g. {0x0A, 0xFF} becomes
     * "0A-FF". Null or empty input yields "".
     */
    protected static String convertByteAddrToStringAddr(byte[] addrAsBytes) throws Throwable {
        ThreadType.checkNoVisualThread();

        String result = "";

        if ((addrAsBytes != null) && (addrAsBytes.length > 0)) {
            StringBuilder stringBuilder = new StringBuilder("");
            for (int i = 0; i < addrAsBytes.length; i++) {
                // Masking lifts negative bytes into 0..255, so (byte)0xFF becomes 255 and
                // toHexString gives "FF" rather than "FFFFFFFF".
                int v = addrAsBytes[i] & 0xFF;
                String hv = Integer.toHexString(v).toUpperCase();
                // Pads single-digit values, so 0x0A prints as "0A" and every byte takes exactly
                // two characters.
                if (hv.length() < 2) {
                    stringBuilder.append(0);
                }
                stringBuilder.append(hv).append("-");
            }
            // Drops the dash appended after the last byte.
            result = stringBuilder.substring(0, stringBuilder.length() - 1);
        }
        return result;
    }
    /**
     * Returns different formats depending on the source: sysfs files give colon-free upper-case
     * text such as "AABBCC", while the byte fallback gives dash-separated "AA-BB-CC".
     * getGenerateDefaultDeviceUID strips dashes, so both end up in the same form.
     */
    protected static String getMacAddrForAnyOS(IAppLogger appLogger) throws Throwable {
        ThreadType.checkNoVisualThread();

        String macAddress = "";
        // Android is detected through the visual utils, while Windows is detected through
        // OSValidator; the two checks come from different sources.
        boolean android = getPlatformWrapper().getVisualUtils().isAndroid();
        boolean addInfoToLogForDebug = false;
        if (!android) {
            boolean win = getOSValidator().isWindows();
            if (win) {
                byte[] addrAsBytes = getIpAddrAsArray(appLogger, addInfoToLogForDebug);
                macAddress = convertByteAddrToStringAddr(addrAsBytes);
            }
            else { // Linux and other non-Windows systems
                macAddress = getMacAddreesIfIhasRootForLinuxAsSafe(appLogger);
                // no MAC address found in /sys/class/net
                if (StringUtils.isEmpty(macAddress)) {
                    byte[] addrAsBytes = getIpAddrAsArray(appLogger, addInfoToLogForDebug);
                    macAddress = convertByteAddrToStringAddr(addrAsBytes);
                }
            }
        }
        else {
            // Android ETH0
            macAddress = getMacAddreesIfIhasRootForEth0AsSafe(appLogger);
            // fall back to WLAN0
            if (StringUtils.isEmpty(macAddress)) {
                macAddress = getMacAddreesIfIhasRootForWlan0AsSafe(appLogger);
                // fall back to the network interfaces
                if (StringUtils.isEmpty(macAddress)) {
                    byte[] addrAsBytes = getIpAddrAsArray(appLogger, addInfoToLogForDebug);
                    macAddress = convertByteAddrToStringAddr(addrAsBytes);
                }
            }
        }
        return macAddress;
    }
    /**
     * Builds "<build>-<hex>" and, unless on Android below SDK 26, turns spaces into underscores.
     * For example, build "A 1" with address "AA-BB" gives "A 1-AABB", then "A_1-AABB". Any failure
     * is logged and leaves result as it stood at that point, which is "" if the address or build
     * lookup failed.
     */
    protected static String getGenerateDefaultDeviceUID(IAppLogger appLogger) {
        String result = "";

        try {
            String macAddress = getMacAddrForAnyOS(appLogger);

            String build = getPlatformWrapper().getSystem().getOsBuildVersion();

            result = build + "-" + macAddress.replace("-", "").trim();

            boolean needToReplaceSpaces = true;

            boolean androidOS = getOSValidator().isAndroid();
            if (androidOS) {
                Integer sdkInt = getPlatformWrapper().getSystem().getBuildVersionsdkIntForAndr();
                // A null sdkInt throws on unboxing. The catch below then returns the build-address
                // string with its spaces left in place.
                if (sdkInt < 26) { // Android 8.0
                    needToReplaceSpaces = false;
                }
            }
            if (needToReplaceSpaces) {
                // spaces are replaced with "_"
                result = result.replace(" ", "_");
            }
        } catch (Throwable e) {
            getAppLogger().logError( TAG, "getDeviceUID error", e);
        }
        return result;
    }
    protected static OSValidator getOSValidator() {
        return OSValidator.getInstance();
    }
    protected static PlatformWrapper getPlatformWrapper() {
        return Provider.getPlatformWrapper();
    }




    /**
     * Returns eth0's hardware address when the JVM knows an interface by that name. Otherwise it
     * returns the longest address bound to a chosen active interface, or null when no interface
     * can be chosen.
     */
    protected static byte[] getIpAddrAsArray(IAppLogger appLogger, boolean addInfoToLog) throws Throwable {
        ThreadType.checkNoVisualThread();

        byte[] arrayResult = null;

        final String EthernetNetInterface_for_linux = "eth0";

        // If eth0 exists but reports no hardware address, the result is null and the caller
        // formats it as "".
        NetworkInterface networkInterface = NetworkInterface.getByName(EthernetNetInterface_for_linux);

        if (networkInterface != null) {

            // eth0 exists: take its hardware address
            arrayResult = networkInterface.getHardwareAddress();
        } else {

            // no eth0: pick another active interface

            StringBuilder sb = new StringBuilder("");

            try {
                Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                List<NetworkInterface> availableInterfaces = new ArrayList<>();
                while (networkInterfaces.hasMoreElements()) {
                    NetworkInterface networkInterfaceCurrent = networkInterfaces.nextElement();
                    if (networkInterfaceCurrent != null) {
                        // Only non-loopback interfaces that are up are candidates. An isUp or
                        // isLoopback failure aborts the whole scan through the catch below.
                        if ((networkInterfaceCurrent.isLoopback() == false) && (networkInterfaceCurrent.isUp() == true)) {
                            availableInterfaces.add(networkInterfaceCurrent);
                        }
                    }
                }

                // Priority is WLAN over mobile or Ethernet; among mobile and Ethernet, the last
                // match wins. For example, [eth1, rmnet0] picks rmnet0, and [eth1, rmnet0, wlan0]
                // stops at wlan0. Names are compared in lower case.
                for (NetworkInterface ni : availableInterfaces) {
                    String name = ni.getName().toLowerCase();

                    // Check for WLAN (wireless adapter)
                    if (name.startsWith("wlan") || name.contains("wifi")) {
                        networkInterface = ni;
                        appLogger.logError(TAG, "Network interface net name = " + name, null);
                        break;
                    }

                    // Check for WWAN (mobile broadband)
                    if (name.startsWith("rmnet") || // Mobile network adapter
                            name.startsWith("pdp") || // Mobile network PDP (Packet Data Protocol) interface
                            name.contains("mobile")) { // General mobile network
                        networkInterface = ni;
                        appLogger.logError(TAG, "Network interface net name = " + name, null);
                        continue; // Keep searching for WLAN
                    }

                    // Continue searching for Ethernet interfaces
                    if (name.startsWith("eth") || // Ethernet
                            name.contains("ethernet")) {
                        networkInterface = ni;
                        appLogger.logError(TAG, "Network interface net name = " + name, null);
                    }

                }

                // When no name matched, the first active interface in enumeration order is used.
                if ((networkInterface == null) && (availableInterfaces.isEmpty() == false)) {
                    networkInterface = availableInterfaces.get(0);
                    appLogger.logError(TAG, "Network interface net is taken from availableInterfaces", null);
                }

            } catch (Exception e) {
                appLogger.logError(TAG, "Error getting network interfaces", e);
            }


            if (addInfoToLog) {
                appLogger.logError(TAG, sb.toString(), null);
            }

            // Keeps the longest raw address, so a 16-byte IPv6 address beats a 4-byte IPv4 one; on
            // equal lengths the first seen stays. If every address is skipped, the result is an
            // empty array rather than null.
            Enumeration<InetAddress> inetAddresses = (networkInterface != null) ? networkInterface.getInetAddresses() : null;
            if (inetAddresses != null) {
                byte[] arrayMaxLength = new byte[0];
                while (inetAddresses.hasMoreElements()) {
                    InetAddress inetAddress = inetAddresses.nextElement();
                    if (inetAddress != null) {
                        String hostAddress = getConvertUtils().convertNullToEmptyString( inetAddress.getHostAddress() );

                        System.out.println("inetAddress = " + hostAddress);
                        boolean containsWlan = hostAddress.contains(WLAN_WORD);
                        if (!containsWlan) {
                            byte[] addr = inetAddress.getAddress();
                            if (addr != null) {
                                if (addr.length > arrayMaxLength.length) {
                                    arrayMaxLength = addr;
                                }
                            }
                        }
                    }
                }
                arrayResult = arrayMaxLength;
            }
        }
        return arrayResult;
    }

    /**
     * Produces a multi-line text dump of one interface: its name, display name, formatted hardware
     * address, and then each bound address with its host forms, indented under its index.
     */
    protected static StringBuilder getDescrByNetworkInterface(NetworkInterface networkInterface) throws Throwable {
        ThreadType.checkNoVisualThread();

        StringBuilder sb = new StringBuilder();

        if (networkInterface == null) {
            sb.append("networkInterfa\u0441e = NULL");
        }
        else {

            sb.append("name = " + networkInterface.getName());
            sb.append("\n").append("displayName = " + networkInterface.getDisplayName());

            byte[] hardwareAddressAsBytes = networkInterface.getHardwareAddress();
            String hardwareAddressAsStr = convertByteAddrToStringAddr(hardwareAddressAsBytes);
            sb.append("\n").append("hardware address = " + hardwareAddressAsStr);

            Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();

            if (inetAddresses != null) {
                // Starts at -1 and is incremented before use, so the first non-null address is
                // index 0, and skipped null entries take no index.
                int i = -1;

                String emptySpace3 = "   ";
                String emptySpace6 = "      ";

                while (inetAddresses.hasMoreElements()) {
                    InetAddress inetAddress = inetAddresses.nextElement();
                    if (inetAddress != null) {
                        i++;
                        sb.append("\n").append(emptySpace3).append("inetAddress index = " + i);

                        byte[] addressAsBytes = inetAddress.getAddress();
                        String addressAsStr = convertByteAddrToStringAddr(addressAsBytes);
                        sb.append("\n").append(emptySpace3).append("address = " + addressAsStr);

                        String hostAddress = getConvertUtils().convertNullToEmptyString( inetAddress.getHostAddress() );
                        sb.append("\n").append(emptySpace6).append("hostAddress = " + hostAddress);

                        String hostName = getConvertUtils().convertNullToEmptyString( inetAddress.getHostName() );
                        sb.append("\n").append(emptySpace6).append("hostName = " + hostName);

                        String canonicalHostName = getConvertUtils().convertNullToEmptyString( inetAddress.getCanonicalHostName() );
                        sb.append("\n").append(emptySpace6).append("canonicalHostName = " + canonicalHostName);
                    }
                }
            }
        }
        return sb;
    }



    protected static IAppLogger getAppLogger() {
        return Provider.getAppWrapper().getAppLogger();
    }
    protected static ConvertUtils getConvertUtils() {
        return ConvertUtils.getInstance();
    }


    /**
     * Treats null, blank or all-zero input as empty. "000000" and "00:00:00" match, while "AABBCC"
     * does not. The pattern is compiled on every call.
     */
    public static boolean isEmptyMacAddress(String macAddrIn) {

        final String PAT =  "^0+(?::0+)*$"; // all-zero MAC address

        Pattern ZERO_MAC_PATTERN = Pattern.compile(PAT);

        String macAddr = ConvertUtils.getInstance().convertNullToEmptyString( macAddrIn );

        macAddr = macAddr.trim();

        boolean result = true;

        if (!StringUtils.isEmpty(macAddr)) {
            result = ZERO_MAC_PATTERN.matcher(macAddr).matches();
        }
        return result;
    }


    /**
     * Scans every entry under /sys/class/net and returns the first address file whose content is
     * neither blank nor all zeros. Returns null when nothing qualifies or the directory cannot be
     * listed; that case is logged.
     */
    public static String getMacAddreesIfIhasRootForLinuxAsSafe(IAppLogger appLogger) throws Throwable {

        String macAddressResult = null;

        try {

            String dirWithNetInterfaces = "/sys/class/net";
            File folder = new File(dirWithNetInterfaces);
            File[] foldersWithNI = folder.listFiles();
            if (CollectionUtilsFm.isEmpty(foldersWithNI)) {
                // A null or empty listing is turned into an exception so that the single catch
                // below logs it and null is returned.
                throw new Exception("OOPS! The device have no net interrfaces...");
            } else {
                String addressName = "address";
                for (File folderNI: foldersWithNI) {
                    String fullPathToMAC = folderNI.getAbsolutePath() + File.separator + addressName;
                    String macAddressLoc = getMacAddreesIfIhasRootForAnyTypeAsSafe(appLogger, fullPathToMAC);

                    boolean emptyMac = isEmptyMacAddress(macAddressLoc);
                    // File.listFiles guarantees no order, so with several adapters, which one wins
                    // depends on the listing order.
                    if (!emptyMac) { //<< нашли нужный адаптер.
                        macAddressResult = macAddressLoc;
                        break;
                    }
                }
            }
        }
        catch (Throwable ex) {
            appLogger.logError(TAG, "", ex);
        }
        return macAddressResult;
    }


    private static final String PATH_TO_NET_INTERFACES = "/sys/class/net";

    private static final String PATH_TO_MAC_ETH0 = "/sys/class/net/eth0/address";
    /**
     * Reads only the fixed eth0 path; a missing file yields "" after a logged error.
     */
    public static String getMacAddreesIfIhasRootForEth0AsSafe(IAppLogger appLogger) throws Throwable {

        String macAddress = getMacAddreesIfIhasRootForAnyTypeAsSafe(appLogger, PATH_TO_MAC_ETH0);
        return macAddress;
    }


    private static final String PATH_TO_MAC_WLAN0 = "/sys/class/net/wlan0/address";
    protected static String getMacAddreesIfIhasRootForWlan0AsSafe(IAppLogger appLogger) throws Throwable {

        String macAddress =  getMacAddreesIfIhasRootForAnyTypeAsSafe(appLogger, PATH_TO_MAC_WLAN0);
        return macAddress;
    }
    /**
     * Reads the first line of the given file, removes colons and upper-cases it, e.g.
     * "aa:bb:cc:00:11:22" becomes "AABBCC001122". A missing file, an empty file or any read error
     * yields "", with missing files and errors logged.
     */
    protected static String getMacAddreesIfIhasRootForAnyTypeAsSafe(IAppLogger appLogger, String pathToMacAddr) throws Throwable {

        String macAddress =  "";
        BufferedReader br = null;

        String errMessageBase = "Not able to read the MAC address by path:\n" + pathToMacAddr;
        try {

            boolean exists = new File(pathToMacAddr).exists();

            if (exists == true) {

                br = new BufferedReader(new FileReader(pathToMacAddr));

                macAddress = br.readLine();
                macAddress = ConvertUtils.getInstance().convertNullToEmptyString( macAddress );

                // strip the ":" separators
                macAddress = macAddress.replace(":", "");

                macAddress = macAddress.toUpperCase();
            }
            else {
                String errMsg = errMessageBase + "\n This file is not exists.";
                appLogger.logError(TAG, errMsg,null);
            }
        }
        catch (Throwable ex) {
            appLogger.logError(TAG, errMessageBase, ex);
        } finally {
            // Runs on every path, including when the file did not exist and br is still null.
            FilesUtilsAll.getInstance().safeCloseCloseable(new Closeable[]{br});
        }
        return macAddress;
    }

    /**
     * Logs a support block holding the device ID, the UID and the raw eth0 and wlan0 file
     * readings. Failures are logged and replaced by the placeholder instead of being rethrown.
     */
    public static void addDevicesIdftUIDtoLogsInBackThread(IAppLogger appLogger) throws Throwable {
        ThreadType.checkNoVisualThread();

        StringBuilder sb = new StringBuilder("");

        String deviceId = STR_UNDEFINED;
        try {
            deviceId = getDeviceID();
        }
        catch (Throwable ex) {
            appLogger.logError(TAG, "", ex);
        }
        finally {
            sb.append("deviceId: ").append(deviceId);
        }
        String deviceUID = STR_UNDEFINED;
        {
            try {
                deviceUID = SystemUtils.getDeviceUID();
            }
            catch (Throwable ex) {
                appLogger.logError(TAG, "", ex);
                // The finally block below still runs before this return, so the support message is
                // logged with an UNDEFINED UID even when getDeviceUID throws.
                return;
            }
            finally {
                if (StringUtils.isEmpty(deviceUID)) {
                    deviceUID = STR_UNDEFINED;
                }
                sb.append("\n").append("deviceUID: ").append(deviceUID);
                // These reads happen again here rather than reusing the UID computation, so a
                // missing file adds its own log entry before this message.
                sb.append("\n").append("getMacAddreesIfIhasRoot (eth0) = ").append(getMacAddreesIfIhasRootForEth0AsSafe( appLogger ));
                sb.append("\n").append("getMacAddreesIfIhasRoot (wlan0) = ").append(getMacAddreesIfIhasRootForWlan0AsSafe( appLogger ));

                String message = "INFO FOR SUPPORT SERVICE: \n" + sb.toString();
                appLogger.logError(TAG, message, null);
            }
        }
    }
}
