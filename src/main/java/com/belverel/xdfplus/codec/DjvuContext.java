package com.belverel.xdfplus.codec;

import com.belverel.xdfplus.core.DjvuLibLoader;

/**
 * djvu解码context（native ddjvu_context_t）
 */
public class DjvuContext {
    static {
        DjvuLibLoader.load();
    }

    /**
     * Creates a native context and returns its handle; throws if DjVuLibre cannot create one.
     */
    public static long create() {
        return nativeCreate();
    }

    /**
     * Releases a context from create(); a handle of 0 is ignored.
     */
    public static void free(long ctx) {
        if (ctx != 0) {
            nativeFree(ctx);
        }
    }

    static native long nativeCreate();

    static native void nativeFree(long ctx);
}
