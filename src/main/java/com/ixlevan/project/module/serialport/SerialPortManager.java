package com.ixlevan.project.module.serialport;

import com.ixlevan.project.module.serialport.listener.OnSerialPortListener;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Opens a serial device with its line settings (native code in src/main/jni), reads it on its own
 * thread and writes to it, reporting to the OnSerialPortListener.
 */
public class SerialPortManager {
    static {
        // Loads the native library behind open(). If it is missing, this class fails to
        // initialise.
        System.loadLibrary("serial_port");
    }

    private OnSerialPortListener listener;
    private File device;
    private FileInputStream in;
    private FileOutputStream out;
    private Thread readThread;
    /**
     * volatile, because the caller's thread writes it and the read thread reads it.
     */
    private volatile boolean opened;

    public void setOnSerialPortListener(OnSerialPortListener listener) {
        this.listener = listener;
    }

    /**
     * parity: 0 none, 1 odd, 2 even; flowCon: 0 none, 1 hardware (RTS/CTS). When needChmod is set
     * and the file is not readable and writable, access is granted through su and chmod first.
     */
    public void openSerialPort(File device, int baudRate, int dataBits, int parity, int stopBits, int flowCon, boolean needChmod) {
        this.device = device;
        // chmod runs only when needChmod is set and access is lacking. Without needChmod, the
        // native open gets the file as it is.
        if (needChmod && !(device.canRead() && device.canWrite()) && !chmod(device)) {
            if (listener != null) {
                listener.onFail(device, OnSerialPortListener.Status.NO_READ_WRITE_PERMISSION);
            }
            return;
        }
        FileDescriptor fd = open(device.getAbsolutePath(), baudRate, dataBits, parity, stopBits, flowCon);
        // The native side gives null for a device it could not open or configure.
        if (fd == null) {
            if (listener != null) {
                listener.onFail(device, OnSerialPortListener.Status.OPEN_FAIL);
            }
            return;
        }
        in = new FileInputStream(fd);
        out = new FileOutputStream(fd);
        // opened must be true before the thread starts, or readLoop would exit at once.
        opened = true;
        readThread = new Thread(this::readLoop, "SerialPortRead");
        readThread.start();
        if (listener != null) {
            listener.onSuccess(device);
        }
    }

    private boolean chmod(File device) {
        try {
            // Runs "chmod 666" as root. Success needs su to exit 0 and the file to be readable and
            // writable afterwards.
            Process su = Runtime.getRuntime().exec("su");
            DataOutputStream cmd = new DataOutputStream(su.getOutputStream());
            cmd.writeBytes("chmod 666 " + device.getAbsolutePath() + "\nexit\n");
            cmd.flush();
            return su.waitFor() == 0 && device.canRead() && device.canWrite();
        } catch (IOException | InterruptedException e) {
            return false;
        }
    }

    // The native side sets a read timeout (VTIME), so read returns now and then and the loop sees
    // a close.
    private void readLoop() {
        byte[] buffer = new byte[1024];
        while (opened) {
            try {
                int n = in.read(buffer);
                if (n > 0 && listener != null) {
                    // Only the n bytes read are handed on, since the buffer is reused on the next
                    // read.
                    listener.onDataReceived(Arrays.copyOf(buffer, n));
                }
            } catch (IOException e) {
                break;
            }
        }
    }

    public boolean isOpened() {
        return opened;
    }

    /**
     * Does nothing unless the port is open. onDataSent fires only after a write that did not
     * throw.
     */
    public void sendBytes(byte[] bytes) {
        if (!opened) {
            return;
        }
        try {
            out.write(bytes);
            if (listener != null) {
                listener.onDataSent(bytes);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void closeSerialPort() {
        // Cleared first, so readLoop leaves after its current read returns. The join waits for
        // that, so the streams close only once no read is running on them.
        opened = false;
        try {
            readThread.join();
            in.close();
            out.close();
        } catch (InterruptedException | IOException e) {
            e.printStackTrace();
        }
        if (listener != null) {
            listener.onClose(device);
        }
    }

    /**
     * Returns null on failure. parity and flowCon use the codes given for openSerialPort.
     */
    private static native FileDescriptor open(String path, int baudRate, int dataBits, int parity, int stopBits, int flowCon);
}
