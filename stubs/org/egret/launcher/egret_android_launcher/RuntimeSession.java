package org.egret.launcher.egret_android_launcher;

import android.content.Context;

// Stand-in for the game runtime's session record (part of the engine, not rebuilt here): it prints its state.
public class RuntimeSession {

    private final String name;

    public RuntimeSession(String name, String args, Context context)
    {
        this.name = name;
        this.print("open" + args);
    }

    public void pause()
    {
        this.print("paused");
    }

    public void resume()
    {
        this.print("resumed");
    }

    private void print(String message)
    {
        System.out.println("[runtime session " + this.name + "] " + message);
    }
}
