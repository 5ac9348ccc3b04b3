package org.egret.launcher.egret_android_launcher;

// Shows a page in the launcher's web view: the welcome page, or the startup page after a failure.
final class PageLoadTask implements Runnable {

    final NativeLauncher launcher;
    final String url;

    PageLoadTask(NativeLauncher launcher, String url)
    {
        this.launcher = launcher;
        this.url = url;
    }

    @Override
    public void run()
    {
        this.launcher.webView.loadUrl(this.url);
    }
}
