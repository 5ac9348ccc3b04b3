/*
 * onCreate makes a FrameLayout the content and builds the NativeLauncher on it with the splash
 * image and time, then asks it to load the runtime with the app's token. Launcher events come in
 * through launcherCallback. A retry event schedules another requestRuntime on the main thread
 * after RETRY_MILLIS, and every event is then logged. A LoadingRuntime event at 100 starts the
 * runtime. Permission results for code 1110 either request the runtime or show the no-permission
 * message. pause and resume are passed on to the launcher.
 */
package org.egret.launcher.egret_android_launcher;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

// The app's start: it creates the launcher, shows the splash and asks for the runtime.
public class NativeActivity extends Activity {

    static final int SPLASH_MILLIS = 2000;
    static final int RETRY_MILLIS = 3000;

    NativeLauncher launcher;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Built with the activity, so "this" is the activity. The retry is posted with a delay and
     * does not block the caller.
     */
    private final NativeCallback launcherCallback = (result, state) -> {
        if (result.equals(NativeLauncher.RetryRequestingRuntime))
        {
            this.handler.postDelayed(() -> this.launcher.requestRuntime(), RETRY_MILLIS);
        }
        this.onLauncherEvent(result, state);
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        this.setContentView(container);
        this.launcher = new NativeLauncher(this);
        this.launcher.initViews(container, R.drawable.splash, SPLASH_MILLIS);
        this.launcher.loadRuntime(this.getString(R.string.token));
    }

    public NativeCallback getLauncherCallback()
    {
        return this.launcherCallback;
    }

    public void onLauncherEvent(String type, int progress)
    {
        Log.d(NativeLauncher.logTag, "event " + type + " " + progress);
        if (type.equals(NativeLauncher.LoadingRuntime) && progress == 100)
        {
            // runOnUiThread runs the task at once when already on the UI thread, and posts it
            // otherwise.
            this.runOnUiThread(() -> this.launcher.startRuntime(false));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Results for any other request code are ignored.
        if (requestCode != 1110)
        {
            return;
        }
        // Android delivers an empty grantResults when the request is interrupted, and that counts
        // as refused here.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            this.launcher.requestRuntime();
        }
        else
        {
            LauncherUtil.showMessage(this.getString(R.string.no_permission));
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        this.launcher.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        this.launcher.onResume();
    }
}
