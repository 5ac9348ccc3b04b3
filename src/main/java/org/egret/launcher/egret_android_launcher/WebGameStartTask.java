package org.egret.launcher.egret_android_launcher;

// Web-game mode: the game runs in the launcher's web view.
final class WebGameStartTask implements Runnable {

    final NativeLauncher launcher;

    WebGameStartTask(NativeLauncher launcher)
    {
        this.launcher = launcher;
    }

    @Override
    public void run()
    {
        this.launcher.webView.loadUrl(this.launcher.gameUrl);
    }
}
