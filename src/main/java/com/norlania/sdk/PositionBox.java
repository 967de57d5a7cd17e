/*
 * Barcode label box found in a picture: corner coordinates in that picture's pixels, the decoded
 * text, and the mark row and in-row order that Util.getMarkPhyNo gives.
 */
package com.norlania.sdk;

/**
 * 条码检测框，由 CodePosition.detect 返回
 */
public class PositionBox {
    // 左上角
    public float x0;
    public float y0;
    // 右下角
    public float x1;
    public float y1;
    public String code; // 条码内容，未识别为null
    public int markRow; // 标定行(0:第一行 1:第二行)
    /**
     * Zero-based order of the label within its row, e.g. eq3 row 2 port 5 is mark 8, so (8 - 1) %
     * 5 = 2.
     */
    public int markPhyNo; // 标定物理端口显示序号

    @Override
    public String toString() {
        return "PositionBox{" +
                "x0=" + x0 +
                ", y0=" + y0 +
                ", x1=" + x1 +
                ", y1=" + y1 +
                ", code='" + code +
                ", markRow=" + markRow +
                ", markPhyNo=" + markPhyNo +
                '}';
    }
}
