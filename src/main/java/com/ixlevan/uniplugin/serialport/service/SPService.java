/*
 * Wraps one SerialPortManager for a single port and turns its listener events into calls on JS
 * callbacks supplied by the plugin. Open checks the path against the cached device list and
 * refuses a port that is already open. It then applies any line settings given in the request over
 * the last used values and starts the open, and onSuccess or onFail later answers the open
 * callback. Close stores its callback for onClose to answer, and received and sent data go to
 * callbacks kept alive for repeated use. The settings fields persist across opens of the same
 * instance.
 */
package com.ixlevan.uniplugin.serialport.service;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.ixlevan.project.module.serialport.Device;
import com.ixlevan.project.module.serialport.SerialPortManager;
import com.ixlevan.project.module.serialport.listener.OnSerialPortListener;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SPService implements OnSerialPortListener {
    private UniJSCallback closeCallback;
    private UniJSCallback openCallback;
    private UniJSCallback receiveDataCallback;
    private UniJSCallback dataSendedCallback;
    private Device device;
    private SerialPortManager serialPortManager;
    /**
     * Line settings start at 9600 baud, 8 data bits, parity 0, 1 stop bit and flow control 0; each
     * open overwrites only the settings present in the request.
     */
    private int baudRate = 9600;
    private int dataBits = 8;
    private int parity = 0;
    private int stopBits = 1;
    private int flowCon = 0;

    public void open(JSONObject param, final UniJSCallback openCallback, final UniJSCallback dataSendedCallback, final UniJSCallback receiveDataCallback) {
        this.openCallback = openCallback;
        this.receiveDataCallback = receiveDataCallback;
        this.dataSendedCallback = dataSendedCallback;
        // Defaults to true when the key is absent, and is passed straight to openSerialPort.
        Boolean needChmod = param.getBoolean("needChmod");
        if (needChmod == null) {
            needChmod = true;
        }
        //根据传入参数描述找到串口文件
        String path = param.getString("path");
        if (TextUtils.isEmpty(path)) {
            openFailCallback("SerialPort Path is NULL");
            return;
        }
        List<Device> devices = DeviceMgr.getDevices();
        Device curDevice = null;
        if (devices != null && devices.size() > 0) {
            for (int i = 0; i < devices.size(); i++) {
                // Matches on the exact absolute path string, so the request must spell the path as
                // the finder reports it.
                if (path.equals(devices.get(i).getFile().getAbsolutePath())) {
                    curDevice = devices.get(i);
                    break;
                }
            }
        }
        if (curDevice == null) {
            openFailCallback("Cann't not find SerialPort Path Named " + path);
            return;
        }
        if (serialPortManager != null && serialPortManager.isOpened()) {
            openFailCallback("SerialPort Named " + path + " is opened, please close before open");
            return;
        }
        // The manager and its listener registration are created once and reused by later opens on
        // this instance.
        if (serialPortManager == null) {
            serialPortManager = new SerialPortManager();
            serialPortManager.setOnSerialPortListener(this);
        }
        if (serialPortManager.isOpened()) {
            serialPortManager.closeSerialPort();
        } else {
            Integer baudRate_o = param.getInteger("baudRate");
            Integer dataBits_o = param.getInteger("dataBits");
            Integer parity_o = param.getInteger("parity");
            Integer stopBits_o = param.getInteger("stopBits");
            Integer flowCon_o = param.getInteger("flowCon");
            if (baudRate_o != null) {
                baudRate = baudRate_o;
            }
            if (dataBits_o != null) {
                dataBits = dataBits_o;
            }
            if (parity_o != null) {
                parity = parity_o;
            }
            if (stopBits_o != null) {
                stopBits = stopBits_o;
            }
            if (flowCon_o != null) {
                flowCon = flowCon_o;
            }
            // The device is recorded only once an open is actually attempted.
            device = curDevice;
            // The open finishes through onSuccess or onFail, which answer the stored open
            // callback.
            serialPortManager.openSerialPort(device.getFile(), baudRate, dataBits, parity, stopBits, flowCon, needChmod);
        }
    }

    public void close(UniJSCallback callback) {
        // For a real close, onClose later invokes closeCallback with the device path; a port that
        // is not open answers it at once.
        closeCallback = callback;
        if (serialPortManager != null && serialPortManager.isOpened()) {
            serialPortManager.closeSerialPort();
        } else {
            closeCallback(null);
        }
    }

    /**
     * Answers the open request with {flag: false, msg}, leaving msg out when it is null.
     */
    void openFailCallback(String msg) {
        if (openCallback != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("flag", false);
            if (msg != null) {
                data.put("msg", msg);
            }
            openCallback.invoke(data);
        }
    }

    /**
     * Success counterpart of the method above; onSuccess passes the device's absolute path as msg.
     */
    void openSucCallback(String msg) {
        if (openCallback != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("flag", true);
            if (msg != null) {
                data.put("msg", msg);
            }
            openCallback.invoke(data);
        }
    }

    /**
     * Answers the close request with {msg}, or with an empty map when msg is null; used both by
     * onClose and for a port that was not open.
     */
    void closeCallback(String msg) {
        if (closeCallback != null) {
            Map<String, Object> data = new HashMap<>();
            if (msg != null) {
                data.put("msg", msg);
            }
            closeCallback.invoke(data);
        }
    }

    /**
     * Bytes are dropped only when no manager exists; a manager that exists but is closed still
     * receives them.
     */
    public void sendData(byte[] m) {
        if (m != null && serialPortManager != null) {
            serialPortManager.sendBytes(m);
        }
    }

    @Override
    public void onSuccess(File device) {
        openSucCallback(device.getAbsolutePath());
    }

    @Override
    public void onFail(File device, Status status) {
        // status.toString() gives the enum constant name, for example OPEN_FAIL, as msg.
        openFailCallback(status.toString());
    }

    @Override
    public void onClose(File device) {
        closeCallback(device.getAbsolutePath());
    }

    @Override
    public void onDataReceived(byte[] bytes) {
        // invokeAndKeepAlive lets the same callback fire for every received chunk; null chunks are
        // skipped.
        if (receiveDataCallback != null && bytes != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("data", bytes);
            receiveDataCallback.invokeAndKeepAlive(data);
        }

    }

    public boolean isOpened() {
        // Returns false until the first open has created a manager.
        if (serialPortManager != null) {
            return serialPortManager.isOpened();
        }
        return false;
    }

    @Override
    public void onDataSent(byte[] bytes) {
        // Unlike the receive path, a null byte array still fires the callback, with an empty map.
        if (dataSendedCallback != null) {
            Map<String, Object> data = new HashMap<>();
            if (bytes != null) {
                data.put("data", bytes);
            }
            dataSendedCallback.invokeAndKeepAlive(data);
        }
    }
}
