package org.egret.launcher.egret_android_launcher;

// Web-game mode: the game runs in the launcher's web view.
final class UiStartTask implements Runnable {

    final NativeLauncher launcher;
    final NativeLauncher owner;

    UiStartTask(NativeLauncher launcher, NativeLauncher thisObj)
    {
        this.launcher = launcher;
        this.owner = thisObj;
    }

    @Override
    public void run()
    {
        this.launcher.webView.loadUrl(this.launcher.gameUrl);
    }
}
