package org.egret.launcher.egret_android_launcher;

// Tells the launcher whether the native library loaded.
class JarLoadCallback extends VersionCheckCallback
{
    JarLoadCallback(NativeLauncher launcher)
    {
        super(launcher, "libegret.so");
    }
}
