/*
 * Routes the result of the runtime info request back into the launcher. An empty result with state
 * 2, which HttpPostTask sends on any exception, becomes a retry event for the activity's callback.
 * Everything else, including error responses, goes to checkRuntime.
 */
package org.egret.launcher.egret_android_launcher;

class RequestCallback implements NativeCallback
{
    final NativeLauncher launcher;

    RequestCallback(NativeLauncher launcher)
    {
        this.launcher = launcher;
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
            this.launcher.checkRuntime(result,state,cb);
        }
    }

}
