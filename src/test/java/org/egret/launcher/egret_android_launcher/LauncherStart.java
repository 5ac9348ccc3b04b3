package org.egret.launcher.egret_android_launcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import cloud.CloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

// The start (README "Start"), the host's and the user's part only: Robolectric is the Android device.
// It starts the cloud stand-in on a local port with its config file, opens NativeActivity, grants the
// storage permission when the app asks for it, as a user would, runs the main looper until the game
// started or a time limit, and prints the launcher's log, the pages that the web view loaded and the views.
// The game and runtime stand-ins print what they get themselves.
//   mvn -q test -Dtest=LauncherStart [-Dcloud.port=8090] [-Dcloud.config=stubs/cloud/cloud.properties] [-Dstart.seconds=10]
@RunWith(RobolectricTestRunner.class)
public class LauncherStart {

    @Test
    public void start() throws Exception
    {
        Path config = Path.of(System.getProperty("cloud.config", "stubs/cloud/cloud.properties"));
        CloudServer cloud = CloudServer.start(Integer.getInteger("cloud.port", 8090), config);
        System.setProperty("launcher.baseUrl", cloud.baseUrl());
        System.out.println("cloud stand-in on " + cloud.baseUrl() + " with " + config);
        NativeActivity activity = Robolectric.buildActivity(NativeActivity.class).setup().get();
        NativeLauncher launcher = activity.launcher;
        System.out.println("splash shown: " + (launcher.splashView.getParent() != null));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null)
        {
            System.out.println("the app asks for " + Arrays.toString(request.requestedPermissions) + ": granted");
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        int logs = 0;
        String page = null;
        boolean splash = true;
        boolean game = true;
        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 10) * 1000;
        while (System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            List<ShadowLog.LogItem> items = ShadowLog.getLogs();
            for (; logs < items.size(); logs++)
            {
                if (items.get(logs).tag.equals(NativeLauncher.logTag) || items.get(logs).tag.equals("NativeLoader"))
                {
                    System.out.println(items.get(logs).tag + ": " + items.get(logs).msg);
                }
            }
            String url = shadowOf(launcher.webView).getLastLoadedUrl();
            if (!Objects.equals(url, page))
            {
                System.out.println("web view loaded " + (page = url));
            }
            if (splash && launcher.splashView.getParent() == null)
            {
                splash = false;
                System.out.println("splash hidden");
            }
            if (game && launcher.webView.getVisibility() == View.GONE)
            {
                game = false;
                System.out.println("loading view hidden: the game runs");
            }
            if (!splash && !game)
            {
                break;
            }
        }
        cloud.stop();
    }
}
