/*
 * Computes a file's MD5 by streaming it in 4096-byte blocks, so the whole file is never held in
 * memory.
 */
package org.egret.launcher.egret_android_launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

final class Md5Util {

    // The file's md5 as lower-case hex; "?" when it can't be read, which no file name holds.
    static String getFileMd5(File file)
    {
        try (InputStream is = new FileInputStream(file))
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[4096];
            int length;
            while ((length = is.read(buffer)) != -1)
            {
                digest.update(buffer, 0, length);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest())
            {
                // %02x pads to two digits and prints a byte as unsigned, so 0x0a gives "0a" and -1
                // gives "ff". The result is always 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return "?";
        }
    }
}
