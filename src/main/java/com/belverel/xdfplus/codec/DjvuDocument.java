package com.belverel.xdfplus.codec;

import com.belverel.xdfplus.core.DjvuLibLoader;

/**
 * 内存中的djvu文档（native ddjvu_document_t）
 */
public class DjvuDocument {
    static {
        DjvuLibLoader.load();
    }

    /**
     * native文档句柄，recycle后为0
     */
    private long mDocHandle;
    /**
     * 打开文档的context，页解码时处理其消息
     */
    private final long mContext;
    /**
     * Native calls of this document and its pages are synchronized on this object.
     */
    private final Object mLock;

    private DjvuDocument(long docHandle, long ctx, Object lock) {
        mDocHandle = docHandle;
        mContext = ctx;
        mLock = lock;
    }

    /**
     * Opens a DjVu document from the given bytes within context ctx. Throws a RuntimeException
     * if the data is not a readable DjVu document.
     */
    public static DjvuDocument openDocument(byte[] data, long ctx, Object lock) {
        if (data == null || ctx == 0) {
            throw new IllegalArgumentException("no data or no context");
        }
        Object docLock = lock != null ? lock : new Object();
        synchronized (docLock) {
            return new DjvuDocument(nativeOpen(ctx, data), ctx, docLock);
        }
    }

    /**
     * Decodes page index (0-based); throws if the page does not exist or cannot be decoded.
     */
    public DjvuPage getPage(int index) {
        synchronized (mLock) {
            if (mDocHandle == 0) {
                throw new IllegalStateException("document recycled");
            }
            return new DjvuPage(DjvuPage.nativeGetPage(mContext, mDocHandle, index), mLock);
        }
    }

    /**
     * 释放native文档，可重复调用
     */
    public void recycle() {
        synchronized (mLock) {
            if (mDocHandle != 0) {
                nativeFree(mDocHandle);
                mDocHandle = 0;
            }
        }
    }

    static native long nativeOpen(long ctx, byte[] data);

    static native void nativeFree(long doc);
}
