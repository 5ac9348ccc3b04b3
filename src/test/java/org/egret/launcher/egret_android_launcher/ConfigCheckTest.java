/*
 * Checks how the launcher reacts to the config the CloudServer sends and to what an earlier run
 * stored. Each test edits the config or the LauncherData preferences before opening the activity.
 * It then waits for a launcher event and checks the event log, the web view's page, or what the
 * game side printed. The cache flag printed after the game URL is 0 when the stored game version
 * matches and 1 when it differs. A failed config leads to the startup page, while a runtime stored
 * earlier can still be started by hand.
 */
package org.egret.launcher.egret_android_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import cloud.CloudServer;

import java.nio.file.Path;

import org.junit.Test;

public class ConfigCheckTest extends LauncherTestBase {

    /**
     * The bundled page LoadFailureHandler loads after a failure.
     */
    static final String STARTUP_PAGE = "file:///android_asset/startup/index.html";

    @Test
    public void theStoredRuntimeVersionIsReadyAtOnceAndAnUnchangedGameKeepsItsCache() throws Exception
    {
        this.config.setProperty("demo-token.isClearCache", "1");
        // Stores game version "1" with runtime 1.0.0. The next test stores "0" instead, and that
        // alone turns the printed cache flag from 0 to 1.
        this.stored("1.0.0", "1", "");
        this.open(true);
        this.waitForEvent("gameStarted 100");
        assertEquals("[requestingRuntime 0, loadingRuntime 100, gameStarted 100]", this.events().toString());
        assertFalse(this.logged("NativeLoader", "downloaded"));
        assertTrue(this.printed(), this.printed().contains("/games/demo/index.html cache flag 0 "));
    }

    @Test
    public void aNewGameVersionAsksTheGameToClearItsCache() throws Exception
    {
        this.config.setProperty("demo-token.isClearCache", "1");
        this.stored("1.0.0", "0", "");
        this.open(true);
        this.waitForEvent("gameStarted 100");
        assertTrue(this.printed(), this.printed().contains("/games/demo/index.html cache flag 1 "));
        // The new game version "1" has replaced the stored "0".
        assertEquals("1", this.app().getSharedPreferences("LauncherData", 0).getString("gameVersion", ""));
    }

    @Test
    public void aRefusedConfigOpensTheStartupPageAndKeepsTheStoredGame() throws Exception
    {
        // Every config property is removed. The load fails, yet the runtime stored with the game
        // URL "stored-game" can still be started.
        this.config.clear();
        this.stored("0.9.0", "1", "stored-game");
        this.open(true);
        this.waitForEvent("loadRuntimeFailed 0");
        this.waitFor(() -> STARTUP_PAGE.equals(this.page()));
        // The failure also reaches the loading page as a script call, with its type quoted.
        assertEquals("onLauncherEvent(\"loadRuntimeFailed\",0)", shadowOf(this.launcher.webView).getLastEvaluatedJavascript());
        this.launcher.startRuntime(false);
        assertTrue(this.printed(), this.printed().contains("[game stand-in] start stored-game "));
    }

    @Test
    public void aBrokenConfigWithoutAStoredRuntimeStartsNoGame() throws Exception
    {
        // Only the mode entry is dropped, and nothing is stored. So startRuntime finds no runtime
        // and logs that instead of starting a game.
        this.config.remove("demo-token.mode");
        this.open(true);
        this.waitForEvent("loadRuntimeFailed 0");
        this.waitFor(() -> STARTUP_PAGE.equals(this.page()));
        this.launcher.startRuntime(false);
        assertTrue(this.logged(NativeLauncher.logTag, "runtime is not loaded"));
    }

    @Test
    public void anErrorStatusFromTheCloudOpensTheStartupPage() throws Exception
    {
        // Points the launcher at the /gone path of a running server, so it gets an HTTP error
        // status rather than a refused connection. Unlike an unreachable server, this must fail
        // without a retry event.
        this.cloud = new CloudServer(0, this.config, Path.of("stubs/cloud"));
        System.setProperty("launcher.baseUrl", this.cloud.baseUrl() + "/gone");
        this.openActivity(true);
        this.waitForEvent("loadRuntimeFailed 0");
        this.waitFor(() -> STARTUP_PAGE.equals(this.page()));
        assertFalse(this.events().toString(), this.events().contains("retryRequestingRuntime 2"));
    }
}
