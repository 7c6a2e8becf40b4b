/*
 * Exposes serial port operations to uni-app JavaScript: a permission check, port listing, state
 * query, open, close and sending. Each port path the JS side opens maps to one SPService in the
 * map field. Open creates that entry on first use, close asks the service to close and then
 * removes the entry, and the send methods and the state query look it up by path. Byte payloads
 * arrive as a hex string, a JSON array of integers, or text encoded with the platform default
 * charset. Device discovery goes through DeviceMgr, whose list is cached.
 */
package com.ixlevan.uniplugin.serialport;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixlevan.project.module.serialport.Device;
import com.ixlevan.uniplugin.serialport.service.DeviceMgr;
import com.ixlevan.uniplugin.serialport.service.SPService;
import com.ixlevan.uniplugin.serialport.service.SPState;
import com.ixlevan.uniplugin.serialport.utils.ByteUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SerialportPlugin extends UniModule {
    /**
     * Holds the JS callback while a permission request is pending, so that
     * onRequestPermissionsResult can answer it; a second request made before the first returns
     * replaces it.
     */
    private UniJSCallback permissionCallback;
    /**
     * Keyed by the path string exactly as the JS side passed it, so two spellings of the same
     * device path are separate entries.
     */
    private Map<String, SPService> map = new HashMap<>();

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only results for this module's own request code are forwarded; any other code goes to
        // the super call only.
        if (requestCode == permission_request_code) {
            callPermissionCallback(permissionCallback, permissions, grantResults);
        }
    }

    /**
     * Request code that ties the requestPermissions call in checkPermission to the result handled
     * above.
     */
    private int permission_request_code = 323;

    /**
     * 检查权限
     */
    @UniJSMethod
    public void checkPermission(UniJSCallback callback) {
        String[] permissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS,
        };


        boolean flag = true;// 默认用户已经开启权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {// 判断是6.0版本
            for (int i = 0, num = permissions.length; i < num; i++) {// 循环判断是否有响应权限
                if (getContext().checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    flag = false;
                    break;
                }
            }
            if (!flag) {// 没有权限
                // Requesting permissions needs an Activity; with any other context no request is
                // made, and execution falls through to the all-granted report below.
                if (mUniSDKInstance.getContext() instanceof Activity) {
                    permissionCallback = callback;
                    ((Activity) getContext()).requestPermissions(permissions, permission_request_code);
                    // The callback is answered later from onRequestPermissionsResult, so nothing
                    // more is done here.
                    return;
                }
            }
        }
        // Reached when every permission is already held, or below API level 23 where runtime
        // grants do not apply; the array has one entry per permission, in the same order.
        int[] grantResults = new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        callPermissionCallback(callback, permissions, grantResults);
    }

    /**
     * Builds {permissions: [{permission, grantResults}, ...]} by pairing the two arrays index by
     * index; entries past the end of grantResults get no grantResults key, and null or empty
     * permissions give an empty list.
     */
    void callPermissionCallback(UniJSCallback callback, String[] permissions, int[] grantResults) {
        if (callback != null) {
            Map<String, Object> data = new HashMap<>();
            List<Object> gs = new ArrayList<>();
            if (permissions != null && permissions.length > 0) {
                int p_num = permissions.length;
                int g_num = grantResults.length;
                for (int i = 0; i < p_num; i++) {
                    Map<String, Object> pm = new HashMap<>();
                    String permission = permissions[i];
                    if (permission != null) {
                        pm.put("permission", permission);
                    }
                    if (i < g_num) {
                        pm.put("grantResults", grantResults[i]);
                    }
                    gs.add(pm);
                }
            }
            data.put("permissions", gs);
            callback.invoke(data);
        }
    }

    /**
     * 获取串口列表
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getAllSerialport() {
        // The devices key is left out when DeviceMgr returns null; a device without a file still
        // adds an empty object, so array positions match the device list.
        JSONObject result = new JSONObject();
        List<Device> devices = DeviceMgr.getDevices();
        JSONArray ds = new JSONArray();
        if (devices != null) {
            for (int i = 0; i < devices.size(); i++) {
                JSONObject p = new JSONObject();
                Device device = devices.get(i);
                if (device.getFile() != null) {
                    p.put("path", device.getFile().getAbsolutePath());
                    if(device.getName() != null){
                        p.put("name", device.getName());
                    }
                    if(device.getRoot() != null){
                        p.put("root", device.getRoot());
                    }
                }
                ds.add(p);
            }
            result.put("devices", ds);
        }
        return result;
    }

    /**
     * 获取串口状态
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getSerialportState(JSONObject param) {
        // A missing path returns an empty object with no state; a path never opened, or one
        // already closed and removed, reports Close.
        JSONObject result = new JSONObject();
        String path = param.getString("path");
        if (path != null) {
            SPState state = SPState.Close;
            SPService spService = map.get(path);
            if (spService != null) {
                if (spService.isOpened()) {
                    state = SPState.Opened;
                }
            }
            result.put("state", state.getState());
        }
        return result;
    }


    /**
     * 打开串口
     */
    @UniJSMethod
    public void open(JSONObject param, final UniJSCallback openCallback, final UniJSCallback dataSendedCallback, final UniJSCallback receiveDataCallback) {
        // A repeated open on the same path reuses its SPService, which itself refuses to open a
        // port that is already open.
        String path = param.getString("path");
        if (path != null) {
            SPService spService = map.get(path);
            if (spService == null) {
                spService = new SPService();
                map.put(path, spService);
            }
            // The three callbacks are handed to the service, and results come back asynchronously
            // through its listener methods.
            spService.open(param, openCallback, dataSendedCallback, receiveDataCallback);
        } else {
            Map<String, Object> data = new HashMap<>();
            data.put("flag", false);
            data.put("msg", "Path is NULL");
            if (openCallback != null) {
                openCallback.invoke(data);
            }
        }
    }

    /**
     * 关闭串口
     */
    @UniJSMethod
    public void close(JSONObject param, UniJSCallback callback) {
        String path = param.getString("path");
        if (path != null) {
            SPService spService = map.get(path);
            if (spService != null) {
                spService.close(callback);
                // The entry is removed at once, before the asynchronous close answer arrives; a
                // later open on this path creates a fresh SPService.
                map.remove(path);
            } else if (callback != null) {
                // An unknown path is still answered, with an empty map, so the JS side always gets
                // a reply.
                callback.invoke(new HashMap<>());
            }
        } else {
            if (callback != null) {
                Map<String, Object> data = new HashMap<>();
                data.put("msg", "Path is NULL");
                callback.invoke(data);
            }
        }
    }

    /**
     * 发送数据
     */
    @UniJSMethod
    public void sendData(JSONObject param) {
        // Does nothing when the path, the service, or the data is missing, or when the data is
        // neither a string nor an array.
        String path = param.getString("path");
        if (path != null) {
            SPService spService = map.get(path);
            Object data = param.get("data");
            if (spService != null && data != null) {
                byte[] shs = null;
                if (data instanceof String) {
                    // A string payload is parsed as hex text by ByteUtils.hexStrToByteArray.
                    shs = ByteUtils.hexStrToByteArray((String) data);
                } else if (data instanceof JSONArray) {
                    JSONArray jsonArray = (JSONArray) data;
                    // An array payload gives one byte per element, each int narrowed by
                    // ByteUtils.intToByte; for example, [1, 2, 255] yields three bytes.
                    shs = new byte[jsonArray.size()];
                    for (int i = 0; i < jsonArray.size(); i++) {
                        shs[i] = ByteUtils.intToByte(jsonArray.getIntValue(i));
                    }
                }
                if (shs != null) {
                    spService.sendData(shs);
                }
            }
        }
    }

    /**
     * 发送数据
     */
    @UniJSMethod
    public void sendHex(JSONObject param) {
        // Same as sendData: the payload type, not the method name, decides between hex and
        // byte-array handling.
        this.sendData(param);
    }

    /**
     * 发送数据
     */
    @UniJSMethod
    public void sendBytes(JSONObject param) {
        // Same as sendData, with the same type-based choice of conversion.
        this.sendData(param);
    }

    /**
     * 发送ASCII数据
     */
    @UniJSMethod
    public void sendASCII(JSONObject param) {
        String path = param.getString("path");
        if (path != null) {
            SPService spService = map.get(path);
            String data = param.getString("data");
            if (spService != null && data != null) {
                // Uses the platform default charset, so a non-ASCII character may become several
                // bytes.
                byte[] shs = data.getBytes();
                if (shs != null) {
                    spService.sendData(shs);
                }
            }
        }
    }

    /**
     * Context of the hosting uni-app instance; checkPermission casts it to Activity when it
     * requests permissions.
     */
    Context getContext() {
        return mUniSDKInstance.getContext();
    }
}
