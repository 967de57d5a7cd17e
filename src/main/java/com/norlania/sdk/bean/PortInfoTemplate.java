/*
 * Holds a port's place in the panel layout (panel flag, row, physical and logical number) plus a
 * match score; -1 marks an unset number, and toString prints the values comma-separated in braces.
 */
package com.norlania.sdk.bean;

/**
 * 端口模板信息
 */
public class PortInfoTemplate {
    public int iPanelFlag = -1;//面板信息
    public int iRow = -1; //行信息
    public int iPhyNo = -1;// 物理端口信息
    public int iLogicNo = -1; // 端口逻辑信息
    public float curMatch = 0; // 当前匹配度

    @Override
    public String toString() {
        return "{" +
                iPanelFlag +
                "," + iRow +
                "," + iPhyNo +
                "," + iLogicNo +
                "," + curMatch +
                '}';
    }
}
