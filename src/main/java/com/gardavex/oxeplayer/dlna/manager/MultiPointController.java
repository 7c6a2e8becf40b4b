package com.gardavex.oxeplayer.dlna.manager;

import com.gardavex.oxeplayer.upnp.upnp.Device;

public class MultiPointController implements IController {
    private volatile PlayerMonitor monitor;

    @Override
    public void setPlayMonitor(PlayerMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void play(Device device, String url) {
    }

    @Override
    public void pause(Device device) {
    }

    @Override
    public void stop(Device device) {
    }

    @Override
    public void seek(Device device, int seconds) {
    }

    @Override
    public void resume(Device device, int seconds) {
    }

    @Override
    public void setVolume(Device device, int volume) {
    }

    @Override
    public void getVolume(Device device) {
    }

    @Override
    public void getPositionInfo(Device device) {
    }

    @Override
    public void getMediaDuration(Device device) {
    }

    @Override
    public void getTransportState(Device device) {
    }
}
