/*
 * Runs the library the way a host app would, driven by system properties: device type, a comma
 * list of image paths, a save flag and a QR picture path. One session runs over all images in
 * order, printing each result's flags, counts and ports and writing the annotated picture next to
 * its source as a PNG. After end, it lists gallery entries when saving was on, then prints the
 * codes read from the QR picture.
 */
package com.norlania.sdk.example;

import android.app.Application;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.norlania.sdk.BdapPRV3;
import com.norlania.sdk.bean.PortInfo;
import com.norlania.sdk.bean.PortInfoTemplate;
import com.norlania.sdk.bean.RetData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * What a host app does with the library, run under Robolectric:
 * mvn -q test -Dtest=PortRecognitionExample -Ddevice='FiberhomeDP461A(S)65534' -Dimages=a.png,b.png
 * [-Dsave=true] [-Dqr=picture.png]
 */
@RunWith(RobolectricTestRunner.class)
public class PortRecognitionExample {

    @Test
    public void run() throws Exception {
        // Sends Robolectric's log to stdout so library messages, such as template list sizes, are
        // printed.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        BdapPRV3 sdk = BdapPRV3.getInstance();
        sdk.init(app);

        String device = System.getProperty("device", "FiberhomeDP461A(S)65534");
        boolean save = Boolean.getBoolean("save");
        // every port of both device types with a logic number: row * 100 + physical number
        PortInfoTemplate[] portArray = new PortInfoTemplate[14];
        for (int i = 0; i < portArray.length; i++) {
            portArray[i] = new PortInfoTemplate();
            portArray[i].iRow = i / 7 + 1;
            portArray[i].iPhyNo = i % 7 + 1;
            portArray[i].iLogicNo = portArray[i].iRow * 100 + portArray[i].iPhyNo;
        }

        sdk.start();
        String images = System.getProperty("images", "");
        // An empty property means no images; splitting "" would give one empty path.
        for (String path : images.isEmpty() ? new String[0] : images.split(",")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            // The literal path "null" sends a null picture, which gives error 1.
            Bitmap picture = "null".equals(path) ? null : BitmapFactory.decodeFile(path, options);
            RetData retData = sdk.portPatternRecognition(device, portArray, picture, save);
            System.out.println(path + ": iErrCode=" + retData.iErrCode
                    + " bPortFinish=" + retData.bPortFinish + " bBarFinish=" + retData.bBarFinish
                    + " portCount=" + retData.portCount + " barCount=" + retData.barCount);
            for (PortInfo portInfo : retData.portInfos) {
                System.out.println("  " + portInfo);
            }
            if (retData.bitmapOut != null) {
                // Replaces the last extension: "a.png" becomes "a-out.png"; "dir.v/img" has none
                // after the slash and becomes "dir.v/img-out.png".
                try (OutputStream out = new FileOutputStream(path.replaceAll("\\.[^./]*$", "") + "-out.png")) {
                    retData.bitmapOut.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
        }
        sdk.end();

        if (save) {
            Uri gallery = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            try (Cursor cursor = app.getContentResolver().query(gallery,
                    new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME}, null, null, null)) {
                // Prints every gallery entry's uri, display name and byte size.
                while (cursor.moveToNext()) {
                    Uri image = Uri.withAppendedPath(gallery, cursor.getString(0));
                    try (ParcelFileDescriptor file = app.getContentResolver().openFileDescriptor(image, "r")) {
                        System.out.println("gallery: " + image + " " + cursor.getString(1) + " " + file.getStatSize() + " bytes");
                    }
                }
            }
        }
        String qr = System.getProperty("qr");
        if (qr != null) {
            System.out.println("QR codes: " + Arrays.toString(sdk.getCode(BitmapFactory.decodeFile(qr))));
        }
    }
}
