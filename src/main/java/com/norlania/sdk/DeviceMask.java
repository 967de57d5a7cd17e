package com.norlania.sdk;

/**
 * 设备检测结果，由 Devices.detectdevices 返回
 */
public class DeviceMask {
    public int label; // 类别(0:背景 1:插头 2:空孔 3:防尘帽)
    // 检测框位置
    public float left;
    public float top;
    public float right;
    public float bottom;

    /**
     * Port state of the mask's label: plug 0, hole 1, cap 2.
     */
    public int getState() {
        // Label 0 (background) gives -1. Other labels are not range-checked, so 1 gives 0, 2 gives
        // 1 and 3 gives 2.
        return label - 1;
    }

    @Override
    public String toString() {
        return "DeviceMask{" +
                "label=" + label +
                ", left=" + left +
                ", top=" + top +
                ", right=" + right +
                ", bottom=" + bottom +
                '}';
    }
}
