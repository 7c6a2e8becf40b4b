package com.ixlevan.project.module.serialport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the serial device files: the drivers of type serial in the kernel's tty driver table and,
 * for each, the entries of /dev whose path starts with the driver's device path.
 */
public class SerialPortFinder {

    public List<Device> getDevices() {
        List<Device> devices = new ArrayList<>();
        // With no readable /dev, the list is empty and the driver table is not read.
        File[] files = new File("/dev").listFiles();
        if (files == null) {
            return devices;
        }
        // Each line: driver name, device path, major, minor range, type.
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/tty/drivers"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] w = line.trim().split("\\s+");
                if (w.length < 5 || !"serial".equals(w[w.length - 1])) {
                    continue;
                }
                String root = w[0];
                // The three fields after the device path are fixed, so it is counted from the end.
                // In "serial /dev/ttyS 4 64-111 serial" this gives "/dev/ttyS".
                String prefix = w[w.length - 4];
                for (File file : files) {
                    // A plain prefix match, so /dev/ttyS takes /dev/ttyS0 and /dev/ttyS1. A file
                    // matched by two drivers is listed twice.
                    if (file.getAbsolutePath().startsWith(prefix)) {
                        devices.add(new Device(file.getName(), root, file));
                    }
                }
            }
        } catch (IOException e) {
            // A read error ends the scan, and the devices found so far are returned.
            e.printStackTrace();
        }
        return devices;
    }
}
