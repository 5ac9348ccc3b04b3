/*
 * Base of the Robolectric launcher tests. Before each test it loads the cloud config into a
 * Properties object the test may edit. It also clears two static NativeLoader fields, captures
 * standard output and records the threads alive. open starts a CloudServer on a free port with
 * that config and points launcher.baseUrl at it. openActivity then builds NativeActivity through
 * Robolectric's setup. The helpers let a test grant the permission, run the main looper until a
 * condition holds, and read the launcher's events, logs, last page and printed output. After each
 * test it restores standard output, joins the threads the app started and stops any server.
 */
package org.egret.launcher.egret_android_launcher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import cloud.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

// Opens NativeActivity against the cloud stand-in, with the stand-in's config that a test may change first.
@RunWith(RobolectricTestRunner.class)
public abstract class LauncherTestBase {

    /**
     * Edit it before open, which passes this object to the new CloudServer.
     */
    Properties config;
    /**
     * Set by open or by a test itself, and stopped after the test when not null.
     */
    CloudServer cloud;
    ActivityController<NativeActivity> controller;
    NativeLauncher launcher;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    /**
     * The threads alive before the test, so tearDown can tell which ones the app started.
     */
    private Set<Thread> threadsBefore;

    @Before
    public void setUpLauncher() throws Exception
    {
        this.config = CloudServer.load(Path.of("stubs/cloud/cloud.properties"));
        // NativeLoader keeps its first context for the app's life; each test is a new app
        for (String name : new String[]{"appContext", "assetPrefix"})
        {
            Field field = NativeLoader.class.getDeclaredField(name);
            field.setAccessible(true);
            // The target is null because both fields are static.
            field.set(null, null);
        }
        // Everything printed during the test, from any thread, collects in this buffer for
        // printed().
        System.setOut(new PrintStream(this.printed, true));
        this.threadsBefore = Thread.getAllStackTraces().keySet();
    }

    @After
    public void tearDownLauncher() throws InterruptedException
    {
        System.setOut(this.stdout);
        // the app's worker threads (and those they start) end here, so that none reports to the next test's app
        for (boolean waited = true; waited; )
        {
            // Passes repeat until one finds no new thread, since a thread that was joined may have
            // started others. Ended threads no longer appear in getAllStackTraces.
            waited = false;
            for (Thread thread : Thread.getAllStackTraces().keySet())
            {
                // Only threads with default "Thread-" names are waited for. Threads with other
                // names are left alone.
                if (!this.threadsBefore.contains(thread) && thread.getName().startsWith("Thread-"))
                {
                    thread.join(10000);
                    // A thread still alive after 10 seconds fails the test.
                    assertTrue("still running: " + thread, !thread.isAlive());
                    waited = true;
                }
            }
        }
        if (this.cloud != null)
        {
            this.cloud.stop();
        }
    }

    Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    NativeLauncher open(boolean permitted) throws Exception
    {
        this.cloud = new CloudServer(0, this.config, Path.of("stubs/cloud"));
        System.setProperty("launcher.baseUrl", this.cloud.baseUrl());
        return this.openActivity(permitted);
    }

    NativeLauncher openActivity(boolean permitted)
    {
        if (permitted)
        {
            // Granted before setup runs onCreate, unlike permit, which answers a request made
            // during it.
            shadowOf(this.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // setup takes the activity through create, start and resume, so onCreate has already built
        // the launcher read on the next line.
        this.controller = Robolectric.buildActivity(NativeActivity.class).setup();
        this.launcher = this.controller.get().launcher;
        return this.launcher;
    }

    // What an earlier run of the app stored.
    void stored(String version, String gameVersion, String gameUrl)
    {
        // commit writes synchronously, so the values are in place before the activity opens.
        this.app().getSharedPreferences("LauncherData", 0).edit().putString("version", version)
                .putString("gameVersion", gameVersion).putString("gameUrl", gameUrl).commit();
    }

    // The user grants the storage permission that the app asked for.
    void permit()
    {
        shadowOf(this.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant comes first, then the result is delivered by hand with request code 1110.
        this.controller.get().onRequestPermissionsResult(1110, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    void waitFor(BooleanSupplier condition)
    {
        // At most 400 rounds. Each advances the looper's clock 50 ms and sleeps 10 ms of real time
        // for worker threads, so a wait covers about 20 s of looper time and at least 4 s of real
        // time.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
        // The condition is checked once more after the loop, so one met on the last round still
        // passes.
        assertTrue("timed out; events " + this.events() + "; printed " + this.printed(), condition.getAsBoolean());
    }

    void waitForEvent(String event)
    {
        this.waitFor(() -> this.events().contains(event));
    }

    // The launcher's events, as NativeActivity logs them: "type progress".
    List<String> events()
    {
        // "event loadingRuntime 100" becomes "loadingRuntime 100" by dropping the 6-character
        // "event " prefix.
        return ShadowLog.getLogsForTag(NativeLauncher.logTag).stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("event ")).map(msg -> msg.substring(6)).collect(Collectors.toList());
    }

    boolean logged(String tag, String message)
    {
        // True when any message under that tag contains the text.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(message));
    }

    String page()
    {
        // Null until the web view has loaded a URL.
        return shadowOf(this.launcher.webView).getLastLoadedUrl();
    }

    // What the game and runtime stand-ins printed.
    String printed()
    {
        return this.printed.toString();
    }
}
