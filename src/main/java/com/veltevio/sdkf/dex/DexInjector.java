/*
 * Makes extra dex files loadable through an existing class loader by reaching into its internal
 * path list with reflection. injectDex builds new elements with the path list's own
 * makeDexElements method and stores them in its dexElements field. It can also point the native
 * library fields at one directory, and it merges any IOExceptions collected while building
 * elements into the path list's suppressed-exception array. Loading the named class is the final
 * check, and any failure along the way is printed and reported as false.
 */
package com.veltevio.sdkf.dex;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

final class DexInjector {
	
	// Adds the given dex files (and optionally a native library directory) to the loader's path list,
	// then checks that the requested class can be loaded.
	static boolean injectDex(ClassLoader loader, List<File> dexList, File optimizedDirectory, String soPath, String className)
    {
        try
        {        	
            Field pathListField = DexReflector.findField(loader, "pathList");
            Object pathListObj = pathListField.get(loader);
            ArrayList<IOException> suppressedExceptions = new ArrayList<IOException>();
            // The dex list is copied into a fresh ArrayList before the call. suppressedExceptions
            // is handed in empty so that makeDexElements can collect per-file IOExceptions in it,
            // and those are dealt with below.
            Object[] dexElements = makeDexElements(pathListObj, new ArrayList<File>(dexList), optimizedDirectory, suppressedExceptions, loader);
            DexReflector.setField(pathListObj, "dexElements", dexElements);
            if (!TextUtils.isEmpty(soPath)) {
            	// toList is called separately for each field, so the directory list and the path
            	// elements are built from two distinct lists.
            	DexReflector.setListField(pathListObj, "nativeLibraryDirectories", DexReflector.toList(soPath));
                Object[] nativeLibraryPathElements = makePathElements(pathListObj, DexReflector.toList(soPath));
                DexReflector.setField(pathListObj, "nativeLibraryPathElements", nativeLibraryPathElements);
			}
            // The merged array keeps the new exceptions first. With 2 new and 3 already stored,
            // combined has length 5, with the new ones at indexes 0 and 1 and the old ones at 2 to
            // 4.
            if (suppressedExceptions.size() > 0) {
            	for(IOException e:suppressedExceptions){
            		Log.w("DexInjector", "Exception in makeDexElement", e);
            	}
            	Field suppressedExceptionsField = DexReflector.findField(pathListObj, "dexElementsSuppressedExceptions");
                IOException[] dexElementsSuppressedExceptions = (IOException[]) suppressedExceptionsField.get(pathListObj);
                IOException[] combined;
                if (dexElementsSuppressedExceptions == null) {
                    combined = suppressedExceptions.toArray(
                            new IOException[suppressedExceptions.size()]);
                } else {
                    combined = new IOException[suppressedExceptions.size() +
                            dexElementsSuppressedExceptions.length];
                    suppressedExceptions.toArray(combined);
                    System.arraycopy(dexElementsSuppressedExceptions, 0, combined,
                            suppressedExceptions.size(), dexElementsSuppressedExceptions.length);
                }
                suppressedExceptionsField.set(pathListObj, combined);
            }
            // Loading the class is the success test. If it throws, the catch returns false even
            // though the path list has already been changed above.
            loader.loadClass(className);
            return true;
        }catch (Exception e){
       		e.printStackTrace();
        }
        
        return false;
    }    
	
	private static Object[] makeDexElements(Object obj, ArrayList<File> files, File optimizedDirectory, ArrayList<IOException> suppressedExceptions, ClassLoader loader) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // The lookup needs exactly these four parameter types. If the path list has no such
        // method, NoSuchMethodException reaches injectDex's catch and the injection reports false.
        Method makeDexElements = DexReflector.findMethod(obj, "makeDexElements", new Class[]{List.class, File.class, List.class, ClassLoader.class});
        return (Object[]) makeDexElements.invoke(obj, files, optimizedDirectory, suppressedExceptions, loader);
    }

	private static Object[] makePathElements(Object obj, List files) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Method makePathElements = DexReflector.findMethod(obj, "makePathElements", new Class[]{List.class});
        return (Object[]) makePathElements.invoke(obj, files);
    }

}
