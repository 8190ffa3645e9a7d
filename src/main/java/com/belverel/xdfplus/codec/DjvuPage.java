package com.belverel.xdfplus.codec;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.belverel.xdfplus.core.DjvuLibLoader;

/**
 * djvu文档中已解码的一页（native ddjvu_page_t）
 */
public class DjvuPage {
    static {
        DjvuLibLoader.load();
    }

    /**
     * native页句柄，recycle后为0
     */
    private long mPageHandle;
    /**
     * The owning document's lock.
     */
    private final Object mLock;

    DjvuPage(long pageHandle, Object lock) {
        mPageHandle = pageHandle;
        mLock = lock;
    }

    /**
     * Renders the whole page scaled to width x height.
     */
    public Bitmap renderBitmap(int width, int height) {
        return render(width, height, 0, 0, width, height);
    }

    /**
     * Scales the page to the size of rcView and returns only the rcPartial part of it. rcPartial
     * is taken relative to rcView's top left corner and clipped to the scaled page.
     */
    public Bitmap renderPartialBitmap(RectF rcView, RectF rcPartial) {
        int pageWidth = (int) rcView.width();
        int pageHeight = (int) rcView.height();
        int left = Math.max(0, Math.round(rcPartial.left - rcView.left));
        int top = Math.max(0, Math.round(rcPartial.top - rcView.top));
        int right = Math.min(pageWidth, Math.round(rcPartial.right - rcView.left));
        int bottom = Math.min(pageHeight, Math.round(rcPartial.bottom - rcView.top));
        return render(pageWidth, pageHeight, left, top, right - left, bottom - top);
    }

    private Bitmap render(int pageWidth, int pageHeight, int x, int y, int w, int h) {
        int[] pixels;
        synchronized (mLock) {
            if (mPageHandle == 0) {
                throw new IllegalStateException("page recycled");
            }
            pixels = nativeRender(mPageHandle, pageWidth, pageHeight, x, y, w, h);
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * 释放native页，可重复调用
     */
    public void recycle() {
        synchronized (mLock) {
            if (mPageHandle != 0) {
                nativeFree(mPageHandle);
                mPageHandle = 0;
            }
        }
    }

    static native long nativeGetPage(long ctx, long doc, int index);

    /**
     * Returns the w x h part at (x, y), from the top left, of the page scaled to
     * pageWidth x pageHeight, as ARGB pixels with the top row first.
     */
    static native int[] nativeRender(long page, int pageWidth, int pageHeight,
                                     int x, int y, int w, int h);

    static native void nativeFree(long page);
}
