/*
 * Reads one-dimensional bar codes out of image regions with ZXing and paints port detection
 * results back onto an image. getCodes cuts each detected box out of a copy of the picture and
 * pads it vertically. It hands each crop to rotateAndDecode, which turns it in 10-degree steps and
 * calls decodeImg until ZXing returns text, and it writes that text into the box itself.
 * drawBoxRects takes the port list of a RetData and draws a summary line, codes, labels and
 * outlines directly onto the bitmap it is given. The class keeps no fields besides its single
 * lazily created instance.
 */
package com.norlania.sdk.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.norlania.sdk.PositionBox;
import com.norlania.sdk.bean.PortInfo;
import com.norlania.sdk.bean.RetData;

import java.util.Hashtable;
import java.util.Vector;

/**
 * 条码获取
 */
public class BarCodeUtil {
    private static BarCodeUtil instance;
    private BarCodeUtil(){}
    /**
     * Synchronized so that concurrent first calls all receive the same object.
     */
    public static synchronized BarCodeUtil getInstance(){
        if(instance == null){
            instance = new BarCodeUtil();
        }
        return instance;
    }


    /**
     * Sets each box's code field in place to the decoded text, or to null when no rotation
     * decodes, so the caller's boxes are changed rather than copied; a null or empty array returns
     * at once.
     */
    public void getCodes(Bitmap bitmap, PositionBox[] boxes){
        if(boxes == null || boxes.length <= 0){
            return;
        }
        Bitmap bitmapForCut = null;
        // Crops are cut from an ARGB_8888 copy rather than from the caller's bitmap, and the
        // copy's height bounds the padded bottom edge.
        Bitmap bitmapNew = bitmap.copy(Bitmap.Config.ARGB_8888, true);//bitmap拷贝，用于截图
        for(PositionBox box : boxes){
            // Coordinates are truncated to int (x0=10.7 starts at column 10), and horizontally the
            // crop spans exactly x0 to x1 with no padding or clamping, so the box must lie inside
            // the image width.
            int nTopX = (int) box.x0;
            // The crop is padded vertically by 15% of the box height on each side; e.g. y0=100,
            // y1=200 gives a crop from 85 to 215. The padding stops at the image's top and bottom.
            int nTopY = (int) Math.max(0, box.y0 - 0.15 * (box.y1 - box.y0)) ;
            int nRight = (int) box.x1;
            int nBottom = (int) Math.min(bitmapNew.getHeight(), box.y1 + 0.15 * (box.y1 - box.y0));
            bitmapForCut = Bitmap.createBitmap(bitmapNew,nTopX,nTopY,nRight-nTopX,
                    nBottom-nTopY);
            String code = rotateAndDecode(bitmapForCut);
            box.code =  code;
        }
    }


    /**
     * 在图片上画条码区域等信息
     * @param bitmap 原始图片
     * @param retData 检测信息
     * @return 绘制后的原始图片
     */
    public Bitmap drawBoxRects(Bitmap bitmap, RetData retData) {
        // Draws onto the bitmap passed in and returns that same object, so that bitmap must be
        // mutable; a null or empty port list returns it untouched before any copy or drawing.
        if (retData.portInfos == null || retData.portInfos.size() <= 0 ) {
            return bitmap;
        }

        Bitmap bitmapForCut = null;
        Bitmap bitmapNew = bitmap.copy(Bitmap.Config.ARGB_8888, true);//bitmap拷贝，用于截图
        // The canvas wraps the original bitmap, not the copy; the copy only supplies the cut
        // region and the height used to clamp the padding.
        Canvas canvasBar = new Canvas(bitmap);
        Paint paint = new Paint();

        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(5);
        // Text size scales with image width: 30 px at 800 px wide, 60 px at 1600 px.
        paint.setTextSize(30 * bitmap.getWidth() / 800.0F);
        paint.setColor(Color.RED);
        String strDevClos;
        // The header shows 3 for the 13-port device type string and 4 for every other type;
        // strDevType must be non-null here.
        if (retData.strDevType.equals("FiberhomeDP461A(S)65534")) {
            strDevClos = "3";
        } else {
            strDevClos = "4";
        }
        // Summary line at x=0 with its baseline at y=100: match code, the column value above, bar
        // count and the bar-finish flag.
        canvasBar.drawText("match=" + retData.matchCode + ",DEV=" + strDevClos + ",bar=" + retData.barCount + "-" + retData.bBarFinish, 0, 100, paint);

        for (PortInfo box : retData.portInfos) {

            // Only ports in state 0 that have a bar code rectangle (top X not -1) are drawn, and
            // the rectangle gets the same 15% vertical padding as in getCodes.
            if (box.iState == 0 && box.iBarCodeRectTopX != -1) {//有条码才绘制条码框
                int nTopX = box.iBarCodeRectTopX;
                int nTopY = (int) Math.max(0, box.iBarCodeRectTopY - 0.15 * (box.iBarCodeRectBottomY - box.iBarCodeRectTopY));
                int nRight = box.iBarCodeRectBottomX;
                int nBottom = (int) Math.min(bitmapNew.getHeight(), box.iBarCodeRectBottomY + 0.15 * (box.iBarCodeRectBottomY - box.iBarCodeRectTopY));
                bitmapForCut = Bitmap.createBitmap(bitmapNew, nTopX, nTopY, nRight - nTopX,
                        nBottom - nTopY);
                // Each drawn port gets a random palette color, so colors change from one call to
                // the next.
                paint.setColor(Util.getColor());
                // 实心矩形
                paint.setStyle(Paint.Style.FILL);
                if (null == box.strBarCode) {
                    canvasBar.save();
                    // The code text, or the word null when none was read, is rotated 90 degrees
                    // about a point 20 px right of the rectangle's right edge at its top, so it
                    // runs downward beside the box; save and restore undo the rotation before the
                    // next drawing.
                    canvasBar.rotate(90, box.iBarCodeRectBottomX + 20, box.iBarCodeRectTopY);
                    canvasBar.drawText("null", box.iBarCodeRectBottomX + 20, box.iBarCodeRectTopY, paint);
                    canvasBar.restore();
                } else {
                    canvasBar.save();
                    canvasBar.rotate(90, box.iBarCodeRectBottomX + 20, box.iBarCodeRectTopY);
                    canvasBar.drawText(box.strBarCode, box.iBarCodeRectBottomX + 20, box.iBarCodeRectTopY, paint);
                    canvasBar.restore();
                }
                // The label joins row and physical number with no separator, then the state: row
                // 1, port 4, state 0 gives 14-0. It is drawn above the padded rectangle by 1.5% of
                // the image width.
                canvasBar.drawText(box.portInfoTemplate.iRow + "" + box.portInfoTemplate.iPhyNo + "-" + box.iState, nTopX, nTopY - 15 * bitmap.getWidth() / 1000.0F, paint);

                // 空心矩形
                paint.setStyle(Paint.Style.STROKE);
                // The style switches to STROKE for the outline, and the FILL set at the start of
                // each iteration restores filled text for the next port.
                canvasBar.drawRect(new RectF(nTopX, nTopY, nRight, nBottom), paint);
            }
        }
        return bitmap;
    }


    /**
     * Tries the angles 0, 10, …, 350 degrees, so at most 36 decodes, and stops at the first
     * non-null result; returns null when every angle fails. Android enlarges each rotated bitmap
     * to hold the turned crop, with filtering on.
     */
    private String rotateAndDecode(Bitmap bitmap) {
        Bitmap bitmapRotated = null;
        String strResult = null;
        int iCount = 0;
        // 每次旋转10度尝试解码，直到成功或转满一圈
        do {
            Matrix matrix = new Matrix();
            matrix.setRotate(iCount++ * 10);
            bitmapRotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                    matrix, true);
            strResult = decodeImg(bitmapRotated);
        } while (iCount < 36 && null == strResult);
        LogUtil.debug("code = " + strResult);
        return strResult;
    }


    /**
     * Builds a fresh reader limited to the one-dimensional formats on every call. Any exception,
     * including ZXing's not-found when no code is present, is printed and becomes a null result.
     */
    private String decodeImg(Bitmap bitmap) {
        MultiFormatReader multiFormatReader = new MultiFormatReader();

        // 解码的参数
        Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>(2);

        Vector<BarcodeFormat> decodeFormats = new Vector<BarcodeFormat>();
        decodeFormats.addAll(DecodeFormatManager.ONE_D_FORMATS);

        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats); // 这里设置可解析的编码类型

        // 设置解析配置参数
        multiFormatReader.setHints(hints);

        // 开始对图像资源解码
        Result rawResult = null;
        String strResult = null;
        try {
            rawResult = multiFormatReader
                    .decodeWithState(new BinaryBitmap(new HybridBinarizer(new BitmapLuminanceSource(
                            bitmap))));
            strResult = rawResult.getText();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strResult;

    }
}
