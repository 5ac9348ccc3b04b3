/*
 * Removes the splash view from the container. It changes views, so run it on the UI thread.
 */
package org.egret.launcher.egret_android_launcher;

final class SplashHider implements Runnable {

    final NativeLauncher launcher;

    SplashHider(NativeLauncher launcher)
    {
        this.launcher = launcher;
    }

    @Override
    public void run()
    {
        this.launcher.container.removeView(this.launcher.splashView);
    }
}
