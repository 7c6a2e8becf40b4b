/*
 * Callback contract through which a serial port manager reports open success or failure, closing,
 * and bytes received or sent.
 */
package com.ixlevan.project.module.serialport.listener;

import java.io.File;

/**
 * <p>说明：接口回调
 */
public interface OnSerialPortListener {

    void onSuccess(File device);

    void onFail(File device, Status status);

    void onClose(File device);

    void onDataReceived(byte[] bytes);

    void onDataSent(byte[] bytes);

    enum Status {
        NO_READ_WRITE_PERMISSION,
        OPEN_FAIL,
    }
}
