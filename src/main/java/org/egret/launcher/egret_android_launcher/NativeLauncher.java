/*
 * Drives game startup. It gets a JSON config from a bundled asset or by posting a token to a
 * remote info endpoint, parses it, and then either hands the game to a web view or fetches a
 * runtime jar and native library. Download results arrive through onLoadSuccess and onLoadFailed,
 * which share jarLoadState and soLoadState and act only once both files have reported. Runtime and
 * game versions are kept in shared preferences, so an unchanged runtime skips the download and a
 * failed check falls back to the last stored game URL. Progress and failures go through
 * dispatchEvent to the activity and the web view.
 */
package org.egret.launcher.egret_android_launcher;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;

import org.egret.launcher.egretwebview.EgretWebView;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONObject;

public class NativeLauncher {
    static
    {
        // Runs once when the class is first initialized. If the library is missing,
        // UnsatisfiedLinkError is thrown at that point.
        System.loadLibrary("launcher");
    }
    String gameUrl="";
    /**
     * The launcher.baseUrl system property must be set before an instance is created, because
     * infoUrl is built from baseUrl during field initialization.
     */
    private String baseUrl=System.getProperty("launcher.baseUrl","https://cloud.egret.com");
    private final String configAssetName="egret.mc";
    private final String infoUrl = this.baseUrl+"/microclient/api/public/pubGetInfo";
    private final String versionKey="version";
    private final String frameworkVersion ="0.1.0";

    private String armeabiUrl="";
    private String v7aUrl="";
    private String x86Url="";
    private String runtimeVersion="";
    private String gameVersion="";
    private final String gameVersionKey="gameVersion";
    private final String gameUrlKey="gameUrl";
    /**
     * Set to 1 when the config asks for a cache clear, and reset to 0 when the stored game version
     * matches. startGame ORs it with clearGameCache.
     */
    private int  cacheClearFlag=0;
    private String jarUrl="";
    private String gameWelcomeUrl="";
    private String token="";
    private  String nativeRenderFlag ="NO";
    /**
     * Download outcome flags for the jar and the library: 0 means not reported yet, 1 means
     * loaded, and -1 means failed.
     */
    private int jarLoadState =0;
    private int soLoadState =0;
    private boolean runtimeLoaded =false;
    EgretWebView webView =null;
    private PlayerLauncher gameEngine=null;
    FrameLayout container =null;
    static String logTag ="Egret Launcher";
    private int splashDuration=0;
    ImageView splashView=null;
    /**
     * Only the first entry is checked on API 23 and above.
     */
    private String[] requiredPermissions={Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private RuntimeSession runtimeSession;
    private String dataDir;
    private String prefsName = "LauncherData";
    public int clearGameCache=0;
    public int closeLoadingViewAutomatically=1;
    public int logLevel=0;
    private boolean nativeMode =false;
    Context context;
    public final static  String LoadingRuntime ="loadingRuntime";
    public final static String LoadingGame="loadingGame";
    public final static String LoadRuntimeFailed ="loadRuntimeFailed";
    public final static String GameStarted ="gameStarted";
    public final static String RequestingRuntime ="requestingRuntime";
    public final static String RetryRequestingRuntime="retryRequestingRuntime";

    public NativeLauncher(Context context)
    {
        super();
        // The folder is created with mkdir, whose result is not checked. NativeLoader.init keeps
        // only the first context, path and launcher it receives in the process.
        File  sd = Environment.getExternalStorageDirectory();

        this.dataDir = sd.getAbsolutePath()+"/.egret/";
        File appFolder = new File(this.dataDir);
        appFolder.mkdir();
        NativeLoader.init(context,this.dataDir,this);
        this.context = context;
    }

    private void showSplash(int splashRes,int durationMillis)
    {
        // A resource id of 0 or less shows nothing. container must already be set, which initViews
        // does before calling this.
        if(splashRes>0)
        {
            splashView = new ImageView(this.context);
            splashView.setBackgroundResource(splashRes);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            this.container.addView(splashView,params);
            this.splashDuration = durationMillis;
            // A non-positive duration is stored as 0, which leaves the splash up until
            // hideSplashDelayed is called from elsewhere.
            if(this.splashDuration<=0)this.splashDuration = 0;
            if(this.splashDuration>0)this.hideSplashDelayed(this.splashDuration);
        }
    }

    public void hideSplashDelayed(long delay)
    {
        if(this.splashView!=null)
        {
            // SplashHider is posted only when no automatic duration was set, or when the delay
            // equals that duration. For example, with a 3000 ms splash, a call with 1000 is
            // ignored, and only the 3000 call made by showSplash posts.
            SplashHider hider =new SplashHider(this);
            if(this.splashDuration==0)
            {
                this.container.postDelayed(hider, delay);
            }
            else if(delay== this.splashDuration)
            {
                this.container.postDelayed(hider, delay);
            }
        }
    }

    public void loadRuntime(String token)
    {
        // A bundled config asset takes precedence and skips the token and permission steps
        // entirely.
        if(this.loadBundledConfig())
        {
            return;
        }
        Log.d(logTag,"load runtime ");
        Log.d(logTag,"token: "+(token != null && token.length() > 0 ? "<redacted>" : ""));
        this.token = token;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            int permitstate= this.context.checkSelfPermission( this.requiredPermissions[0]);
            if(permitstate != PackageManager.PERMISSION_GRANTED)
            {
                // The context must be a NativeActivity, or the cast throws. After requesting with
                // code 1110 this returns, so nothing is requested from the server until
                // loadRuntime or requestRuntime is called again.
                NativeActivity activity =(NativeActivity) this.context;
                activity.requestPermissions(this.requiredPermissions,1110);
                return;
            }
        }
        else
        {
            PackageManager pm = this.context.getPackageManager();
            int permitstate = pm.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, this.context.getPackageName());
            if (permitstate != PackageManager.PERMISSION_GRANTED)
            {
                // Before API 23 a missing grant only shows a message, and the runtime is not
                // requested.
                LauncherUtil.showMessage("No permission to write files");
                return;
            }
        }
        this.requestRuntime();
    }

    private boolean loadBundledConfig()
    {
        // Every cast of context in this class assumes the launcher was built with a
        // NativeActivity.
        NativeActivity activity = (NativeActivity)this.context;
        NativeCallback cb = activity.getLauncherCallback();
        try
        {
            String[] list = this.context.getAssets().list("");
            for (String s:list)
            {
                // Only an exact name match counts. The asset's bytes go through the native
                // decodeInfoJson, and the result is parsed by checkRuntime with state 0, just as a
                // successful network reply would be.
                if(s.equals(this.configAssetName))
                {
                    byte[] buf;
                    try (InputStream is = this.context.getAssets().open(this.configAssetName))
                    {
                        buf = new byte[is.available()];
                        is.read(buf);
                    }
                    String infoJson = new String(NativeLoader.decodeInfoJson(buf));
                    this.checkRuntime(infoJson,0,cb);
                    return true;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // On any exception the activity's callback gets LoadRuntimeFailed and false is
            // returned, so loadRuntime carries on to the network request as well.
            cb.onCallback(LoadRuntimeFailed, 0);
        }

        return false;
    }

    public void requestRuntime()
    {
        this.dispatchEvent(RequestingRuntime, 0);
        // The POST runs on a new thread, so RequestCallback and then checkRuntime are called on
        // that thread rather than the UI thread.
        NativeLoader.postRequest(this.infoUrl,"token="+token,new RequestCallback(this));
    }

    public void startRuntime(boolean waitDebugger)
    {
        this.startGame(waitDebugger,"");
    }

    public void startGame(boolean waitDebugger,String query)
    {
        // Nothing happens until checkRuntime or a download callback has set runtimeLoaded.
        if(!runtimeLoaded)
        {
            Log.e(logTag, "runtime is not loaded");
            return;
        }
        this.registerLoadFailure();
        String url = this.gameUrl;
        // The query is joined with & when the URL already has one and with ? otherwise. For
        // example, a/b?x=1 with y=2 gives a/b?x=1&y=2, and a/b gives a/b?y=2.
        if(query.length()>0)
        {
            if(url.contains("?"))
            {
                url += ("&" + query);
            }
            else
            {
                url += ("?" + query);
            }
        }

        // The flag is 1 when either the caller or the config asked for the cache to be cleared.
        int flag = this.clearGameCache|this.cacheClearFlag;
        this.createGame(url,flag,waitDebugger,this.nativeRenderFlag);
    }

    public void dispatchEvent(String type,int progress)
    {


        NativeActivity activity = (NativeActivity)this.context;
        activity.onLauncherEvent(type,progress);
        // The activity always gets the real progress. The web view gets the same value, except for
        // LoadingGame, which it always receives as 100. webView must already exist from initViews.
        if(type.equals(NativeLauncher.LoadingGame))
        {
            this.webView.notifyEvent(type,100);
        }
        else
        {
            this.webView.notifyEvent(type, progress);
        }
    }

    void checkRuntime(String infoJson,int state,NativeCallback callback) {
        // After a successful parse, native mode starts the web game on the UI thread and skips
        // every download. Otherwise, state 0 with a non-empty game URL leads to the startup page
        // plus either reuse or download of the runtime. A parse failure, a non-zero state or an
        // empty URL goes to the bundled startup page and the last stored game URL.
        boolean succ = this.parseConfig(infoJson);
        if (succ)
        {
            // parseConfig sets nativeMode for any mode value other than 1.
            this.webView.setInRuntimeMode(!this.nativeMode);
            // args is a run of JSON members that begins with a comma and carries the runtime
            // version, framework version and token.
            String args = ",\"runtimeVersion\":\"" + this.runtimeVersion + "\",\"frameworkVersion\":\"" + this.frameworkVersion +
                    "\",\"token\":\"" + token + "\"";
            if(this.nativeMode)
            {
                NativeActivity activity = (NativeActivity)this.context;
                activity.runOnUiThread(new WebGameStartTask(this));
                this.runtimeSession = new RuntimeSession("Launcher",args,this.context);
                return;
            }
            if (state == 0 && this.gameUrl.length() > 0)
            {
                this.openStartupPage(this.gameWelcomeUrl,callback);
                this.runtimeSession = new RuntimeSession("Launcher",args,this.context);
                SharedPreferences prefs = this.context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
                String pre_version = prefs.getString(this.versionKey, "");
                String gameVer=prefs.getString(this.gameVersionKey,"");
                // A matching stored game version cancels any cache clear the config asked for.
                if(gameVer.equals(this.gameVersion))
                {
                    this.cacheClearFlag = 0;
                }
                // An unchanged runtime version reuses the earlier download, reports progress 100
                // and fetches nothing. The game version and URL are rewritten only when the game
                // version changed.
                if (pre_version.equals(this.runtimeVersion))
                {
                    Log.d(this.logTag, "version not change " + this.runtimeVersion);
                    runtimeLoaded = true;
                    if(!gameVer.equals(this.gameVersion))
                    {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(this.gameVersionKey,this.gameVersion);
                        editor.putString(this.gameUrlKey,this.gameUrl);
                        editor.commit();
                    }

                    this.updateLoadingProgress(100,100);
                    this.resumeWebView();
                    return;
                }
                // setAssetInfo keeps only its first values, so the asset prefix stays at the first
                // runtime version seen in this process.
                NativeLoader.setAssetInfo(this.runtimeVersion,NativeLoader.getCpuAbi());
                NativeCallback dexCallback = new RuntimeFileCallback(this);
                NativeCallback soCallback = new LibraryLoadCallback(this);
                // The jar and the library are requested separately. Each can finish from the
                // cache, from assets or from a background download, so their completion order is
                // not fixed.
                NativeLoader.loadResource(this.jarUrl,"egret-dex.jar",dexCallback,true);
                String libUrl = "";
                String cpuAbi = NativeLoader.getCpuAbi();
                switch (cpuAbi)
                {
                    case "armeabi":
                        libUrl = this.armeabiUrl;
                        break;
                    case "armeabi-v7a":
                        libUrl = this.v7aUrl;
                        break;
                    case "x86":
                        libUrl = this.x86Url;
                        break;
                    default:
                        break;
                }
                // getCpuAbi only returns the three listed values, so libUrl is always one of the
                // configured URLs here.
                NativeLoader.loadResource(libUrl,"libegret.so",soCallback,true);
            }
            else {
                Log.e(logTag, "check runtime version failed");
                this.updateLoadingProgress(-1,-1);
                SharedPreferences prefs = this.context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
                String pre_version = prefs.getString(this.versionKey,"");
                // A stored runtime version longer than one character is taken to mean a runtime
                // was loaded earlier, so startGame is still allowed after this failure.
                if(pre_version.length()>1)this.runtimeLoaded = true;
                this.gameUrl=prefs.getString(this.gameUrlKey,"");
                this.openStartupPage("file:///android_asset/startup/index.html",callback);
                this.resumeWebView();
            }
        }
        else
        {
            Log.e(logTag, "check runtime version failed");
            this.updateLoadingProgress(-1,-1);
            SharedPreferences prefs = this.context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
            String pre_version = prefs.getString(this.versionKey,"");
            if(pre_version.length()>1)this.runtimeLoaded = true;
            this.gameUrl=prefs.getString(this.gameUrlKey,"");
            this.openStartupPage("file:///android_asset/startup/index.html",callback);
            this.resumeWebView();
        }
    }

    void onLoadSuccess(String filename)
    {
        Log.d(this.logTag,"load success "+filename);
        // Any name containing jar sets the jar flag, and every other name counts as the library.
        if (filename.contains("jar"))
        {
            this.jarLoadState = 1;
        }
        else
        {
            this.soLoadState = 1;
        }
        // Nothing happens until both flags are non-zero. For example, jar=1 then so=1 stores the
        // versions and marks the runtime loaded, while jar=1 with so still 0 only waits.
        if(this.jarLoadState !=0&& this.soLoadState !=0)
        {
            if(this.jarLoadState ==1 && this.soLoadState ==1)
            {
                SharedPreferences prefs = this.context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(this.versionKey, this.runtimeVersion);
                editor.putString(this.gameVersionKey,this.gameVersion);
                editor.putString(this.gameUrlKey,this.gameUrl);
                editor.commit();
                this.runtimeLoaded = true;
                this.updateLoadingProgress(100,100);
                this.resumeWebView();
            }
            else {
                this.updateLoadingProgress(-1,-1);
                SharedPreferences prefs = this.context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
                String pre_version = prefs.getString(this.versionKey,"");
                if(pre_version.length()>1)this.runtimeLoaded = true;
                this.resumeWebView();
            }
        }
    }

    void onLoadFailed(String filename)
    {
        Log.d(this.logTag,"load failed "+filename);
        if (filename.contains("jar"))
        {
            this.jarLoadState = -1;
        }
        else
        {
            this.soLoadState = -1;
        }
        // Once both have reported, failure is dispatched whatever the other result was. So jar=1
        // followed by so=-1 is reported here, not in onLoadSuccess.
        if(this.jarLoadState !=0&& this.soLoadState !=0)
        {
            this.updateLoadingProgress(-1,-1);
            SharedPreferences prefs = this.context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
            String pre_version = prefs.getString(this.versionKey,"");
            if(pre_version.length()>1)
            {
                this.runtimeLoaded = true;
            }
            this.resumeWebView();
        }
    }

    void updateLoadingProgress(int soRatio,int dexRatio)
    {
        // A soRatio of -1 means failure regardless of dexRatio. Otherwise progress is the integer
        // mean, so 100 and 60 give 80.
        if(soRatio==-1)
        {
            this.dispatchEvent(LoadRuntimeFailed,0);
        }
        else
        {
            int totalsize = (soRatio + dexRatio) / 2;
            this.dispatchEvent(LoadingRuntime,totalsize);
        }
    }

    private boolean parseConfig(String infoJson)
    {
        // Returns false only when the JSON is malformed or a required key is missing or has the
        // wrong type. A ret other than "1" returns true with none of the fields changed.
        boolean success=true;
        try {
            JSONObject obj = new JSONObject(infoJson);
            String ret=obj.getString("ret");
            if(!ret.equals("1"))
            {
                return success;
            }
            if(obj.has("token"))
            {
                // A token in the response replaces the one given to loadRuntime and is the one
                // placed into args by checkRuntime.
                token=obj.getString("token");
            }
            JSONObject  data=obj.getJSONObject("msg");
            this.gameUrl=data.getString("gameUrl");
            this.runtimeVersion=data.getString("runtimeVer");
            this.gameVersion = data.getString("gameVer");
            String clearCache=data.getString("isClearCache");
            if(clearCache.equals("1"))
            {
                // The flag is only ever raised here, never cleared, so a value left from an
                // earlier parse persists.
                this.cacheClearFlag = 1;
            }

            this.armeabiUrl = this.resolveUrl(data.getString("armeabi"));
            this.v7aUrl = this.resolveUrl(data.getString("v7a"));
            this.x86Url = this.resolveUrl(data.getString("x86"));
            this.jarUrl = this.resolveUrl(data.getString("jar"));
            this.gameWelcomeUrl = data.getString("gameWelcomeUrl");
            // Only mode 1 runs with the downloaded runtime, and every other value selects native
            // mode.
            this.nativeMode = (data.getInt("mode")!=1);
            String nativeRender=data.getString("nativeRender");
            if(nativeRender.equals("1"))
            {
                this.nativeRenderFlag = "YES";
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            success=false;
        }
        return success;
    }



    public void initViews(FrameLayout container)
    {
        this.webView = new EgretWebView(this.context);
        // Index 0 places the web view under later children such as the splash image. This method
        // must run before any event is dispatched, because dispatchEvent and resumeWebView use
        // webView directly.
        container.addView(this.webView,0);
        this.container = container;
        LauncherUtil.init(this.context,this.container);

    }

    public void initViews(FrameLayout container,int splashRes,int durationMillis)
    {
        this.initViews(container);
        this.showSplash(splashRes,durationMillis);
    }

    public void createGame(String gameUrl, int cacheFlag, boolean waitDebugger, String nativeRender)
    {
        this.gameEngine = new PlayerLauncher(this.context,gameUrl, cacheFlag, this.container, waitDebugger,
                this.frameworkVersion,this.logLevel,nativeRender,this.gameVersion);
    }

    public void setGamePaused(boolean paused)
    {
        if (this.gameEngine != null)
        {
            // The flag is passed to setExiting. Before createGame has run there is no engine and
            // the call does nothing.
            this.gameEngine.setExiting(paused);
        }
    }

    private void openStartupPage(String welcomeUrl,NativeCallback callback)
    {
        // closeLoadingViewAutomatically picks the interface name under which GameStartedHandler is
        // registered. The page itself is loaded on the UI thread.
        String startName=this.closeLoadingViewAutomatically==1?"@egretGameStarted":"@egretCustomGameStarted";

        PlayerLauncher.registerInterface(startName,new GameStartedHandler(this));
        NativeActivity activity = (NativeActivity)this.context;
        activity.runOnUiThread(new PageLoadTask(this,welcomeUrl));
    }

    final void hideLoadingView()
    {
        NativeActivity activity = (NativeActivity)this.context;
        activity.runOnUiThread(new LoadingHider(this));

    }

    private void resumeWebView()
    {
        this.webView.resume();
    }

    void onPause()
    {
        if (this.gameEngine != null)
        {
            this.gameEngine.pausePlayer();
        }
        if (this.runtimeSession != null)
        {
            this.runtimeSession.pause();
        }
    }

    void onResume()
    {
        if (this.gameEngine != null)
        {
            this.gameEngine.resumePlayer();
        }
        if (this.runtimeSession != null)
        {
            this.runtimeSession.resume();
        }
    }

    public void setExternalInterface(String funcName, INativePlayer.INativeInterface function)
    {
        // Names containing | or @ are rejected, keeping them apart from internal names such as
        // @egretGameStarted. Registration only happens while no game engine exists, so calls after
        // createGame have no effect.
        if (!funcName.contains("|")&&!funcName.contains("@"))
        {
            if (this.gameEngine == null)
            {
                PlayerLauncher.registerInterface(funcName, function);
            }
        }
        else
        {
            Log.w(this.logTag, "function name (" + funcName + ") have illegal character");
        }
    }

    public void callExternalInterface(String funcName,String value)
    {
        // In native mode the message goes to the web view. Otherwise it goes to the engine and is
        // dropped if no game has been created yet.
        if(this.nativeMode)
        {
            this.webView.callExternalInterface(funcName, value);
        }
        else
        {
            if(this.gameEngine!=null)
            {
                this.gameEngine.sendToPlayer(funcName, value);
            }
        }
    }

    private void registerLoadFailure()
    {
        // Registered just before each game creation so a failed game page load reaches
        // LoadFailureHandler.
        PlayerLauncher.registerInterface("@loadGameHtmlFailed",new LoadFailureHandler(this));

    }

    private  String resolveUrl(String url)
    {
        if(!url.startsWith("http://")&&!url.startsWith("https://"))
        {
            url= this.baseUrl +url;
        }
        return url;
    }


}
