package com.gardavex.oxeplayer.dlna.manager;

import com.gardavex.oxeplayer.upnp.upnp.Device;

/**
 * Controls a renderer by UPnP AVTransport and RenderingControl actions. Every call returns at once;
 * its answer reaches the PlayerMonitor on the main thread.
 */
public interface IController {

    /**
     * Every event arrives on the main thread, after the renderer has answered.
     */
    interface PlayerMonitor {
        void onGetMaxVolume(int max);

        /**
         * Duration is in whole seconds.
         */
        void onGetMediaDuration(int duration);

        void onVolumeChanged(int volume);

        void onMuteStatusChanged(boolean mute);

        void onPreparing();

        void onPlay();

        void onPause();

        void onStop();

        void onComplete();

        void onError();

        /**
         * Position is in whole seconds from the start of the media.
         */
        void onProgressUpdated(int position);

        void onSeekComplete();

        void onPlayItemChanged();
    }

    void setPlayMonitor(PlayerMonitor monitor);

    void play(Device device, String url);

    void pause(Device device);

    void stop(Device device);

    /**
     * seconds counts from the start of the media.
     */
    void seek(Device device, int seconds);

    /**
     * Seeks to seconds, then plays.
     */
    void resume(Device device, int seconds);

    void setVolume(Device device, int volume);

    void getVolume(Device device);

    void getPositionInfo(Device device);

    void getMediaDuration(Device device);

    void getTransportState(Device device);
}
