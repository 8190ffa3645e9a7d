/*
 * Decodes one page of an XDF object's DjVu image data into a Bitmap on a worker thread, then hands
 * the result to the UI thread. A caller sets the shared in-progress map and calls init before the
 * Runnable runs; stopDecoding may be called from another thread at any time. run calls
 * PerformDecode, which goes from the XDF page bytes to a native context, then a document, then
 * page 0, then a rendered bitmap. A bitmap that survives a stop request is stored back in the XDF
 * object, a SUCCESS_LOADING_IMAGE message is posted, and the page's entry is removed from the map.
 */
package com.belverel.xdfplus.core;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;

import com.belverel.xdfplus.codec.DjvuContext;
import com.belverel.xdfplus.codec.DjvuDocument;
import com.belverel.xdfplus.codec.DjvuPage;

import java.io.FileOutputStream;
import java.util.Map;

/**
 * djvu解码类 子线程解码图片，并通知UI线程显示
 */
public class DjvuDecoder implements Runnable {
    private static String logTag = "DjvuDecoder";
    /**
     * 要解码的页码
     */
    private int mPageToDecode;
    /**
     * 解码后显示调整的rc
     */
    private RectF mRC;
    /**
     * 解码图片的rc
     */
    private RectF mPartialRC;
    /**
     * 详细说明用thumnail字段还是pagedata字段
     */
    private boolean mUseThumbnail;
    /**
     * Supplies the page bytes and receives the decoded bitmap.
     */
    private XDFObject mXDF;
    /**
     * 用于子线程与UI线程通讯
     */
    private Handler mHandler;

    /**
     * 正在解码的页，解码完成后移除
     */
    private Map<Integer, Boolean> mDecodingImageMap;

    /**
     * 线程是否在运行
     */
    private boolean mIsRunning;
    /**
     * 是否终止线程
     */
    private volatile boolean mStopThread;
    /**
     * Only gates save(); while false, no page bytes are written to disk.
     */
    private boolean debugMode = false;

    /**
     * The map is shared with the caller, and removal in run locks on the map object itself.
     */
    public void setDecodingImageMap(Map<Integer, Boolean> mDecodingImageMap) {
        this.mDecodingImageMap = mDecodingImageMap;
    }

    /**
     * 显示模式
     */
    private int mViewMode;

    /**
     * 初始化DjvuDecoder
     */
    public void init(XDFObject obj, int pgToDecode, RectF rcView, RectF rcPartial, Handler viewHandler,
                     boolean isThumbnail, int viewMode) {
        // Both flags restart at false, so a stop request from a previous page does not carry over.
        mPageToDecode = pgToDecode;
        mRC = rcView;
        mHandler = viewHandler;
        mXDF = obj;
        mUseThumbnail = false;
        mPartialRC = rcPartial;
        mStopThread = false;
        mIsRunning = false;
        mViewMode = viewMode;
    }

    /**
     * 返回当前要解码的页码
     */
    public int getCurrentDecodingPage() {
        return mPageToDecode;
    }

    /**
     * 返回线程是否在运行
     */
    public boolean isDecoding() {
        return mIsRunning;
    }

    /**
     * 停止解码
     */
    public synchronized void stopDecoding() {
        // The worker reads this volatile flag only between decode stages and after decoding, so a
        // render already in progress finishes first.
        mStopThread = true;
    }

    @Override
    public void run() {
        synchronized (this) {
            mIsRunning = true;
        }

        Bitmap bmp = PerformDecode();
        if (bmp != null) {
            // When a stop arrives after the render, the bitmap is freed and nothing is stored or
            // posted, and the page's map entry is left in place.
            if (mStopThread) {
                bmp.recycle();
            } else {
                // Passes 2 to setImage in VIEW_FULL mode and 1 in any other mode.
                int version = mViewMode == Constants.ViewMode.VIEW_FULL ? 2 : 1;
                mXDF.setImage(mPageToDecode, bmp, version);
                //发送消息在UI线程刷新要显示的图片
                if (mHandler != null) {
                    Message msg = mHandler.obtainMessage();
                    // The UI handler recognises SUCCESS_LOADING_IMAGE, with arg1 carrying the decoded page
                    // number.
                    msg.what = Constants.MessageType.SUCCESS_LOADING_IMAGE;
                    msg.arg1 = mPageToDecode;
                    mHandler.sendMessage(msg);
                }
                // 解码完成
                if (mDecodingImageMap != null) {
                    synchronized (mDecodingImageMap) {
                        // The entry is removed only after a successful, unstopped decode.
                        mDecodingImageMap.remove(mPageToDecode);
                    }
                }
            }
        }
        // Reached on every path, including a null bitmap, so isDecoding() turns false again.
        synchronized (this) {
            mIsRunning = false;
        }
    }

    /**
     * 执行解码，返回解码后的bmp
     */
    public Bitmap PerformDecode() {
        Bitmap bmp = null;
        if (mXDF == null || mXDF.isRecycled()) {
            return bmp;
        }

        long context = 0;
        DjvuDocument doc = null;
        DjvuPage page = null;
        byte[] imgData = mXDF.getImageBinary(mPageToDecode, mUseThumbnail);//从xdf中获取页数据
        if (imgData == null) {
            return bmp;
        }

        // A no-op unless debugMode is set.
        save(imgData, "/mnt/sdcard/decodedimg.djvu");

        try {
            if (mStopThread) {
                return bmp;
            }

            Thread.yield();
            context = DjvuContext.create();//1.建立与native层的context

            // A fresh lock object is made for each decode, so it is never shared with another
            // decoder's document.
            Object lock = new Object();
            doc = DjvuDocument.openDocument(imgData, context, lock);//2.打开图像数据
            if (mStopThread) {
                return bmp;
            }

            // The page data holds a single image, so index 0 is always used.
            page = doc.getPage(0);//3.单页图像，始终取0
            if (mStopThread) {
                return bmp;
            }

            Thread.yield();
            // When the two rects are equal, the whole page is rendered at the view size, with
            // width and height truncated to int; otherwise both rects go to the partial renderer.
            if (mRC.equals(mPartialRC)) {//4.将djvu图片转为bmp
                bmp = page.renderBitmap((int) mRC.width(), (int) mRC.height());//将page数据转成bmp
            } else {
                bmp = page.renderPartialBitmap(mRC, mPartialRC);
            }
        } catch (Exception e) {
            // 解码失败时返回已得到的结果
        } finally {
            // Runs on the early returns after a stop too, so page, document and context are
            // released in reverse order of creation and never leak.
            if (page != null) {
                page.recycle();//将native与java层的数据对应关系切断
            }
            if (doc != null) {
                doc.recycle();//将native与java层的数据对应关系切断
            }
            if (context != 0) {
                DjvuContext.free(context);//释放context
            }
        }
        return bmp;
    }

    private void save(byte[] imgData, String filepath) {
        if (debugMode) {
            try {
                if (filepath == null)
                    filepath = "/mnt/sdcard/img.djvu";
                FileOutputStream fos = new FileOutputStream(filepath);
                fos.write(imgData);
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
