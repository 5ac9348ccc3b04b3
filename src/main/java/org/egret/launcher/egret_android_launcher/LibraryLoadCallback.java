package org.egret.launcher.egret_android_launcher;

// Tells the launcher whether the native library loaded.
class LibraryLoadCallback extends RuntimeFileCallback
{
    LibraryLoadCallback(NativeLauncher launcher)
    {
        super(launcher, "libegret.so");
    }
}
