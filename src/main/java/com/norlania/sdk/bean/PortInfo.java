package com.norlania.sdk.bean;

/**
 * 端口信息
 */
public class PortInfo {
    public PortInfoTemplate portInfoTemplate; //端口信息
    /**
     * Codes other than those listed are never set; addPortData only assigns -1 or 3 to ports it
     * fills in.
     */
    public int iState = -1;//端口状态(-1:无状态 0：自动脱 1：已使用无自动脱 2：空闲 3：无包材 )
    public String strBarCode = null;//端口条码
    //端口位置信息
    public int iPortRectTopX;
    public int iPortRectTopY;
    public int iPortRectBottomX;
    public int iPortRectBottomY;
    /**
     * -1 in iBarCodeRectTopX means no barcode box was found; drawBoxRects checks only this field
     * before using all four.
     */
    public int iBarCodeRectTopX = -1;//条码位置
    public int iBarCodeRectTopY = -1;
    public int iBarCodeRectBottomX = -1;
    public int iBarCodeRectBottomY = -1;
    /**
     * Not included in toString.
     */
    public boolean portChanged;//端口变化


    @Override
    public String toString() {
        return "PortInfo{" +
                "portInfoTemplate=" + portInfoTemplate +
                ", iState=" + iState +
                ", strBarCode='" + strBarCode +
                ", iPortRectTopX=" + iPortRectTopX +
                ", iPortRectTopY=" + iPortRectTopY +
                ", iPortRectBottomX=" + iPortRectBottomX +
                ", iPortRectBottomY=" + iPortRectBottomY +
                ", iBarCodeRectTopX=" + iBarCodeRectTopX +
                ", iBarCodeRectTopY=" + iBarCodeRectTopY +
                ", iBarCodeRectBottomX=" + iBarCodeRectBottomX +
                ", iBarCodeRectBottomY=" + iBarCodeRectBottomY +
                '}';
    }
}
