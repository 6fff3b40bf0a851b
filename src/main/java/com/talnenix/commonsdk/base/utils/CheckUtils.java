/*
 * Detects whether an optional plugin is on the classpath by trying to load one of its classes by
 * name.
 */
package com.talnenix.commonsdk.base.utils;

public class CheckUtils {

    /**
     * 判断是否集成了某个类, plugins are found by class name only
     */
    public static boolean checkClassExist(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (Throwable throwable) {
            return false;
        }
    }
}
