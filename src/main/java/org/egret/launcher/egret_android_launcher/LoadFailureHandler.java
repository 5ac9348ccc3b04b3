/*
 * Sends LoadRuntimeFailed with progress 0, then loads the bundled startup page into the web view
 * on the UI thread. The launcher's context must be a NativeActivity, or the cast throws.
 */
package org.egret.launcher.egret_android_launcher;

import org.egret.runtime.launcherInterface.INativePlayer;

// Called by the game runtime when the game's page can't be loaded.
final class LoadFailureHandler implements INativePlayer.INativeInterface {

    final NativeLauncher launcher;

    LoadFailureHandler(NativeLauncher launcher)
    {
        this.launcher = launcher;
    }

    @Override
    public void callback(String message)
    {
        this.launcher.dispatchEvent(NativeLauncher.LoadRuntimeFailed, 0);
        NativeActivity activity = (NativeActivity)this.launcher.context;
        activity.runOnUiThread(new PageLoadTask(this.launcher, "file:///android_asset/startup/index.html"));
    }
}
