package com.norlania.sdk;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native detector (library plugz) behind Devices: no model, no native code. Each
 * solid red, green or blue region (every channel within 40 of it) is a plug (label 1), hole
 * (label 2) or cap (label 3) mask with the region's bounding box.
 */
@Implements(Devices.class)
public class ShadowDevices {
    private static final int[] COLOURS = {0xff0000, 0x00ff00, 0x0000ff};

    @Implementation
    protected static void init(AssetManager mgr, boolean useOPENCL) {
    }

    @Implementation
    protected static DeviceMask[] detectdevices(Bitmap bitmap) {
        List<DeviceMask> masks = new ArrayList<>();
        for (int label = 1; label <= COLOURS.length; label++) {
            int colour = COLOURS[label - 1];
            for (int[] box : Regions.find(bitmap, pixel -> near(pixel, colour))) {
                DeviceMask mask = new DeviceMask();
                mask.label = label;
                mask.left = box[0];
                mask.top = box[1];
                mask.right = box[2];
                mask.bottom = box[3];
                masks.add(mask);
            }
        }
        return masks.toArray(new DeviceMask[0]);
    }

    private static boolean near(int pixel, int colour) {
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs((pixel >> shift & 0xff) - (colour >> shift & 0xff)) > 40) {
                return false;
            }
        }
        return true;
    }
}
