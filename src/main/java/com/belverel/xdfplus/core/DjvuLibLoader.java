/*
 * Loads the native djvulib library once, using a static flag to skip any later calls.
 */
package com.belverel.xdfplus.core;

/**
 * djvulib加载
 */
public class DjvuLibLoader {
    private static boolean alreadyLoaded = false;

    public static void load() {
        if (!alreadyLoaded) {
            System.loadLibrary("djvulib");           //codec动态库（djvu相关）
            alreadyLoaded = true;
        }
    }
}
