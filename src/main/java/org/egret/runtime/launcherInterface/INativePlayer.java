package org.egret.runtime.launcherInterface;

// The contract between the launcher and the game runtime.
public interface INativePlayer {

    // A function that the game calls with a string.
    interface INativeInterface {
        void callback(String message);
    }
}
