/*
 * Checks how the game is started and talked to. It covers a query appended to the game URL, a game
 * page that fails to load, web-game mode where the game runs in the web view, and which external
 * interface names reach the game.
 */
package org.egret.launcher.egret_android_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class GameTest extends LauncherTestBase {

    @Test
    public void theQueryIsAppendedToTheGameUrl() throws Exception
    {
        this.stored("1.0.0", "1", "");
        this.open(true);
        this.waitForEvent("gameStarted 100");
        // Each call appends its own query after "?". The printed URL "index.html?b=2" shows the
        // first query is not carried into the second call.
        this.launcher.startGame(false, "a=1");
        this.launcher.startGame(false, "b=2");
        assertTrue(this.printed(), this.printed().contains("/games/demo/index.html?a=1 cache"));
        assertTrue(this.printed(), this.printed().contains("/games/demo/index.html?b=2 cache"));
    }

    @Test
    public void aGamePageThatCantLoadOpensTheStartupPage() throws Exception
    {
        // The server can't serve this game URL. The runtime still loads to 100, then the failure
        // event follows and the startup page opens.
        this.config.setProperty("demo-token.gameUrl", "/games/missing.html");
        this.open(true);
        this.waitForEvent("loadRuntimeFailed 0");
        assertTrue(this.events().contains("loadingRuntime 100"));
        this.waitFor(() -> ConfigCheckTest.STARTUP_PAGE.equals(this.page()));
    }

    @Test
    public void webGameModeRunsTheGameInTheWebViewAndCallsItsFunctions() throws Exception
    {
        // Mode 0 is web-game mode: the game page loads in the web view and no runtime game starts.
        this.config.setProperty("demo-token.mode", "0");
        this.open(true);
        this.waitFor(() -> this.page() != null && this.page().endsWith("/games/demo/index.html"));
        this.launcher.callExternalInterface("fromApp", "it's \"ok\"");
        // The double quotes are escaped with backslashes, and the apostrophe is left as it is.
        this.waitFor(() -> "fromApp(\"it's \\\"ok\\\"\")".equals(shadowOf(this.launcher.webView).getLastEvaluatedJavascript()));
        assertFalse(this.printed().contains("[game stand-in] start"));
    }

    @Test
    public void externalInterfacesWithLegalNamesReachTheGame() throws Exception
    {
        // The interfaces are set before the permission is granted, and so before the runtime is
        // requested.
        this.open(false);
        this.launcher.setExternalInterface("bad|name", message -> { });
        this.launcher.setExternalInterface("@egretGameStarted", message -> { });
        this.launcher.setExternalInterface("toApp", message -> { });
        this.permit();
        this.waitForEvent("gameStarted 100");
        this.launcher.callExternalInterface("toGame", "hello");
        String printed = this.printed();
        // indexOf 0 means toApp's registration is the very first line the game side printed.
        assertEquals(printed, 0, printed.indexOf("[game stand-in] interface toApp"));
        // A name containing '|' is not passed on.
        assertFalse(printed, printed.contains("interface bad|name"));
        assertTrue(printed, printed.contains("[game stand-in] got toGame(hello)"));
    }
}
