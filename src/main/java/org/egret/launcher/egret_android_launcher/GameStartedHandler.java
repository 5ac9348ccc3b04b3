/*
 * When the game reports it has started, sends GameStarted with progress 100, then hides the
 * loading view. The message itself is ignored.
 */
package org.egret.launcher.egret_android_launcher;

import org.egret.runtime.launcherInterface.INativePlayer;

// Called by the game when it has started.
final class GameStartedHandler implements INativePlayer.INativeInterface {

    final NativeLauncher launcher;

    GameStartedHandler(NativeLauncher launcher)
    {
        this.launcher = launcher;
    }

    @Override
    public void callback(String message)
    {
        this.launcher.dispatchEvent(NativeLauncher.GameStarted, 100);
        this.launcher.hideLoadingView();
    }
}
