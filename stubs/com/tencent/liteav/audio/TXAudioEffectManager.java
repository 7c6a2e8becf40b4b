/*
 * Started music ids live in positions and listeners in observers. report posts to the main looper
 * and looks the observer up only when that message runs, so an observer set right after
 * startPlayMusic still gets onStart.
 */
package com.tencent.liteav.audio;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Tencent media SDK's audio effect manager (a media engine that no registry
 * serves). It decodes and plays no audio: voice effects and volumes change nothing; a started
 * music keeps its position (its start time, or where it was sought to) and reports onStart, and
 * onComplete when stopped, to its observer on the main thread; no duration is known (-1).
 */
public class TXAudioEffectManager {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<Integer, TXMusicPlayObserver> observers = new HashMap<>();
    private final Map<Integer, Long> positions = new HashMap<>();

    public enum TXVoiceReverbType {
        TXLiveVoiceReverbType_0, TXLiveVoiceReverbType_1, TXLiveVoiceReverbType_2, TXLiveVoiceReverbType_3,
        TXLiveVoiceReverbType_4, TXLiveVoiceReverbType_5, TXLiveVoiceReverbType_6
    }

    public enum TXVoiceChangerType {
        TXLiveVoiceChangerType_0, TXLiveVoiceChangerType_1, TXLiveVoiceChangerType_2, TXLiveVoiceChangerType_3,
        TXLiveVoiceChangerType_4, TXLiveVoiceChangerType_5, TXLiveVoiceChangerType_6, TXLiveVoiceChangerType_7,
        TXLiveVoiceChangerType_8, TXLiveVoiceChangerType_9, TXLiveVoiceChangerType_10, TXLiveVoiceChangerType_11
    }

    public interface TXMusicPlayObserver {
        void onStart(int id, int errCode);

        void onPlayProgress(int id, long curPtsMS, long durationMS);

        void onComplete(int id, int errCode);
    }

    public static class AudioMusicParam {
        public int id;
        public String path;
        public int loopCount;
        public boolean publish;
        public boolean isShortFile;
        public long startTimeMS;
        public long endTimeMS;

        public AudioMusicParam(int id, String path) {
            this.id = id;
            this.path = path;
        }
    }

    public void enableVoiceEarMonitor(boolean enable) {
    }

    public void setVoiceEarMonitorVolume(int volume) {
    }

    public void setVoiceReverbType(TXVoiceReverbType type) {
    }

    public void setVoiceChangerType(TXVoiceChangerType type) {
    }

    public void setVoiceCaptureVolume(int volume) {
    }

    public void setMusicObserver(int id, TXMusicPlayObserver observer) {
        if (observer == null) {
            observers.remove(id);
        } else {
            observers.put(id, observer);
        }
    }

    public boolean startPlayMusic(AudioMusicParam param) {
        positions.put(param.id, param.startTimeMS);
        report(param.id, true);
        return true;
    }

    public void stopPlayMusic(int id) {
        if (positions.remove(id) != null) {
            report(id, false);
        }
    }

    public void pausePlayMusic(int id) {
    }

    public void resumePlayMusic(int id) {
    }

    public void setMusicPublishVolume(int id, int volume) {
    }

    public void setMusicPlayoutVolume(int id, int volume) {
    }

    public void setAllMusicVolume(int volume) {
    }

    public void setMusicPitch(int id, float pitch) {
    }

    public void setMusicSpeedRate(int id, float speedRate) {
    }

    /**
     * The position never advances here and onPlayProgress is never called, unlike the SDK, whose
     * position moves during playback and which reports progress.
     */
    public long getMusicCurrentPosInMS(int id) {
        Long position = positions.get(id);
        return position == null ? -1 : position;
    }

    public void seekMusicToPosInMS(int id, int pts) {
        if (positions.containsKey(id)) {
            positions.put(id, (long) pts);
        }
    }

    public long getMusicDurationInMS(String path) {
        return -1;
    }

    private void report(final int id, final boolean start) {
        main.post(() -> {
            TXMusicPlayObserver observer = observers.get(id);
            if (observer == null) return;
            if (start) {
                observer.onStart(id, 0);
            } else {
                observer.onComplete(id, 0);
            }
        });
    }
}
