/* Stand-in for the native WebRTC layer (outside SDK, not served by any registry): no real media. */
package com.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkMonitor {
    public interface NetworkObserver {
        void onConnectionTypeChanged(NetworkChangeDetector.ConnectionType connectionType);
    }

    private static final NetworkMonitor INSTANCE = new NetworkMonitor();
    private final List<NetworkObserver> observers = new CopyOnWriteArrayList<>();

    public static NetworkMonitor getInstance() {
        return INSTANCE;
    }

    /** Adds an observer. */
    public void addObserver(NetworkObserver observer) {
        observers.add(observer);
    }

    /** Removes an observer. */
    public void removeObserver(NetworkObserver observer) {
        observers.remove(observer);
    }

    public void notifyConnectionTypeChanged(NetworkChangeDetector.ConnectionType type) {
        for (NetworkObserver observer : observers) {
            observer.onConnectionTypeChanged(type);
        }
    }
}
