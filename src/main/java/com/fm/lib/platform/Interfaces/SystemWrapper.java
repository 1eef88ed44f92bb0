/*
 * Platform queries for OS and build details, device ID, a real-time clock, network availability
 * and a machine-info report.
 */
package com.fm.lib.platform.Interfaces;

public interface SystemWrapper {

    String getOsInfo();

    String getOsVersion();

    public String getOsBuildVersion();

    public String getDeviceID();

    public Integer getBuildVersionsdkIntForAndr();

    public long getSystemRealTime();

    public boolean checkNetwork();

    public StringBuilder collectMachineInfo() throws Throwable;
}
