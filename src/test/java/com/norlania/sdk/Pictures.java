package com.norlania.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.norlania.sdk.bean.PortInfo;
import com.norlania.sdk.bean.PortInfoTemplate;
import com.norlania.sdk.bean.RetData;

/**
 * Draws test pictures in the layout the asset files describe: solid port boxes in the 1156x868
 * frame, white barcode labels in the 2016x1512 frame, on a dark background.
 */
final class Pictures {
    static final String EQ3 = "FiberhomeDP461A(S)65534";
    static final String EQ4 = "FiberhomeDP461D(G)65535";
    /**
     * Colours the stub detector reads as plug (label 1), hole (2) and cap (3).
     */
    static final int PLUG = Color.RED;
    static final int HOLE = Color.GREEN;
    static final int CAP = Color.BLUE;
    // eq3's marked physical ports: marks 1-5 in row 1, marks 6-10 in row 2
    static final int[] EQ3_ROW1 = {1, 3, 4, 5, 6};
    static final int[] EQ3_ROW2 = {1, 4, 5, 6, 7};

    private Pictures() {
    }

    static Bitmap dark(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // 30 per channel is below the stub's white threshold of 200 and more than 40 from pure
        // red, green or blue, so the background yields no region.
        bitmap.eraseColor(Color.rgb(30, 30, 30));
        return bitmap;
    }

    /** Fills the template box of physical port phyNo in row, moved right by shift pixels. */
    static void port(Bitmap bitmap, String devType, int row, int phyNo, int colour, int shift) {
        boolean eq3 = EQ3.equals(devType);
        // Eq3 boxes are 100 wide at a 140 step and eq4 boxes 120 wide at a 200 step, so eq4 port 2
        // spans 400-520.
        int left = (eq3 ? 100 + 140 * (phyNo - 1) : 200 + 200 * (phyNo - 1)) + shift;
        int top = row == 1 ? 250 : 500;
        fill(bitmap, left, top, left + (eq3 ? 100 : 120), top + 100, colour);
    }

    /** The label of physical port phyNo in row, holding code as a Code 128 barcode turned 90 degrees. */
    static void label(Bitmap bitmap, int row, int phyNo, String code) {
        int left = 120 + 240 * (phyNo - 1);
        int top = row == 1 ? 200 : 800;
        fill(bitmap, left, top, left + 120, top + 320, Color.WHITE);
        // Width 0 gets the minimal width, one column per module.
        BitMatrix bars = new Code128Writer().encode(code, BarcodeFormat.CODE_128, 0, 0);
        // Whole pixels per module keep the bars within 280 of the label's 320 px, with 20 px
        // above. A code over 280 modules would give 0 and draw nothing.
        int module = 280 / bars.getWidth();
        for (int m = 0; m < bars.getWidth(); m++) {
            if (bars.get(m, 0)) {
                int y = top + 20 + m * module;
                // Leaves an 8-px white margin on each side of the bars.
                fill(bitmap, left + 8, y, left + 112, y + module, Color.BLACK);
            }
        }
    }

    static void fill(Bitmap bitmap, int left, int top, int right, int bottom, int colour) {
        Paint paint = new Paint();
        paint.setColor(colour);
        new Canvas(bitmap).drawRect(left, top, right, bottom, paint);
    }

    /** Every port of the device with logic number row * 100 + phyNo. */
    static PortInfoTemplate[] portArray(String devType) {
        // Eq3 gets seven per row, one more than its six row-1 ports.
        int perRow = EQ3.equals(devType) ? 7 : 4;
        PortInfoTemplate[] ports = new PortInfoTemplate[2 * perRow];
        for (int i = 0; i < ports.length; i++) {
            ports[i] = new PortInfoTemplate();
            ports[i].iRow = i / perRow + 1;
            ports[i].iPhyNo = i % perRow + 1;
            ports[i].iLogicNo = ports[i].iRow * 100 + ports[i].iPhyNo;
        }
        return ports;
    }

    static PortInfo find(RetData retData, int row, int phyNo) {
        for (PortInfo portInfo : retData.portInfos) {
            if (portInfo.portInfoTemplate.iRow == row && portInfo.portInfoTemplate.iPhyNo == phyNo) {
                return portInfo;
            }
        }
        // Throws rather than returning null, so a missing port fails with its row and number.
        throw new AssertionError("no port " + row + "-" + phyNo);
    }
}
