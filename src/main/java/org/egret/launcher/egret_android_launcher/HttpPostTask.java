/*
 * Sends one form-encoded POST on whatever thread runs it and passes the outcome to a
 * NativeCallback. An HTTP 200 gives the response body with state 0, any other status gives the
 * error-stream body with state 1, and any exception gives an empty string with state 2.
 */
package org.egret.launcher.egret_android_launcher;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class HttpPostTask implements Runnable {

    final NativeCallback callback;
    final String url;
    final String body;

    HttpPostTask(String url, String body, NativeCallback callback)
    {
        this.url = url;
        this.body = body;
        this.callback = callback;
    }

    @Override
    public void run()
    {
        try
        {
            URL url = new URL(this.url);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            byte[] bs = this.body.getBytes();
            // The length is the byte count of the encoded body, which can differ from its
            // character count.
            connection.setRequestProperty("Content-Length", bs.length + "");
            connection.setDoOutput(true);
            OutputStream os = connection.getOutputStream();
            os.write(bs);
            os.close();
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK)
            {
                InputStream is = connection.getInputStream();
                String info = NativeLoader.readAllText(is);
                this.callback.onCallback(info, 0);
            }
            else
            {
                // getErrorStream can return null when the server sent no error body. readAllText
                // then throws, and the catch reports state 2 instead of state 1.
                InputStream is = connection.getErrorStream();
                String info = NativeLoader.readAllText(is);
                this.callback.onCallback(info, 1);
            }
            connection.disconnect();

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // RequestCallback turns this empty-text, state-2 result into a retry event.
            this.callback.onCallback("", 2);
        }
    }
}
