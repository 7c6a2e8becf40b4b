package com.gardavex.oxeplayer;

import com.gardavex.oxeplayer.upnp.upnp.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of DLNA devices found by the last discovery that found any, shared by OxeModule and
 * TitleView.
 */
public class OxDlnaDv {
    private static final OxDlnaDv INSTANCE = new OxDlnaDv();
    /**
     * Volatile so a list stored on one thread is seen by readers on others.
     */
    private volatile List<Device> mMultiData = new ArrayList<>();

    public static OxDlnaDv getInstance() {
        return INSTANCE;
    }

    public List<Device> getmMultiData() {
        return mMultiData;
    }

    public void setmMultiData(List<Device> devices) {
        // Null is stored as an empty list, so getmMultiData never returns null.
        mMultiData = devices != null ? devices : new ArrayList<Device>();
    }
}
