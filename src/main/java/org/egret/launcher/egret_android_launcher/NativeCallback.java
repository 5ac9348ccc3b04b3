/*
 * Receives a result string and an int: a download status or an event progress.
 */
package org.egret.launcher.egret_android_launcher;

public interface NativeCallback {
    void onCallback(String result, int state);
}
