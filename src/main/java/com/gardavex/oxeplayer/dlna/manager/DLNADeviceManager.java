package com.gardavex.oxeplayer.dlna.manager;

import com.gardavex.oxeplayer.upnp.upnp.Device;

import java.util.List;

public class DLNADeviceManager {
    private static final DLNADeviceManager INSTANCE = new DLNADeviceManager();

    public interface MediaRenderDeviceChangeListener {
        void onStarted();

        void onDeviceListChanged(List<Device> devices);

        void onFinished();
    }

    public static DLNADeviceManager getInstance() {
        return INSTANCE;
    }

    public void startDiscovery(MediaRenderDeviceChangeListener listener) {
    }

    public void stopDiscovery() {
    }
}
