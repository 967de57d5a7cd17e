package com.norlania.sdk;

import android.graphics.Bitmap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

/**
 * Stand-in for the native detector (library plugz), shared by ShadowDevices and
 * ShadowCodePosition: finds the solid regions of one colour in a picture's pixels.
 */
final class Regions {
    private static final int MIN_PIXELS = 100;

    private Regions() {
    }

    /**
     * Bounding boxes {left, top, right, bottom} (right and bottom exclusive) of the 4-connected
     * regions of matching pixels, regions under 100 pixels ignored.
     */
    static List<int[]> find(Bitmap bitmap, IntPredicate matches) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        boolean[] seen = new boolean[pixels.length];
        List<int[]> boxes = new ArrayList<>();
        ArrayDeque<Integer> pending = new ArrayDeque<>();
        for (int start = 0; start < pixels.length; start++) {
            if (seen[start] || !matches.test(pixels[start])) {
                continue;
            }
            int[] box = {width, height, 0, 0};
            int count = 0;
            seen[start] = true;
            pending.push(start);
            while (!pending.isEmpty()) {
                int p = pending.pop();
                int x = p % width;
                int y = p / width;
                count++;
                box[0] = Math.min(box[0], x);
                box[1] = Math.min(box[1], y);
                box[2] = Math.max(box[2], x + 1);
                box[3] = Math.max(box[3], y + 1);
                int[] next = {x > 0 ? p - 1 : -1, x < width - 1 ? p + 1 : -1, p - width, p + width};
                for (int n : next) {
                    if (n >= 0 && n < pixels.length && !seen[n] && matches.test(pixels[n])) {
                        seen[n] = true;
                        pending.push(n);
                    }
                }
            }
            if (count >= MIN_PIXELS) {
                boxes.add(box);
            }
        }
        return boxes;
    }
}
