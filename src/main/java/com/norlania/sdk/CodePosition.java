/*
 * Binds to a native library that loads detection models from app assets and returns detected
 * positions in a bitmap.
 */
package com.norlania.sdk;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

public class CodePosition {
    public native static void init(AssetManager mgr, boolean useOPENCL);
    public native static PositionBox[] detect(Bitmap bitmap, double prob_threshold, double nms_threshold);

    static {
        System.loadLibrary("plugz");
    }
}
