package org.egret.launcher.egret_android_launcher;

class RequestCallback implements NativeCallback
{
    final NativeLauncher launcher;
    final NativeLauncher owner;

    RequestCallback(NativeLauncher launcher, NativeLauncher owner)
    {
        this.launcher = launcher;
        this.owner = owner;
    }

    @Override
    public void onCallback(String result, int state) {
        NativeActivity activity = (NativeActivity)this.launcher.context;
        NativeCallback cb = activity.getLauncherCallback();
        if(result.isEmpty() && state == 2)
        {
            cb.onCallback(NativeLauncher.RetryRequestingRuntime,state);
        }
        else
        {
            this.launcher.checkRuntime(result,state,cb,this.owner);
        }
    }

}
