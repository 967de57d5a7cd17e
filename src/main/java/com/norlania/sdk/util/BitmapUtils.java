/*
 * Scales bitmaps and saves them as JPEG images into the device's shared picture collection.
 * setImgSize stretches an image to an exact width and height. saveBitmap2Gallery creates a picture
 * folder and inserts a MediaStore image row. It writes the JPEG through the stream that row
 * returns, then asks the media scanner to index the file path it built.
 */
package com.norlania.sdk.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class BitmapUtils {

    public static final String PIC_DIR_NAME = "wyyyPhotos";
    /**
     * 放大缩小图片
     *
     * @param bm 原始图片
     * @param newWidth 目标宽度
     * @param newHeight 目标高度
     * @return 缩放后的图片
     */
    public static Bitmap setImgSize(Bitmap bm,final int newWidth,final int newHeight){
        // 获得图片的宽高
        int width = bm.getWidth();
        int height = bm.getHeight();
        // 计算缩放比例
        float scaleWidth = ((float) newWidth) / width;
        // Width and height scale independently, so the aspect ratio is not kept: 1000x500 to
        // 500x500 gives factors 0.5 and 1.0.
        float scaleHeight = ((float) newHeight) / height;
        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // 得到新的图片
        Bitmap newbm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix,
                true);
        return newbm;
    }
    public static void saveBitmap2Gallery(Context context, final String fileName, Bitmap bitmap) {
        // The folder sits under the public Pictures directory; mkdirs returns false when it
        // already exists, and that result is only logged.
        File mPicDir = new File(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), PIC_DIR_NAME);
        OutputStream out = null;
        String[] pathArray = null;
        String[] typeArray = null;
        try {
            boolean isMk = mPicDir.mkdirs();
            Log.d("ImageUtils ", "isMk = " + isMk);
            File mPicFile = new File(mPicDir, fileName+".jpg");
            final String mPicPath = mPicFile.getAbsolutePath();
            Log.d("ImageUtils ", "mPicPath = " + mPicPath);

            // The path and type arrays are only used for the media scan; the scan runs only once a
            // stream has been opened.
            pathArray = new String[]{
                    mPicFile.getAbsolutePath(),
            };
            typeArray = new String[]{
                    "image/jpeg"
            };

            ContentValues values = new ContentValues();
            ContentResolver resolver = context.getContentResolver();
            // The display name is fileName without the .jpg extension, and DATE_TAKEN is the
            // current time in milliseconds stored as text.
            values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis() + "");

            // The JPEG bytes go to the MediaStore entry created here, not to the file object
            // above; if insert returns null, nothing is written and no scan happens.
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                out = resolver.openOutputStream(uri);
                // Quality 100 is the highest JPEG setting.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                Log.d("ImageUtils ", "compress");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Flush and close run even after an exception, but only when a stream was opened.
            // Every failure is printed rather than thrown, so callers get no signal of success or
            // failure.
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                    Log.d("ImageUtils", "finally close");

                    // The scan is asynchronous, and its callback only logs the scanned path.
                    MediaScannerConnection.scanFile(context, pathArray, typeArray,
                            new MediaScannerConnection.OnScanCompletedListener() {

                                @Override
                                public void onScanCompleted(String s, Uri uri) {
                                    Log.d("ImageUtils", "onScanCompleted  s->" + s);
                                }
                            });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


}
