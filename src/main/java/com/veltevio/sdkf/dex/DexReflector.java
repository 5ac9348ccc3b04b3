/*
 * Reflection helpers that look a member up by name and hand it back already made accessible, so a
 * caller can read or replace private fields and call private methods. findField and findMethod try
 * each class in turn and stop at the first that declares the name. setField and setListField write
 * through findField. toList turns a path string into File objects.
 */
package com.veltevio.sdkf.dex;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

// Reflection helpers for DexInjector: members are looked up in the object's class and its superclasses.
final class DexReflector {

    static Field findField(Object instance, String name) throws NoSuchFieldException
    {
        // The walk starts from the runtime class, so a field declared in a superclass is still
        // found. A field of the same name in a subclass wins over it. The loop ends after Object,
        // whose superclass is null.
        for (Class<?> clazz = instance.getClass(); clazz != null; clazz = clazz.getSuperclass())
        {
            try
            {
                Field field = clazz.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            }
            catch (NoSuchFieldException e)
            {
                // look in the superclass
            }
        }
        // Reached only when no class in the chain declares the name. The message names the runtime
        // class.
        throw new NoSuchFieldException("Field " + name + " not found in " + instance.getClass());
    }

    static Method findMethod(Object instance, String name, Class<?>[] parameterTypes) throws NoSuchMethodException
    {
        for (Class<?> clazz = instance.getClass(); clazz != null; clazz = clazz.getSuperclass())
        {
            try
            {
                // The parameter types must match the declaration exactly: a method declared with a
                // List parameter is not found with ArrayList.class.
                Method method = clazz.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            }
            catch (NoSuchMethodException e)
            {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException("Method " + name + " not found in " + instance.getClass());
    }

    static void setField(Object instance, String name, Object value) throws NoSuchFieldException, IllegalAccessException
    {
        findField(instance, name).set(instance, value);
    }

    static void setListField(Object instance, String name, List value) throws NoSuchFieldException, IllegalAccessException
    {
        // The field gets a new ArrayList copy, so later changes to value don't show through it. A
        // null value throws NullPointerException before the field is touched.
        findField(instance, name).set(instance, new ArrayList<Object>(value));
    }

    // The folders of a path string such as "/a/lib:/b/lib".
    static List<File> toList(String path)
    {
        List<File> files = new ArrayList<File>();
        // A single ':' or ';' has no special meaning to split. Empty parts from leading, trailing
        // or doubled separators are skipped, so ":/a::/b:" gives [/a, /b] and an empty path gives
        // an empty list.
        for (String part : path.split(File.pathSeparator))
        {
            if (part.length() > 0)
            {
                files.add(new File(part));
            }
        }
        return files;
    }
}
