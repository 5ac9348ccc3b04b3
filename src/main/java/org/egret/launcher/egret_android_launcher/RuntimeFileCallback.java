package org.egret.launcher.egret_android_launcher;

// Tells the launcher whether a runtime file loaded, by default the dex jar; the launcher tells the files apart by "jar" in the name.
class RuntimeFileCallback implements NativeCallback
{
    final NativeLauncher launcher;
    final String fileName;

    RuntimeFileCallback(NativeLauncher launcher)
    {
        this(launcher, "egret-dex.jar");
    }

    RuntimeFileCallback(NativeLauncher launcher, String fileName)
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
