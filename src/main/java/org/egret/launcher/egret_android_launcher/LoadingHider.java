/*
 * Hides the web view holding the loading page by making it GONE. Run it on the UI thread.
 */
package org.egret.launcher.egret_android_launcher;

import android.view.View;

final class LoadingHider implements Runnable {

    final NativeLauncher launcher;

    LoadingHider(NativeLauncher launcher)
    {
        this.launcher = launcher;
    }

    @Override
    public void run()
    {
        this.launcher.webView.setVisibility(View.GONE);
    }
}
