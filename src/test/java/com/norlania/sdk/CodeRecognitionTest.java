/*
 * Checks the barcode pass of the BdapPRV3 singleton on drawn pictures. A port picture must finish
 * first (eq3Plugged or an inline port pass), after which calls with label pictures read codes onto
 * ports. Labels carry text such as "R2P5", so each assertion shows which label landed on which
 * port. Covers a label placed on a later picture, two missing labels, the count mismatch error,
 * eq4's row-1-only codes and multi-QR reading.
 */
package com.norlania.sdk;

import static com.norlania.sdk.Pictures.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.norlania.sdk.bean.RetData;
import com.norlania.sdk.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CodeRecognitionTest {
    /**
     * One shared instance for every test; setUp re-inits it and each test calls start itself to
     * open a fresh session.
     */
    private final BdapPRV3 sdk = BdapPRV3.getInstance();

    @Before
    public void setUp() {
        sdk.init(RuntimeEnvironment.getApplication());
    }

    /** Port pass on eq3 with the given row-1 ports plugged and every row-2 mark plugged. */
    private void eq3Plugged(int... row1) {
        Bitmap ports = dark(1156, 868);
        for (int p : EQ3_ROW1) {
            port(ports, EQ3, 1, p, contains(row1, p) ? PLUG : HOLE, 0);
        }
        for (int p : EQ3_ROW2) {
            port(ports, EQ3, 2, p, PLUG, 0);
        }
        sdk.start();
        assertTrue(sdk.portPatternRecognition(EQ3, portArray(EQ3), ports, false).bPortFinish);
    }

    /** The eq3 labels of all row-1 marks and of the row-2 ports not named missing. */
    private static Bitmap eq3Labels(int... missingRow2) {
        // Labels go in the larger 2016x1512 frame, each named "R<row>P<port>".
        Bitmap labels = dark(2016, 1512);
        for (int p : EQ3_ROW1) {
            label(labels, 1, p, "R1P" + p);
        }
        for (int p : EQ3_ROW2) {
            if (!contains(missingRow2, p)) {
                label(labels, 2, p, "R2P" + p);
            }
        }
        return labels;
    }

    private static boolean contains(int[] ports, int phyNo) {
        return Arrays.stream(ports).anyMatch(p -> p == phyNo);
    }

    @Test
    public void eq3MissingLabelIsPlacedThenReadOnTheNextPicture() {
        eq3Plugged(EQ3_ROW1);
        // Row-2 port 5's label is left out, so its code stays null and bBarFinish stays false
        // until the next picture.
        RetData retData = sdk.portPatternRecognition(EQ3, portArray(EQ3), eq3Labels(5), false);

        assertEquals(0, retData.iErrCode);
        for (int p : EQ3_ROW1) {
            assertEquals("R1P" + p, find(retData, 1, p).strBarCode);
        }
        assertEquals("R2P4", find(retData, 2, 4).strBarCode);
        assertNull(find(retData, 2, 5).strBarCode);
        assertEquals("R2P6", find(retData, 2, 6).strBarCode);
        assertFalse(retData.bBarFinish);

        retData = sdk.portPatternRecognition(EQ3, portArray(EQ3), eq3Labels(), false);
        assertEquals("R2P5", find(retData, 2, 5).strBarCode);
        // Port 6's label is drawn at left 120 + 240 * (6 - 1) = 1320 in the label frame, and that
        // x is reported as is.
        assertEquals(1320, find(retData, 2, 6).iBarCodeRectTopX);
        assertTrue(retData.bBarFinish);
        // The annotated result takes the label picture's size.
        assertEquals(2016, retData.bitmapOut.getWidth());
    }

    @Test
    public void gapSearchPlacesTwoMissingLabelsByTheGroundTruth() {
        eq3Plugged(EQ3_ROW1);
        // Row-2 labels of ports 1 and 6 are left out; ports 4, 5 and 7 keep their own codes.
        RetData retData = sdk.portPatternRecognition(EQ3, portArray(EQ3), eq3Labels(1, 6), false);

        assertEquals(0, retData.iErrCode);
        assertNull(find(retData, 2, 1).strBarCode);
        assertEquals("R2P4", find(retData, 2, 4).strBarCode);
        assertEquals("R2P5", find(retData, 2, 5).strBarCode);
        assertNull(find(retData, 2, 6).strBarCode);
        assertEquals("R2P7", find(retData, 2, 7).strBarCode);

        // row-2 labels of ports 4 and 5 against the row-1 label of port 1, in label widths
        List<PositionBox> row2 = Arrays.asList(box(840, 800, Util.getMarkPhyNo(EQ3, 2, 4)),
                box(1080, 800, Util.getMarkPhyNo(EQ3, 2, 5)));
        // Boxes are 120 wide: the row-2 boxes sit 720 and 960 px (6 and 8 widths) right of the
        // row-1 box and 600 px (5 widths) below it, so sqrt(6^2 + 5^2) = 7.8102497 and sqrt(8^2 +
        // 5^2) = 9.4339811, matching the last column, whose first entry is 5.
        List<PositionBox> row1 = Arrays.asList(box(120, 200, Util.getMarkPhyNo(EQ3, 1, 1)));
        double[][] groundtruth = {{0, 6, 8, 10, 12, 5}, {6, 0, 2, 4, 6, 7.8102497}, {8, 2, 0, 2, 4, 9.4339811}};
        assertEquals(0, Util.getDiffSum(row2, row1, groundtruth), 1e-6);
        // Giving the second box order 0 instead of 2 is expected to raise the sum from 0 to 8 +
        // 4.4339811 = 12.4339811.
        row2.get(1).markPhyNo = 0;
        assertEquals(2 * 4 + (9.4339811 - 5), Util.getDiffSum(row2, row1, groundtruth), 1e-6);
    }

    /**
     * Same 120x320 size as the labels Pictures.label draws.
     */
    private static PositionBox box(float x0, float y0, int markPhyNo) {
        PositionBox box = new PositionBox();
        box.x0 = x0;
        box.y0 = y0;
        box.x1 = x0 + 120;
        box.y1 = y0 + 320;
        box.markPhyNo = markPhyNo;
        return box;
    }

    @Test
    public void moreLabelsThanPlugsIsError5() {
        // Only row-1 ports 1 and 3 are plugged, yet all ten marks' labels are drawn, so there are
        // more labels than plugs and code 5 is expected.
        eq3Plugged(1, 3);
        RetData retData = sdk.portPatternRecognition(EQ3, portArray(EQ3), eq3Labels(), false);
        assertEquals(5, retData.iErrCode);
    }

    @Test
    public void eq4GivesCodesToRow1PlugsOnly() {
        // eq4: all row-1 ports plugged, row-2 ports 1 and 2 plugged, 3 and 4 capped.
        Bitmap ports = dark(1156, 868);
        for (int p = 1; p <= 4; p++) {
            port(ports, EQ4, 1, p, PLUG, 0);
            port(ports, EQ4, 2, p, p <= 2 ? PLUG : CAP, 0);
        }
        sdk.start();
        assertTrue(sdk.portPatternRecognition(EQ4, portArray(EQ4), ports, false).bPortFinish);
        Bitmap labels = dark(2016, 1512);
        for (int p = 1; p <= 4; p++) {
            label(labels, 1, p, "EQ4R1P" + p);
        }
        label(labels, 2, 1, "EQ4R2P1");
        label(labels, 2, 2, "EQ4R2P2");
        // cut 190 px off the top: row-1 labels start 10 px below the edge, their padded crops above it
        labels = Bitmap.createBitmap(labels, 0, 190, 2016, 1322);
        RetData retData = sdk.portPatternRecognition(EQ4, portArray(EQ4), labels, false);

        assertEquals(0, retData.iErrCode);
        for (int p = 1; p <= 4; p++) {
            assertEquals("EQ4R1P" + p, find(retData, 1, p).strBarCode);
        }
        // Row-2 port 1 has a plug and a drawn label but gets no code, since eq4 codes go to row 1
        // only.
        assertNull(find(retData, 2, 1).strBarCode);
        assertTrue(retData.bBarFinish);
    }

    @Test
    public void getCodeReadsEveryQrCode() throws Exception {
        // Two 300x300 QR codes side by side on white with 50 px margins; compared as sets because
        // the reader's order is not fixed.
        Bitmap picture = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        String[] texts = {"panel-1 port-A", "panel-2 port-B"};
        for (int i = 0; i < 2; i++) {
            BitMatrix matrix = new QRCodeWriter().encode(texts[i], BarcodeFormat.QR_CODE, 300, 300);
            for (int y = 0; y < 300; y++) {
                for (int x = 0; x < 300; x++) {
                    if (matrix.get(x, y)) {
                        picture.setPixel(50 + 400 * i + x, 50 + y, Color.BLACK);
                    }
                }
            }
        }
        assertEquals(new HashSet<>(Arrays.asList(texts)), new HashSet<>(Arrays.asList(sdk.getCode(picture))));
    }
}
