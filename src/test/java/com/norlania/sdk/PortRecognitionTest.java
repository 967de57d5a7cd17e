/*
 * Checks the port pass of the BdapPRV3 singleton on drawn pictures, whose red, green and blue
 * boxes are read as plug, hole and cap. Covers the template lists logged at init, a single-picture
 * eq3 pass, an eq4 pass spread over two pictures, the session rules behind code 3, the other error
 * codes, and saving to the album. Each test opens its own session with start before calling
 * portPatternRecognition.
 */
package com.norlania.sdk;

import static com.norlania.sdk.Pictures.*;
import static org.junit.Assert.*;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.norlania.sdk.bean.PortInfo;
import com.norlania.sdk.bean.RetData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class PortRecognitionTest {
    private final BdapPRV3 sdk = BdapPRV3.getInstance();

    @Before
    public void setUp() {
        sdk.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void initReadsEveryTemplateList() {
        // init logs each template csv with its size: 6 eq3 lists (view 1 or 2 times plug, hat or
        // hole) of 10 and 6 eq4 lists of 8, so 12 matches.
        int lists = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LSFSDK")) {
            if (item.msg.matches(".*eq3_port_view[12]_all(plug|hat|hole)\\.csv size = 10.*")
                    || item.msg.matches(".*eq4_port_view[12]_all(plug|hat|hole)\\.csv size = 8.*")) {
                lists++;
            }
        }
        assertEquals(12, lists);
    }

    @Test
    public void eq3AllMarksFinishInOnePass() {
        Bitmap picture = dark(1156, 868);
        // Mark states in mark order, e.g. row 1 marks are ports 1, 3, 4, 5, 6.
        int[] states1 = {PLUG, PLUG, HOLE, CAP, PLUG};
        int[] states2 = {PLUG, HOLE, PLUG, CAP, PLUG};
        for (int i = 0; i < 5; i++) {
            port(picture, EQ3, 1, EQ3_ROW1[i], states1[i], 0);
            port(picture, EQ3, 2, EQ3_ROW2[i], states2[i], 0);
        }
        sdk.start();
        // the caller's photo is twice the working size
        RetData retData = sdk.portPatternRecognition(EQ3, portArray(EQ3),
                Bitmap.createScaledBitmap(picture, 2312, 1736, false), false);

        assertEquals(0, retData.iErrCode);
        assertTrue(retData.bPortFinish);
        assertFalse(retData.bBarFinish);
        StringBuilder found = new StringBuilder();
        for (PortInfo portInfo : retData.portInfos) {
            found.append(portInfo.portInfoTemplate.iRow).append(portInfo.portInfoTemplate.iPhyNo)
                    .append(':').append(portInfo.iState).append('/').append(portInfo.portInfoTemplate.iLogicNo).append(' ');
        }
        // States are plug 0, hole 1, cap 2 and 3 for ports with no mark (row-1 port 2, row-2 ports
        // 2 and 3); logic numbers come from portArray as row * 100 + phyNo. Row 1 lists 6 ports,
        // row 2 lists 7.
        assertEquals("11:0/101 12:3/102 13:0/103 14:1/104 15:2/105 16:0/106 "
                + "21:0/201 22:3/202 23:3/203 24:1/204 25:0/205 26:2/206 27:0/207 ", found.toString());
        // Drawn at 100 + 140 * 2 = 380 in the 1156-wide frame: coordinates stay in that frame even
        // though the input was doubled.
        assertEquals(380, find(retData, 1, 3).iPortRectTopX);
        // The annotated picture comes back at the caller's 2312x1736 size.
        assertEquals(2312, retData.bitmapOut.getWidth());
        assertEquals(1736, retData.bitmapOut.getHeight());
    }

    @Test
    public void eq4SecondPictureFinishesAndReplacesUnseenPorts() {
        Bitmap first = dark(1156, 868);
        for (int p = 1; p <= 4; p++) {
            // Row-1 plugs shifted 10 px right; only row-2 port 1 is drawn besides them, so the
            // pass cannot finish.
            port(first, EQ4, 1, p, PLUG, 10);
        }
        port(first, EQ4, 2, 1, HOLE, 0);
        sdk.start();
        RetData retData = sdk.portPatternRecognition(EQ4, portArray(EQ4), first, false);
        assertEquals(0, retData.iErrCode);
        assertFalse(retData.bPortFinish);
        assertEquals(8, retData.portInfos.size());
        // A port not seen yet still appears, with state -1.
        assertEquals(-1, find(retData, 2, 3).iState);

        Bitmap second = dark(1156, 868);
        port(second, EQ4, 1, 1, PLUG, 0);
        port(second, EQ4, 2, 3, CAP, 0);
        retData = sdk.portPatternRecognition(EQ4, portArray(EQ4), second, false);
        assertTrue(retData.bPortFinish);
        assertEquals(2, find(retData, 2, 3).iState);
        assertEquals(203, find(retData, 2, 3).portInfoTemplate.iLogicNo);
        // Port 1 in the second picture is unshifted: 200 + 200 * 0.
        assertEquals(200, find(retData, 1, 1).iPortRectTopX);
        // seen only in the first picture (at 410): re-placed from the view2 list
        assertEquals(400, find(retData, 1, 2).iPortRectTopX);
        // Right edge 400 + 120, the eq4 port width.
        assertEquals(520, find(retData, 1, 2).iPortRectBottomX);
        // Seen in neither picture, so it stays -1 even though the pass is finished.
        assertEquals(-1, find(retData, 2, 4).iState);
    }

    @Test
    public void sessionAnswers3WithoutStartOrAfterBothPasses() {
        // Only holes and caps, no plugs, so a single picture finishes both passes; any further
        // call in that session gets 3, as does a call after end.
        Bitmap holes = dark(1156, 868);
        for (int p = 1; p <= 4; p++) {
            port(holes, EQ4, 1, p, HOLE, 0);
            port(holes, EQ4, 2, p, CAP, 0);
        }
        sdk.start();
        RetData retData = sdk.portPatternRecognition(EQ4, portArray(EQ4), holes, false);
        assertTrue(retData.bPortFinish && retData.bBarFinish);
        assertEquals(3, sdk.portPatternRecognition(EQ4, portArray(EQ4), holes, false).iErrCode);

        sdk.start();
        sdk.end();
        assertEquals(3, sdk.portPatternRecognition(EQ4, portArray(EQ4), holes, false).iErrCode);
    }

    @Test
    public void errorsTheCodeChecks() {
        sdk.start();
        // An unknown device type gives 4, a null picture 1, and a picture with no detected port 2.
        assertEquals(4, sdk.portPatternRecognition("FiberhomeDP461X", portArray(EQ3), dark(1156, 868), false).iErrCode);
        assertEquals(1, sdk.portPatternRecognition(EQ3, portArray(EQ3), null, false).iErrCode);
        assertEquals(2, sdk.portPatternRecognition(EQ3, portArray(EQ3), dark(1156, 868), false).iErrCode);
    }

    @Test
    public void saveToAlbumWritesTheAnnotatedPictureToMediaStore() throws Exception {
        Bitmap picture = dark(1156, 868);
        port(picture, EQ4, 1, 1, PLUG, 0);
        sdk.start();
        // Saving is requested here; the query expects exactly one image, 1156 wide like the input,
        // and one path handed to the media scanner.
        sdk.portPatternRecognition(EQ4, portArray(EQ4), picture, true);

        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(images, new String[]{MediaStore.Images.Media._ID}, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver()
                    .openInputStream(Uri.withAppendedPath(images, cursor.getString(0)))) {
                assertEquals(1156, BitmapFactory.decodeStream(in).getWidth());
            }
        }
        assertEquals(1, ShadowMediaScannerConnection.getSavedPaths().size());
    }
}
