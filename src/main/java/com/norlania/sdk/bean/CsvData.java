/*
 * Bounds of one port's template box, as left, top, right and bottom.
 */
package com.norlania.sdk.bean;

/**
 * 端口模板框
 */
public class CsvData {
    public float left;
    public float top;
    public float right;
    public float bottom;
}
