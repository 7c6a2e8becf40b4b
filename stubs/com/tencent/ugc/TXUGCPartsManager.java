package com.tencent.ugc;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Tencent media SDK's recorded-parts list (a media engine that no registry
 * serves): the paths of the parts recorded or inserted, with their recorded durations (0 for an
 * inserted part, as nothing is decoded). Deletions drop parts from the list and tell the observer.
 */
public class TXUGCPartsManager {
    private final List<String> paths = new ArrayList<>();
    private final List<Integer> durations = new ArrayList<>();
    private volatile IPartsManagerListener observer;

    public interface IPartsManagerListener {
        void onDeleteLastPart();

        void onDeleteAllParts();
    }

    synchronized void addPart(String path, int duration) {
        paths.add(path);
        durations.add(duration);
    }

    public void setPartsManagerObserver(IPartsManagerListener listener) {
        observer = listener;
    }

    public void removePartsManagerObserver(IPartsManagerListener listener) {
        if (observer == listener) {
            observer = null;
        }
    }

    public synchronized int getDuration() {
        int sum = 0;
        for (int duration : durations) {
            sum += duration;
        }
        return sum;
    }

    public synchronized List<String> getPartsPathList() {
        return new ArrayList<>(paths);
    }

    public void deleteLastPart() {
        synchronized (this) {
            if (paths.isEmpty()) {
                return;
            }
            paths.remove(paths.size() - 1);
            durations.remove(durations.size() - 1);
        }
        IPartsManagerListener l = observer;
        if (l != null) {
            l.onDeleteLastPart();
        }
    }

    public synchronized void deletePart(int index) {
        if (index >= 0 && index < paths.size()) {
            paths.remove(index);
            durations.remove(index);
        }
    }

    public void deleteAllParts() {
        synchronized (this) {
            paths.clear();
            durations.clear();
        }
        IPartsManagerListener l = observer;
        if (l != null) {
            l.onDeleteAllParts();
        }
    }

    public synchronized void insertPart(String path, int index) {
        int at = Math.max(0, Math.min(index, paths.size()));
        paths.add(at, path);
        durations.add(at, 0);
    }
}
