/*
 * Runs DexInjector.injectDex on small classes that carry the field and method names it reaches by
 * reflection. Their factory methods return readable strings, so the test can see exactly what
 * lands in each field. One test checks a full injection. The other checks that a loader without a
 * pathList field is refused with false.
 */
package com.veltevio.sdkf.dex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

// The host's part, Android's class loader layout, played by small classes of its shape.
public class DexInjectorTest {

    static class PathList {
        private Object[] dexElements = new Object[0];
        private final List<File> nativeLibraryDirectories = new ArrayList<File>();
        private Object[] nativeLibraryPathElements;
        private IOException[] dexElementsSuppressedExceptions;

        /**
         * Returns "dex:" plus each file's name and ignores the other arguments, so the result
         * shows the dex order as given.
         */
        private Object[] makeDexElements(List<File> files, File optimizedDirectory, List<IOException> suppressed, ClassLoader loader)
        {
            return files.stream().map(file -> "dex:" + file.getName()).toArray();
        }

        private Object[] makePathElements(List<File> files)
        {
            return files.stream().map(file -> "path:" + file.getPath()).toArray();
        }
    }

    static class BaseDexClassLoader extends ClassLoader {
        /**
         * The pathList is declared in the superclass, not in PathClassLoader, so the injection
         * must search superclasses to find it.
         */
        private final PathList pathList = new PathList();
    }

    static class PathClassLoader extends BaseDexClassLoader {
    }

    @Test
    public void setsTheDexElementsAndLibraryFoldersThenLoadsTheClass()
    {
        PathClassLoader loader = new PathClassLoader();
        List<File> dexList = List.of(new File("/data/app/a.dex"), new File("/data/app/b.dex"));
        // The folders are joined with File.pathSeparator so the string splits into two on any
        // platform. java.lang.String can be loaded through any loader's parent chain.
        assertTrue(DexInjector.injectDex(loader, dexList, new File("/data/odex"), "/data/lib1" + File.pathSeparator + "/data/lib2", "java.lang.String"));
        PathList pathList = ((BaseDexClassLoader) loader).pathList;
        assertArrayEquals(new Object[]{"dex:a.dex", "dex:b.dex"}, pathList.dexElements);
        assertEquals(List.of(new File("/data/lib1"), new File("/data/lib2")), pathList.nativeLibraryDirectories);
        // The path elements follow the order of the folders in the path string.
        assertArrayEquals(new Object[]{"path:/data/lib1", "path:/data/lib2"}, pathList.nativeLibraryPathElements);
    }

    @Test
    public void aLoaderWithoutAPathListIsRefused()
    {
        // A bare ClassLoader has no pathList in its chain, and injectDex answers false rather than
        // throwing.
        assertFalse(DexInjector.injectDex(new ClassLoader() { }, List.of(new File("/a.dex")), null, "", "java.lang.String"));
    }
}
