/*
 * Tests NativeActivity's start-up against a local CloudServer. It covers the splash over the web
 * view and its removal after SPLASH_MILLIS, the storage permission request and both answers to it,
 * and retrying while the server can't be reached. It also covers pausing and resuming the running
 * game with the activity.
 */
package org.egret.launcher.egret_android_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.time.Duration;

import cloud.CloudServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class LauncherTest extends LauncherTestBase {

    @Test
    public void showsTheSplashOverTheWebViewAndHidesItAfterItsTime() throws Exception
    {
        this.config.clear();
        this.open(true);
        assertEquals(this.launcher.container, this.launcher.splashView.getParent());
        assertEquals(this.launcher.container, this.launcher.webView.getParent());
        // Advancing the main looper's clock by exactly the splash time runs the posted removal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(NativeActivity.SPLASH_MILLIS));
        assertNull(this.launcher.splashView.getParent());
    }

    @Test
    public void asksForStorageThenGetsTheRuntimeAndStartsTheGame() throws Exception
    {
        this.open(false);
        ShadowActivity.PermissionsRequest request = shadowOf(this.controller.get()).getLastRequestedPermission();
        // 1110 is the request code that onRequestPermissionsResult checks for.
        assertEquals(1110, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        this.permit();
        this.waitForEvent("gameStarted 100");
        // requestingRuntime comes first. loadingRuntime at 100 is what makes NativeActivity start
        // the runtime. Welcome.html stays the last page loaded.
        assertEquals("requestingRuntime 0", this.events().get(0));
        assertTrue(this.events().contains("loadingRuntime 100"));
        assertTrue(this.page().endsWith("/games/demo/welcome.html"));
        File files = this.app().getFilesDir();
        // Both runtime files land in the app's files folder: the jar at its top and the library
        // under lib.
        assertTrue(new File(files, "egret-dex.jar").isFile() && new File(files, "lib/libegret.so").isFile());
        // GameStartedHandler hides the loading view after gameStarted, which may take some looper
        // rounds.
        this.waitFor(() -> this.launcher.webView.getVisibility() == View.GONE);
    }

    @Test
    public void tellsTheUserWhenStorageIsRefused() throws Exception
    {
        this.open(false);
        // The refusal is delivered without granting anything, so the toast shows and no launcher
        // event is sent.
        this.controller.get().onRequestPermissionsResult(1110, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        // The toast is posted to the container, so the looper must run before it can be seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No permission to write files", ShadowToast.getTextOfLatestToast());
        assertTrue(this.events().isEmpty());
    }

    @Test
    public void retriesWhenTheCloudCantBeReached() throws Exception
    {
        int port;
        // Binds a free port and closes it at once, so connections to it are refused until the
        // server starts there.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        System.setProperty("launcher.baseUrl", "http://127.0.0.1:" + port);
        this.openActivity(true);
        this.waitForEvent("retryRequestingRuntime 2");
        // Starting the server on that same port lets a later retry through. Each retry is
        // scheduled RETRY_MILLIS after a retry event.
        this.cloud = new CloudServer(port, this.config, Path.of("stubs/cloud"));
        this.waitForEvent("loadingRuntime 100");
    }

    @Test
    public void pausesAndResumesTheGameWithTheActivity() throws Exception
    {
        this.open(true);
        this.waitForEvent("gameStarted 100");
        this.controller.pause();
        this.launcher.setGamePaused(true);
        this.controller.resume();
        String printed = this.printed();
        // The later states are compared with the paused line's position, so exiting and running
        // must both be printed after it.
        int paused = printed.indexOf("[game stand-in] state paused");
        assertTrue(printed, paused > 0 && printed.indexOf("[runtime session Launcher] paused") > 0);
        assertTrue(printed, printed.indexOf("[game stand-in] state exiting") > paused);
        assertTrue(printed, printed.indexOf("[game stand-in] state running") > paused);
        assertTrue(printed, printed.indexOf("[runtime session Launcher] resumed") > 0);
    }
}
