/*
 * Binds to a native library that loads detection models from assets and returns device masks found
 * in a bitmap.
 */
package com.norlania.sdk;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

public class Devices {
    public native static void init(AssetManager mgr, boolean useOPENCL);
    public native static DeviceMask[] detectdevices(Bitmap bitmap);

    static {
        System.loadLibrary("plugz");
    }
}
