package com.norlania.sdk.qrcode;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.norlania.sdk.util.BitmapLuminanceSource;

/**
 * 二维码识别
 */
public class QRCodeDecoder {

    /**
     * Returns the text of every QR code in the picture; any decode failure is caught and returns
     * null.
     */
    public static String[] syncDecodeQRCode(Bitmap bitmap) {
        try {
            Result[] results = new QRCodeMultiReader().decodeMultiple(
                    new BinaryBitmap(new HybridBinarizer(new BitmapLuminanceSource(bitmap))));
            // Order is whatever zxing returns; the tests compare the codes as sets.
            String[] codes = new String[results.length];
            for (int i = 0; i < results.length; i++) {
                codes[i] = results[i].getText();
            }
            return codes;
        } catch (Exception e) {
            e.printStackTrace();
            // Also reached when the picture holds no QR code, since zxing throws NotFoundException
            // then, and for a null bitmap. Callers get null, not an empty array.
            return null;
        }
    }
}
