/*
 * Checks the download cache in the .egret folder of external storage, where a file is kept as its
 * MD5, an underscore and its name. A cached file whose content still matches the MD5 in its name
 * is used without a download. One whose content differs is downloaded again and overwritten. A
 * runtime file that can't be had fails the load, but a runtime stored by an earlier run can still
 * start.
 */
package org.egret.launcher.egret_android_launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class DownloadTest extends LauncherTestBase {

    @Test
    public void aCachedFileIsUsedWhenItsNameHoldsItsMd5AndFetchedAgainWhenNot() throws Exception
    {
        File cache = new File(Environment.getExternalStorageDirectory(), ".egret");
        cache.mkdirs();
        Path jar = Path.of("stubs/cloud/runtime/egret-dex.jar");
        Path zip = Path.of("stubs/cloud/runtime/libegret.zip");
        // The MD5 of the server's copy names the cached file, so an unchanged copy matches its
        // name.
        String jarName = Md5Util.getFileMd5(jar.toFile()) + "_egret-dex.jar";
        File zipCopy = new File(cache, Md5Util.getFileMd5(zip.toFile()) + "_libegret.zip");
        Files.copy(jar, cache.toPath().resolve(jarName));
        // The name is right but the bytes differ, so the name no longer matches the content and
        // the file has to be fetched again.
        Files.write(zipCopy.toPath(), "changed".getBytes());
        this.open(true);
        this.waitForEvent("gameStarted 100");
        assertTrue(this.logged("NativeLoader", "use local file: " + jarName));
        assertFalse(this.logged("NativeLoader", "downloaded " + this.cloud.baseUrl() + "/runtime/" + jarName));
        assertTrue(this.logged("NativeLoader", "downloaded " + this.cloud.baseUrl() + "/runtime/" + zipCopy.getName()));
        // The new download replaced the changed bytes with the server's zip.
        assertArrayEquals(Files.readAllBytes(zip), Files.readAllBytes(zipCopy.toPath()));
        // The library ends up under lib in the app's files folder.
        assertTrue(new File(this.app().getFilesDir(), "lib/libegret.so").isFile());
    }

    @Test
    public void aFileThatCantBeHadFailsTheRuntime() throws Exception
    {
        this.missingLibrary();
        this.open(true);
        this.waitForEvent("loadRuntimeFailed 0");
        this.launcher.startRuntime(false);
        assertTrue(this.logged(NativeLauncher.logTag, "runtime is not loaded"));
    }

    @Test
    public void aFileThatCantBeHadKeepsAnEarlierRuntime() throws Exception
    {
        this.missingLibrary();
        this.stored("0.9.0", "1", "");
        this.open(true);
        this.waitForEvent("loadRuntimeFailed 0");
        this.launcher.startRuntime(false);
        assertTrue(this.printed(), this.printed().contains("[game stand-in] start "));
    }

    private void missingLibrary()
    {
        for (String abi : new String[]{"armeabi", "v7a", "x86"})
        {
            // Every ABI's library entry points at a file the server doesn't have, so the library
            // download fails whichever ABI the device reports.
            this.config.setProperty("demo-token." + abi, "runtime/missing.zip");
        }
    }
}
