package org.egret.launcher.egret_android_launcher;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.egret.runtime.launcherInterface.INativePlayer;

// Stand-in for the game runtime, an engine that is not rebuilt here. It puts a plain view under the
// launcher's web view, loads the game's page over HTTP on a worker thread and then calls the app's
// started interface ("@egretGameStarted" or "@egretCustomGameStarted"), or "@loadGameHtmlFailed" when
// the page can't be loaded. It prints what it gets and how its state changes.
public class PlayerLauncher {

    private static final Map<String, INativePlayer.INativeInterface> interfaces = new ConcurrentHashMap<>();

    public PlayerLauncher(Context context, String gameUrl, int cacheFlag, FrameLayout container, boolean waitDebugger,
                          String frameworkVersion, int logLevel, String nativeRender, String gameVersion)
    {
        View gameView = new View(context);
        gameView.setBackgroundColor(Color.rgb(0x2e, 0x7d, 0x32));
        container.addView(gameView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        print("start " + gameUrl + " cache flag " + cacheFlag + " native render " + nativeRender + " game version " + gameVersion);
        new Thread(() -> {
            try
            {
                HttpURLConnection connection = (HttpURLConnection)new URL(gameUrl).openConnection();
                connection.setConnectTimeout(5000);
                NativeLoader.readAllText(connection.getInputStream());
                print("page loaded");
                call("@egretGameStarted", "");
                call("@egretCustomGameStarted", "");
            }
            catch (Exception ex)
            {
                print("page failed: " + ex);
                call("@loadGameHtmlFailed", gameUrl);
            }
        }).start();
    }

    public static void registerInterface(String name, INativePlayer.INativeInterface function)
    {
        interfaces.put(name, function);
        print("interface " + name);
    }

    private static void call(String name, String message)
    {
        INativePlayer.INativeInterface function = interfaces.get(name);
        if (function != null)
        {
            function.callback(message);
        }
    }

    public void sendToPlayer(String name, String value)
    {
        print("got " + name + "(" + value + ")");
    }

    public void pausePlayer()
    {
        this.setState("paused");
    }

    public void resumePlayer()
    {
        this.setState("running");
    }

    public void setExiting(boolean exiting)
    {
        this.setState(exiting ? "exiting" : "running");
    }

    private void setState(String state)
    {
        print("state " + state);
    }

    private static void print(String message)
    {
        System.out.println("[game stand-in] " + message);
    }
}
