package com.ixlevan.project.module.serialport;

import java.io.File;

/**
 * A serial device file with its name and the tty driver it belongs to.
 */
public class Device {
    private final String name;
    private final String root;
    private final File file;

    /**
     * From SerialPortFinder, name is the file name in /dev and root is the driver name.
     */
    public Device(String name, String root, File file) {
        this.name = name;
        this.root = root;
        this.file = file;
    }

    public String getName() {
        return name;
    }

    public String getRoot() {
        return root;
    }

    public File getFile() {
        return file;
    }
}
