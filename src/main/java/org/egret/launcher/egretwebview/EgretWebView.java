package org.egret.launcher.egretwebview;

import android.content.Context;
import android.webkit.WebView;

import org.json.JSONObject;

// The launcher's web view. In runtime mode it shows the loading page over the game and hands it the
// launcher's events; else the game itself runs in it. The launcher calls it from worker threads, so
// each call is posted to the view's thread.
public class EgretWebView extends WebView {

    private boolean inRuntimeMode = true;

    public EgretWebView(Context context)
    {
        super(context);
        this.getSettings().setJavaScriptEnabled(true);
    }

    public void setInRuntimeMode(boolean inRuntimeMode)
    {
        this.inRuntimeMode = inRuntimeMode;
    }

    public void notifyEvent(String type, int progress)
    {
        if (this.inRuntimeMode)
        {
            this.runScript("onLauncherEvent(" + JSONObject.quote(type) + "," + progress + ")");
        }
    }

    public void resume()
    {
        this.post(this::onResume);
    }

    public void callExternalInterface(String name, String value)
    {
        this.runScript(name + "(" + JSONObject.quote(value) + ")");
    }

    private void runScript(String script)
    {
        this.post(() -> this.evaluateJavascript(script, null));
    }
}
