package com.norlania.sdk;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;

/**
 * Stand-in for the native detector (library plugz) behind CodePosition: no model, no native code.
 * Each white region (every channel at least 200) is a barcode label box; the two thresholds are
 * taken and not used.
 */
@Implements(CodePosition.class)
public class ShadowCodePosition {

    @Implementation
    protected static void init(AssetManager mgr, boolean useOPENCL) {
    }

    @Implementation
    protected static PositionBox[] detect(Bitmap bitmap, double prob_threshold, double nms_threshold) {
        List<int[]> boxes = Regions.find(bitmap,
                pixel -> (pixel >> 16 & 0xff) >= 200 && (pixel >> 8 & 0xff) >= 200 && (pixel & 0xff) >= 200);
        PositionBox[] positionBoxes = new PositionBox[boxes.size()];
        for (int i = 0; i < boxes.size(); i++) {
            positionBoxes[i] = new PositionBox();
            positionBoxes[i].x0 = boxes.get(i)[0];
            positionBoxes[i].y0 = boxes.get(i)[1];
            positionBoxes[i].x1 = boxes.get(i)[2];
            positionBoxes[i].y1 = boxes.get(i)[3];
        }
        return positionBoxes;
    }
}
