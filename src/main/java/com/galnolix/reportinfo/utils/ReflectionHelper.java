/*
 * Reads a named field of an object, or calls a named no-argument method on it, by reflection,
 * whatever its visibility, looking in the object's class first and then up through its
 * superclasses.
 */
package com.galnolix.reportinfo.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectionHelper {

    /**
     * A field that no class in the chain declares throws NoSuchFieldError; callers catch it and
     * leave that one value out.
     */
    public static Object getObjectField(Object obj, String fieldName) {
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(obj);
            } catch (NoSuchFieldException e) {
                // Not declared here: try the superclass.
            } catch (IllegalAccessException e) {
                throw new IllegalAccessError(e.getMessage());
            }
        }
        throw new NoSuchFieldError(obj.getClass().getName() + "#" + fieldName);
    }

    /**
     * Calls the no-argument method and returns its result; an exception thrown by the method,
     * or a method that no class in the chain declares, reaches the caller.
     */
    public static Object invokeMethod(Object obj, String methodName) throws Exception {
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(methodName);
                method.setAccessible(true);
                return method.invoke(obj);
            } catch (NoSuchMethodException e) {
                // Not declared here: try the superclass.
            }
        }
        throw new NoSuchMethodException(obj.getClass().getName() + "#" + methodName);
    }
}
