/*
 * Answers the library's questions about the machine from JVM system properties, the runtime and
 * the network interfaces. The device id is read from a file in the application folder, or written
 * there, on first request and then cached in memory. The real-time clock adds System.nanoTime
 * progress to the JVM uptime taken at class load, so it only moves forward. checkNetwork and
 * collectMachineInfo both walk the network interfaces: the first to decide whether a network is
 * up, the second to list addresses for a log summary.
 */
package com.fm.desktop.platform;

import com.fm.lib.platform.Interfaces.SystemWrapper;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * What the JVM can tell about the machine: OS name and version, a device id made once and kept in
 * the application folder (file {@value #DEVICE_ID_FILE}), a monotonic clock, whether a network
 * interface is up, and a summary of the machine for logs.
 */
public class DesktopSystemWrapper implements SystemWrapper {

    private static final String TAG = DesktopSystemWrapper.class.getSimpleName();

    public static final String DEVICE_ID_FILE = "device.id";

    /** JVM uptime at class load plus the monotonic time since: ms since the JVM started. */
    private static final long ORIGIN_NANOS = System.nanoTime();
    /**
     * Both origins are taken at class initialization, one right after the other, and that pairing
     * fixes the offset; e.g. if uptime was 1200 ms at load and 3 s of nanoTime have passed since,
     * getSystemRealTime gives 4200.
     */
    private static final long ORIGIN_UPTIME_MS = ManagementFactory.getRuntimeMXBean().getUptime();

    private final File appFolder;
    private volatile String deviceId;

    public DesktopSystemWrapper(File appFolder) {
        this.appFolder = appFolder;
    }

    @Override
    public String getOsInfo() {
        // Missing properties become empty strings, so the result never contains "null".
        return System.getProperty("os.name", "") + " " + System.getProperty("os.version", "")
                + " (" + System.getProperty("os.arch", "") + "), Java " + System.getProperty("java.version", "");
    }

    @Override
    public String getOsVersion() {
        return System.getProperty("os.version", "");
    }

    @Override
    public String getOsBuildVersion() {
        return System.getProperty("os.name", "") + " " + System.getProperty("os.version", "")
                + " " + System.getProperty("os.arch", "");
    }

    /**
     * A random id made on the first call and kept in the application folder, so it stays the same
     * across restarts of this installation.
     */
    @Override
    public synchronized String getDeviceID() {
        // The synchronized method and the cached field make every call after the first return the
        // same string without touching the file.
        if (deviceId != null) {
            return deviceId;
        }
        File file = new File(appFolder, DEVICE_ID_FILE);
        try {
            if (file.isFile()) {
                // Trimmed so surrounding whitespace or a trailing newline is not part of the id;
                // an empty or blank file is treated as missing and replaced.
                String stored = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
                if (!stored.isEmpty()) {
                    deviceId = stored;
                    return deviceId;
                }
            }
            String made = UUID.randomUUID().toString();
            appFolder.mkdirs();
            // Files.write creates or truncates the file, so a blank file is overwritten with the
            // new id.
            Files.write(file.toPath(), made.getBytes(StandardCharsets.UTF_8));
            deviceId = made;
        } catch (IOException ex) {
            // There is no fallback id: an I/O failure reaches the caller as an unchecked exception
            // and nothing is cached, so the next call tries again.
            throw new IllegalStateException("cannot read or write the device id file " + file.getAbsolutePath(), ex);
        }
        return deviceId;
    }

    /**
     * Not an Android machine.
     */
    @Override
    public Integer getBuildVersionsdkIntForAndr() {
        return null;
    }

    /**
     * Milliseconds since the JVM started, from the monotonic clock (not moved by changes of the
     * wall clock).
     */
    @Override
    public long getSystemRealTime() {
        return ORIGIN_UPTIME_MS + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - ORIGIN_NANOS);
    }

    /**
     * True when a network interface other than loopback is up and has an address.
     */
    @Override
    public boolean checkNetwork() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // An address is required as well, so an interface that is up but has no address
                // does not count.
                if (ni.isUp() && !ni.isLoopback() && ni.getInetAddresses().hasMoreElements()) {
                    return true;
                }
            }
        } catch (Throwable ex) {
            // Any error, such as a SocketException while listing interfaces, is logged and the
            // answer is false.
            DesktopDebugLogger.log("E", TAG, "checkNetwork", ex);
        }
        return false;
    }

    @Override
    public StringBuilder collectMachineInfo() throws Throwable {
        StringBuilder sb = new StringBuilder();
        Runtime rt = Runtime.getRuntime();
        sb.append("os: ").append(getOsInfo()).append('\n');
        sb.append("java: ").append(System.getProperty("java.vendor", "")).append(' ')
                .append(System.getProperty("java.vm.name", "")).append(' ')
                .append(System.getProperty("java.version", "")).append('\n');
        try {
            // A failed host name lookup is noted in the text rather than ending the summary; other
            // failures, such as from listing interfaces below, propagate to the caller.
            sb.append("host: ").append(InetAddress.getLocalHost().getHostName()).append('\n');
        } catch (IOException ex) {
            sb.append("host: unknown (").append(ex.getMessage()).append(")\n");
        }
        sb.append("processors: ").append(rt.availableProcessors()).append('\n');
        // Shifting right by 20 turns bytes into whole megabytes rounded down, e.g. 536870912 bytes
        // gives 512.
        sb.append("memory: max ").append(rt.maxMemory() >> 20).append(" MB, total ")
                .append(rt.totalMemory() >> 20).append(" MB, free ").append(rt.freeMemory() >> 20).append(" MB\n");
        // The space figures are for the disk holding the application folder; File reports 0 for
        // both when the folder does not exist.
        sb.append("app folder: ").append(appFolder.getAbsolutePath()).append(", disk total ")
                .append(appFolder.getTotalSpace() >> 20).append(" MB, free ")
                .append(appFolder.getUsableSpace() >> 20).append(" MB\n");
        sb.append("uptime: ").append(getSystemRealTime()).append(" ms\n");
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            // Interfaces that are down are left out; loopback is listed when it is up.
            if (!ni.isUp()) {
                continue;
            }
            sb.append("net ").append(ni.getName()).append(':');
            for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                sb.append(' ').append(address.getHostAddress());
            }
            sb.append('\n');
        }
        return sb;
    }
}
