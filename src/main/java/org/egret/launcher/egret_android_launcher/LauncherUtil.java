/*
 * init stores a context and container in static fields. After that, showMessage posts a long toast
 * onto the container's thread from any thread. Calling showMessage before init throws
 * NullPointerException.
 */
package org.egret.launcher.egret_android_launcher;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.Toast;

final class LauncherUtil {

    private static Context context = null;
    private static FrameLayout container = null;

    static void init(Context c, FrameLayout layout)
    {
        LauncherUtil.context = c;
        LauncherUtil.container = layout;
    }

    static void showMessage(final String message)
    {
        LauncherUtil.container.post(() -> Toast.makeText(LauncherUtil.context, message, Toast.LENGTH_LONG).show());
    }
}
