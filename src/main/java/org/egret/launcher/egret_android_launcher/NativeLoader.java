/*
 * Holds process-wide state for fetching runtime files and supplies the file, HTTP and ABI helpers
 * the launcher uses. loadResource resolves a file in order: a cached download whose name contains
 * its own MD5, then a copy in the libegret assets folder, and otherwise a background
 * FileDownloadTask. Cached jars are copied into the app's files directory, while cached libraries
 * are unzipped into its lib folder. init and setAssetInfo only take effect on their first call, so
 * the cache directory, launcher and asset prefix stay fixed for the process.
 */
package org.egret.launcher.egret_android_launcher;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class NativeLoader {
    private static Context appContext =null;
    private static NativeLauncher launcher =null;
    static  String cacheDir=null;
    private static AssetManager assets=null;
    private static String assetPrefix = null;
    private static String libName = null;

    public static void init(Context c, String path, NativeLauncher l)
    {
        // Only the first call sets anything. Later calls with another path or launcher are
        // ignored.
        if(  NativeLoader.appContext ==null)
        {
             NativeLoader.appContext =c;
            NativeLoader.cacheDir =path;
            File dir = new File(NativeLoader.cacheDir);
            dir.mkdirs();
            NativeLoader.launcher =l;
            NativeLoader.assets = NativeLoader.appContext.getAssets();
        }
    }

    public static void setAssetInfo(String prefix,String lib)
    {
        if(NativeLoader.assetPrefix==null)
        {
            NativeLoader.assetPrefix = prefix;
            NativeLoader.libName = lib;
        }
    }

    /**
     * Implemented in native code. Its output is decoded as config JSON text by the launcher.
     */
    public native static byte[] decodeInfoJson(byte[] info);

    public static void loadResource(String url, String localName, NativeCallback callback, boolean checkAssets)
    {
        String fileName = NativeLoader.fileNameFromUrl(url);
        // cacheDir must end with a separator, since the file name is appended directly to it.
        File dataFile = new File(NativeLoader.cacheDir + fileName);
        if (dataFile.exists())
        {
            String md5 = Md5Util.getFileMd5(dataFile);
            // A cached file is reused only if its name contains its own MD5, for example a file
            // named x_abc.zip whose MD5 is abc. A file that does not match is deleted and fetched
            // again.
            if (fileName.contains(md5))
            {
                Log.d("NativeLoader", "use local file: " + fileName);
                NativeLoader.copyToFilesDir(NativeLoader.cacheDir + fileName, localName);
                callback.onCallback("success", 0);
                return;
            } else {
                dataFile.delete();
            }
        }
        if(checkAssets)
        {
            // Jars look for prefix_egret-dex.jar, and everything else looks for prefix_abi.so. For
            // example, version 1.2 on armeabi-v7a looks for 1.2_armeabi-v7a.so. setAssetInfo must
            // have run first, or the prefix is the string null.
            String assetPath = NativeLoader.assetPrefix+"_";
            if (fileName.endsWith(".jar"))
            {
                assetPath += "egret-dex.jar";
            }
            else
            {
                assetPath += (NativeLoader.libName+".so");
            }
            if(NativeLoader.assetExists(assetPath))
            {
                Log.d("NativeLoader", "use assets file: " + assetPath);
                boolean copied = NativeLoader.copyAssetToFiles(assetPath);
                callback.onCallback(copied ? "success" : "failed", copied ? 0 : 1);
                return;
            }
        }
        FileDownloadTask task = new FileDownloadTask(url, fileName, callback, localName);
        // The download runs on a new thread, and its callback is called from that thread.
        new Thread(task).start();
    }

    public static String fileNameFromUrl(String url)
    {
        // The query is removed and the last path segment is kept, so a/b/c.zip?v=1 gives c.zip. A
        // URL with no slash is returned whole.
        if (url.contains("?"))
            url = url.substring(0, url.indexOf("?"));
        int idx = url.lastIndexOf("/");
        return url.substring(idx + 1);
    }

    public static void postRequest(String url,String data, NativeCallback callback)
    {
        HttpPostTask task = new HttpPostTask(url,data,callback);
        new Thread(task).start();
    }

    static String readAllText(InputStream is) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int len = 0;
        byte[] buf = new byte[1024];
        try {
            // Reads to end of stream in 1 KB chunks and decodes with the platform default charset.
            // The stream is not closed here.
            while ((len = is.read(buf)) != -1)
                bos.write(buf, 0, len);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            throw ex;
        }
        return new String(bos.toByteArray());
    }

    private static boolean assetExists(String name)
    {
        boolean state = false;
        Log.d("NativeLoader",name);
        try
        {
            // Only the libegret assets folder is searched. Listing errors are printed and count as
            // not found.
            String[] list = NativeLoader.assets.list("libegret");
            int i = 0;
            while (i < list.length)
            {
                String s = list[i];
                if(s.equals(name.trim()))
                {
                    state=true;
                    break;
                }
                i++;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return state;
    }

    static void copyToFilesDir(String filename,String localName)
    {
        boolean isCopy=false;
        String basePath = NativeLoader.appContext.getFilesDir().getAbsolutePath();
        String filePath="";
        // Jars are copied byte for byte to filesDir/localName. Any other name is treated as a zip
        // and unpacked into filesDir/lib/.
        if (localName.endsWith(".jar"))
        {
            filePath = basePath + "/" + localName;
            isCopy=true;
        }
        else
        {
            filePath = basePath + "/lib/";
            File dir = new File(filePath);
            dir.mkdirs();
            isCopy=false;
        }
        if(isCopy)
        {
            try {
                if ((new File(filename)).exists())
                {
                    try (InputStream inStream = new FileInputStream(filename);
                         FileOutputStream fs = new FileOutputStream(filePath))
                    {
                        byte[] buffer = new byte[1444];
                        int length;
                        while ((length = inStream.read(buffer)) != -1)
                        {
                            fs.write(buffer, 0, length);
                        }
                    }
                }
                else {
                    Log.e("NativeLoader", "文件不存在");
                }
            }
            catch (Exception ex)
            {
                Log.e("NativeLoader", "文件拷贝错误");
                ex.printStackTrace();
            }
        }
        else
        {
            NativeLoader.unzipFile(filename,filePath,localName);
        }
    }

    private static boolean copyAssetToFiles(String assetPath)
    {
        String filePath ="libegret/"+assetPath;
        String basePath = NativeLoader.appContext.getFilesDir().getAbsolutePath();
        String destPath="";
        // The destination name depends only on the type: jars go to filesDir/egret-dex.jar and
        // everything else to filesDir/lib/libegret.so. Any I/O error returns false, which
        // loadResource reports as state 1.
        if (assetPath.endsWith(".jar"))
        {
            destPath = basePath + "/" + "egret-dex.jar";
        }
        else
        {
            String dir = basePath + "/lib/";
            new File(dir).mkdirs();
            destPath = dir + "libegret.so";
        }
        try (OutputStream os = new FileOutputStream(destPath);
             InputStream is = NativeLoader.appContext.getAssets().open(filePath))
        {
            byte[] buffer = new byte[1024];
            int length = is.read(buffer);
            while (length > 0)
            {
                os.write(buffer, 0, length);
                length = is.read(buffer);
            }

            os.flush();
            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }

        public static void unzipFile(String zipFile, String targetDir,String localName)
        {
            final int BUFFER = 4096;
            String strEntry; //保存每个zip的条目名称
            try
            {
                BufferedOutputStream dest = null; //缓冲输出流
                // targetDir must end with a separator, because entry names are appended to it
                // directly.
                String targetPath = new File(targetDir).getCanonicalPath() + File.separator;
                FileInputStream fis = new FileInputStream(zipFile);
                ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
                ZipEntry entry; //每个zip条目的实例
                while ((entry = zis.getNextEntry()) != null)
                {
                    try {
                        int count;
                        byte data[] = new byte[BUFFER];
                        strEntry = entry.getName();
                        File entryFile = new File(targetDir + strEntry);
                        // Each entry's canonical path must lie under the canonical target
                        // directory, so an entry such as ../x, which would resolve outside it, is
                        // skipped.
                        if (!entryFile.getCanonicalPath().startsWith(targetPath))
                        {
                            Log.e("NativeLoader", "invalid zip entry: " + strEntry);
                            continue;
                        }
                        File entryDir = new File(entryFile.getParent());
                        if (!entryDir.exists())
                        {
                            entryDir.mkdirs();
                        }
                        FileOutputStream fos = new FileOutputStream(entryFile);
                        dest = new BufferedOutputStream(fos,
                                BUFFER);
                        while ((count = zis.read(data, 0, BUFFER))
                                != -1)
                        {
                            dest.write(data, 0, count);
                        }
                        dest.flush();
                        dest.close();
                    }
                    catch (Exception ex)
                    {
                        // A failing entry is printed, and the loop continues with the next entry.
                        ex.printStackTrace();
                    }
                }
                zis.close();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

    public static String getCpuAbi()
    {
        String[] cpuAbis;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            cpuAbis = Build.SUPPORTED_ABIS;
        else
            cpuAbis = new String[] { Build.CPU_ABI, Build.CPU_ABI2 };
        // Returns the first of armeabi-v7a or x86 in the device's ABI list order. If neither
        // appears, armeabi is returned.
        for (String abi : cpuAbis)
        {
            if (abi.equals("armeabi-v7a"))
                return abi;
            else if (abi.equals("x86"))
                return abi;
        }

        return "armeabi";
    }

}
