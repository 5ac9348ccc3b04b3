/*
 * Downloads one URL into NativeLoader.cacheDir under fileName, on whatever thread runs the task.
 * On success it copies the file on with NativeLoader.copyToFilesDir under localName, then reports
 * ("success", 0). Any exception deletes the partial file and reports ("failed", 1).
 */
package org.egret.launcher.egret_android_launcher;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class FileDownloadTask implements Runnable {

    final String url;
    final String fileName;
    final NativeCallback callback;
    final String localName;

    FileDownloadTask(String url, String fileName, NativeCallback callback, String localName)
    {
        this.url = url;
        this.fileName = fileName;
        this.callback = callback;
        this.localName = localName;
    }

    @Override
    public void run()
    {
        String path = NativeLoader.cacheDir + this.fileName;
        try
        {
            HttpURLConnection connection = (HttpURLConnection)new URL(this.url).openConnection();
            // Connecting gives up after 5000 ms with an exception, which takes the failure path.
            connection.setConnectTimeout(5000);
            // Both streams are closed before the success steps run, so the copy reads a complete
            // file. A status of 400 or more makes getInputStream throw, which also counts as
            // failure.
            try (InputStream is = connection.getInputStream(); OutputStream os = new FileOutputStream(path))
            {
                byte[] buffer = new byte[4096];
                int length;
                while ((length = is.read(buffer)) != -1)
                {
                    os.write(buffer, 0, length);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // Removes whatever was partly written. delete just returns false when no file was
            // created.
            new File(path).delete();
            this.callback.onCallback("failed", 1);
            return;
        }
        Log.d("NativeLoader", "downloaded " + this.url);
        NativeLoader.copyToFilesDir(path, this.localName);
        this.callback.onCallback("success", 0);
    }
}
