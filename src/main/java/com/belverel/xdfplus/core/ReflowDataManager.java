/*
 * Parses the compressed reflow text block of an XDF object into per-page arrays of groups of
 * positioned character objects, then derives each page's visible text bounding rectangle.
 * loadReflowData has to run first, because calcRealPageRect reads the TextPageData it stores on
 * the XDF object. Both methods return false without storing anything on a failure. Multi-byte
 * values are read little-endian through the private helpers, and hasBytes guards each read against
 * the buffer end.
 */
package com.belverel.xdfplus.core;

import android.graphics.Point;
import android.graphics.Rect;

import com.belverel.util.Compression;

import java.io.IOException;
import java.util.ArrayList;

/**
 *
 * 回流数据提取
 *
 */
public class ReflowDataManager {

    private int makeInt(byte[] pDataBuffer, int startPos) {
        // Little-endian 32-bit read: bytes 01 00 00 00 give 1.
        return (pDataBuffer[startPos] & 0xFF) | ((pDataBuffer[startPos + 1] << 8) & 0xFF00) | ((pDataBuffer[startPos + 2] << 16) & 0xFF0000) | ((pDataBuffer[startPos + 3] << 24) & 0xFF000000);
    }

    /**
     * Little-endian signed 16-bit read. Bytes 34 12 give 0x1234 = 4660, and FF FF wrap through the
     * short cast to -1, so values of 0x8000 and above come out negative.
     */
    private short makeShort(byte[] pDataBuffer, int startPos) {
        short value;

        value = (short) (pDataBuffer[startPos] & 0xFF);	//低位字节
        value += ((pDataBuffer[startPos + 1] << 8) & 0xFF00);
        return value;
    }

    private boolean hasBytes(byte[] pDataBuffer, int startPos, int length) {
        // Compares against the remaining length instead of computing startPos + length, so a large
        // length cannot overflow int.
        return pDataBuffer != null && startPos >= 0 && length <= pDataBuffer.length - startPos;
    }

    /**
     * Same byte order as makeShort but unsigned, so FF FF gives 0xFFFF.
     */
    private char makeChar(byte[] pDataBuffer, int startPos) {
        char value;

        value = (char) (pDataBuffer[startPos] & 0xFF);			//低位字节
        value += ((pDataBuffer[startPos + 1] << 8) & 0xFF00);

        return value;
    }

    /**
     * 加载回流数据
     *
     * @param xdfObject
     * @return 是否加载成功
     */
    public boolean loadReflowData(XDFObject xdfObject) {
        //默认加载的所有回流模式数据
        int totalPage = xdfObject.getTotalPage();
        // Without reflow data the previously stored text data is left unchanged.
        XDFType.ReflowData rd = xdfObject.getReflowData();
        if (rd == null) {
            return false;
        }

        TextPageData[] textPageData = new TextPageData[totalPage];// 初始化总页数据, 不会为null，元素为null
        byte[] unzippedData;  // 存储文本数据的byte数组
        int currentPos = 0;

        try {
            // Any decompression failure aborts with false before parsing starts.
            unzippedData = Compression.uncompress(rd.zippedData, rd.unzippedSize);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        //开始读取数据,存储到结构体中，每页开始
        for (int i = 0; i < totalPage; ++i) {
            textPageData[i] = new TextPageData();
            // Each page record is a 2-byte page number and a 2-byte group count, then for each
            // group a 2-byte object count followed by 17-byte objects.
            if (!hasBytes(unzippedData, currentPos, 2)) {
                return false;
            }
            int get_pageIndex = makeShort(unzippedData, currentPos);   // 获取页码
            currentPos += 2;

            // Page numbers are 1-based and must equal i + 1. A mismatch leaves the page empty, and
            // the next iteration reads the following two bytes as the next page number.
            if (totalPage < get_pageIndex || get_pageIndex != i + 1) {
                textPageData[i].groupCount = 0;
                textPageData[i].groupData = null;
                continue;
            }

            if (!hasBytes(unzippedData, currentPos, 2)) {
                return false;
            }
            int groupCount = makeShort(unzippedData, currentPos); //块组个数
            currentPos += 2;
            // A count of 0x8000 or more decodes as negative and aborts parsing.
            if (groupCount < 0) {
                return false;
            }
            /*每个块组开始*/
            textPageData[i].groupCount = groupCount;
            if (groupCount == 0) {
                textPageData[i].groupData = null;
            } else {//初始化块组数据
                textPageData[i].groupData = new TextGroupData[groupCount];
                for (int j = 0; j < groupCount; ++j) {
                    textPageData[i].groupData[j] = new TextGroupData();
                    if (!hasBytes(unzippedData, currentPos, 2)) {
                        return false;
                    }
                    int objectCount = makeShort(unzippedData, currentPos);    // 对象个数
                    currentPos += 2;

                    textPageData[i].groupData[j].objectCount = objectCount;
                    if (objectCount > 0) { //块组内对象数
                        // Each object takes 17 bytes (1 flag, 2 char, 4×2 box, 1 field, 1 bold, 2
                        // font size, 1 direction, 1 circle type). Checking all of them here lets
                        // the field reads below skip their own bounds checks.
                        if (!hasBytes(unzippedData, currentPos, objectCount * 17)) {
                            return false;
                        }
                        textPageData[i].groupData[j].objectData = new TextObjectData[objectCount];
                        for (int k = 0; k < objectCount; ++k) {
                            //读取数据,实例化对象信息
                            textPageData[i].groupData[j].objectData[k] = new TextObjectData();
                            TextObjectData curTextObjectData = textPageData[i].groupData[j].objectData[k];
                            curTextObjectData.flag = unzippedData[currentPos];
                            currentPos++;
                            curTextObjectData.ch = makeChar(unzippedData, currentPos);
                            currentPos += 2;

                            curTextObjectData.x = makeShort(unzippedData, currentPos);
                            currentPos += 2;
                            curTextObjectData.y = makeShort(unzippedData, currentPos);
                            currentPos += 2;
                            curTextObjectData.w = makeShort(unzippedData, currentPos);
                            currentPos += 2;
                            curTextObjectData.h = makeShort(unzippedData, currentPos);
                            currentPos += 2;

                            // These six bytes are skipped without being stored, to reach the next
                            // 17-byte object.
                            currentPos++;                                    //field
                            currentPos++;                                    //bold，是否为粗字体
                            currentPos += 2;                                 //fontsize
                            currentPos++;                                    //绘制方向
                            currentPos++;                                    //带圈文字类型
                        }
                    } else { // 对象个数为0时
                        textPageData[i].groupData[j].objectData = null;
                    }
                }
            }
        }

        // Stored only after every page parses, so any early false leaves older data in place.
        xdfObject.setTextPageData(textPageData);
        return true;
    }


    /**
     * Builds one bounding rect per page from the stored text objects, clamped to that page's
     * raster image size, and stores the list on the XDF object.
     */
    public boolean calcRealPageRect(XDFObject xdfObject) {
        TextPageData[] textPageData = xdfObject.getTextPageData();
        if (textPageData == null) {
            return false;
        }

        int pageCount = xdfObject.getTotalPage();
        // 定义数据结构的自增容量的数组列表
        ArrayList<Rect> realPageRectArray = new ArrayList<>();
        //获取requested图片的宽高
        XDFType.RasterImageInfo[] imageInfo = xdfObject.getRasterImageInfo();
        // Every page index must have both an image size and text data.
        if (imageInfo == null || imageInfo.length < pageCount || textPageData.length < pageCount) {
            return false;
        }

        //存储计算结果的tmpRect
        Rect realRect;
        Point p;
        Size s;
        TextObjectData[] objData;
        // 遍历每页内容
        for (int i = 0; i < pageCount; i++) {
            // 计算每页实际文本矩形
            realRect = new Rect(0, 0, 0, 0);
            // The -1 values mark "not set yet" for the minimum corner and the maximum edges.
            p = new Point(-1, -1);
            s = new Size(-1, -1);

            for (int j = 0; j < textPageData[i].groupCount; j++) {
                objData = textPageData[i].groupData[j].objectData;
                for (int k = 0; k < textPageData[i].groupData[j].objectCount; k++) {
                    // 如果对象未隐藏
                    if (((objData[k].flag & TextObjectFlag.FLAG_OBJECT_HIDE) == 0)
                            // 且对象类型不为无
                            && ((objData[k].flag & TextObjectFlag.FLAG_OBJECT_TYPE) != 0)) {
                        // 遍历相对左上角的值，确定实际的x，y最小值
                        if (p.x < 0) p.x = textPageData[i].groupData[j].objectData[k].x;
                        if (p.y < 0) p.y = textPageData[i].groupData[j].objectData[k].y;
                        // Only objects that are not hidden and have a nonzero type bit count. For
                        // example, boxes (10,20,w30,h40) and (5,50,w10,h10) give left 5, top 20,
                        // right 40, bottom 60.
                        if (textPageData[i].groupData[j].objectData[k].x < p.x)
                            p.x = textPageData[i].groupData[j].objectData[k].x;
                        if (textPageData[i].groupData[j].objectData[k].y < p.y)
                            p.y = textPageData[i].groupData[j].objectData[k].y;
                        // 遍历所给的数据内容得到实际的最大值
                        if (textPageData[i].groupData[j].objectData[k].x
                                + textPageData[i].groupData[j].objectData[k].w > s.width)
                            s.width = textPageData[i].groupData[j].objectData[k].x
                                    + textPageData[i].groupData[j].objectData[k].w;
                        if (textPageData[i].groupData[j].objectData[k].y
                                + textPageData[i].groupData[j].objectData[k].h > s.height)
                            s.height = textPageData[i].groupData[j].objectData[k].y
                                    + textPageData[i].groupData[j].objectData[k].h;
                    }
                }
            }// 得到每页的实际文本数据的矩形信息，即文本的起始点和终点坐标

            // 实际文本数据矩形
            if (p.x < 0) { //没有文本信息
                // A page with no counted objects keeps the -1 markers, and they fall back to 0
                // here.
                p.x = 0;
            }
            if (p.y < 0) {
                p.y = 0;
            }
            realRect.left = p.x;
            realRect.top = p.y;
            if (s.width > 0) {
                // right and bottom are absolute edges (x+w, y+h), not widths; they stay 0 when no
                // text was counted.
                realRect.right = s.width;
            }
            if (s.height > 0) {
                realRect.bottom = s.height;
            }

            //实际文本数据矩阵最大值不能大于当前页图片宽高
            if (realRect.width() > imageInfo[i].width) {
                // Keeps the left edge and shrinks the width to the image width.
                realRect.right = realRect.left + imageInfo[i].width;
            }

            if (realRect.height() > imageInfo[i].height) {
                realRect.bottom = realRect.top + imageInfo[i].height;
            }
            // 确保计算结果值都为正
            if (realRect.left < 0 || realRect.right <= realRect.left
                    || realRect.top < 0 || realRect.bottom <= realRect.top) {
                // An empty or inverted result, such as a page with no text, falls back to the full
                // image rect.
                realRect.left = 0;
                realRect.top = 0;
                realRect.right = imageInfo[i].width;
                realRect.bottom = imageInfo[i].height;
            }

            // Rects are added in page order, so list index i matches page i.
            realPageRectArray.add(realRect);
        }

        xdfObject.setRealPageRect(realPageRectArray);
        return true;
    }

/************ 自定义数据结构类 ***************/

    private class Size {
        /**
         * Holds the running maximum right and bottom edges rather than a size.
         */
        int width;
        int height;

        Size(int w, int h) {
            width = w;
            height = h;
        }
    }

    /**
     * Stays empty (count 0, null groups) for pages whose stored page number did not match.
     */
    public class TextPageData {
        public int groupCount;                    //块组个数
        public TextGroupData[] groupData;            //块组数据
    }

    public class TextGroupData {
        public int objectCount;                    // 块组内对象个数
        public TextObjectData[] objectData;            // 块组内对象数据
    }

    public class TextObjectData {
        /**
         * Tested with the TextObjectFlag masks: bits 0–2 give the type and bit 4 marks the object
         * hidden.
         */
        public byte flag;                //8bit数据存储不同信息

        /*

        FLAG                                                1B
        UNICODE                                             2B

        LEFT                                                2B
        TOP                                                 2B
        WIDTH                                               2B
        HEGIHT                                              2B

        FIELD                                               1B
        BOLD(是否为粗字体)                                   1B
        FONTSIZE                                            2B
        DIRECTION                                           1B
        NUMBER(带圈文字类型)                                 1B

         */
        public char ch;                    //UNICODE编码
        public short x;
        public short y;
        public short w;
        public short h;

        /**
         * loadReflowData does not set this field.
         */
        public int page;                //对象所在页
    }

    /**
     * Masks applied to TextObjectData.flag; calcRealPageRect uses only the type and hide masks.
     */
    public class TextObjectFlag {
        /*bit0-bit2表示类型*/
        public static final int FLAG_OBJECT_TYPE = 0x07;
        /*bit3表示内嵌EMF*/
        public static final int FLAG_OBJECT_EMF = 0X08;
        /*bit4表示隐藏*/
        public static final int FLAG_OBJECT_HIDE = 0X10;
    }

    /**
     * Possible values of the type bits that FLAG_OBJECT_TYPE masks out.
     */
    public class ObjectType {
        /*无:0 文字:1  图片:2 表:3*/
        public static final int OBJECT_NONE = 0;
        public static final int OBJECT_TEXT = 1;
        public static final int OBJECT_IMAGE = 2;
        public static final int OBJECT_TABLETEXT = 3;
    }
}
