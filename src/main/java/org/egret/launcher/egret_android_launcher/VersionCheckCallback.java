package org.egret.launcher.egret_android_launcher;

// Tells the launcher whether the dex jar loaded; the launcher tells the files apart by "jar" in the name.
class VersionCheckCallback implements NativeCallback
{
    final NativeLauncher launcher;
    final String fileName;

    VersionCheckCallback(NativeLauncher launcher)
    {
        this(launcher, "egret-dex.jar");
    }

    VersionCheckCallback(NativeLauncher launcher, String fileName)
    {
        this.launcher = launcher;
        this.fileName = fileName;
    }

    @Override
    public void onCallback(String result, int state) {
        if (state == 0)
        {
            this.launcher.onLoadSuccess(this.fileName);
        }
        else
        {
            this.launcher.onLoadFailed(this.fileName);
        }
    }
}
