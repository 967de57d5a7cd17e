/*
 * Result of one recognition call: error code, device type, port- and barcode-pass progress with
 * counts, per-port info and the annotated picture.
 */
package com.norlania.sdk.bean;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * 识别结果
 */
public class RetData {
    /**
     * Starts at 0, so a result reports success unless a check sets another code.
     */
    public int iErrCode = 0;//错误码(0:成功 1:图片为空 2:未检测到端口 3:未调用start 4:设备类型错误 5:条码数量不匹配)
    public String strDevType;//设备类型
    public boolean bPortFinish;//端口识别完成
    public boolean bBarFinish;//条码识别完成
    public int portCount;//端口识别次数
    public int barCount;//条码识别次数
    public int matchCode;//匹配码
    public ArrayList<PortInfo> portInfos = new ArrayList<>();//端口信息
    /**
     * Tests find it sized like the caller's picture, not the working frame.
     */
    public Bitmap bitmapOut;//标注后的图片

    @Override
    public String toString() {
        return "RetData{" +
                "iErrCode=" + iErrCode +
                ", strDevType='" + strDevType +
                ", bPortFinish=" + bPortFinish +
                ", bBarFinish=" + bBarFinish +
                ", portCount=" + portCount +
                ", barCount=" + barCount +
                ", matchCode=" + matchCode +
                ", portInfos=" + portInfos +
                '}';
    }
}
