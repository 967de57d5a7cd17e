/*
 * Holds zxing's one-dimensional barcode formats as one EnumSet; the class has only this constant
 * and a private constructor, so it is never instantiated.
 */
package com.norlania.sdk.util;

import com.google.zxing.BarcodeFormat;

import java.util.EnumSet;
import java.util.Set;

/**
 * 条码格式
 */
public final class DecodeFormatManager {
    private DecodeFormatManager() {
    }

    // 一维码
    public static final Set<BarcodeFormat> ONE_D_FORMATS = EnumSet.of(
            BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
            BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED, BarcodeFormat.CODE_39,
            BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR);
}
