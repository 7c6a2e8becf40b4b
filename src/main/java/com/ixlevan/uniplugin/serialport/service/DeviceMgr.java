/*
 * Scans for serial devices through SerialPortFinder on first use and caches the list in a static
 * field that all later callers share.
 */
package com.ixlevan.uniplugin.serialport.service;

import com.ixlevan.project.module.serialport.Device;
import com.ixlevan.project.module.serialport.SerialPortFinder;

import java.util.List;

public class DeviceMgr {
    private static List<Device> curDevices;

    public static List<Device> getDevices() {
        if (curDevices == null) {
            // If the finder returns null, the cache stays empty and the next call scans again.
            curDevices = new SerialPortFinder().getDevices();
        }
        return curDevices;
    }
}
