/*
 * Adapts an Android Bitmap to zxing's LuminanceSource by turning every ARGB pixel, once in the
 * constructor, into an 8-bit grey value stored row by row; getRow copies one row out and getMatrix
 * returns that same array.
 */
package com.norlania.sdk.util;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

/**
 * 由 Bitmap 像素生成的亮度源，供 zxing 解码
 */
public class BitmapLuminanceSource extends LuminanceSource {
    private final byte[] luminances;

    public BitmapLuminanceSource(Bitmap bitmap) {
        super(bitmap.getWidth(), bitmap.getHeight());
        int[] pixels = new int[getWidth() * getHeight()];
        bitmap.getPixels(pixels, 0, getWidth(), 0, 0, getWidth(), getHeight());
        luminances = new byte[pixels.length];
        // Alpha is ignored; white (255,255,255) gives (255 + 510 + 255) / 4 = 255, stored as byte
        // -1.
        for (int i = 0; i < pixels.length; i++) {
            // (r + 2g + b) / 4
            luminances[i] = (byte) (((pixels[i] >> 16 & 0xff) + 2 * (pixels[i] >> 8 & 0xff) + (pixels[i] & 0xff)) / 4);
        }
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        if (row == null || row.length < getWidth()) {
            row = new byte[getWidth()];
        }
        System.arraycopy(luminances, y * getWidth(), row, 0, getWidth());
        return row;
    }

    @Override
    public byte[] getMatrix() {
        return luminances;
    }
}
