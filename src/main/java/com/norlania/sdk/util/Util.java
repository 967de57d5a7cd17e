/*
 * Holds the per-device-type numbering rules for panel ports and helpers built on them. Two device
 * type strings are recognized: one with 13 ports and 10 bar code marks over two rows, and one with
 * 8 ports and 4 marks in rows of four; any other type yields -1. getRow, getPhyNo and getMarkNo
 * convert between a mark index and its row and physical port, and getLogicNo looks up logical
 * numbers in a template array. addPortData uses these to pad a detected port list to the full port
 * count, sorted by row and then port. getDiffSum scores box positions against a distance table,
 * and getColor picks drawing colors.
 */
package com.norlania.sdk.util;

import android.graphics.Color;

import com.norlania.sdk.PositionBox;
import com.norlania.sdk.bean.PortInfo;
import com.norlania.sdk.bean.PortInfoTemplate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * 工具类
 */
public class Util {

    /**
     * 19 RGB entries; getColor picks one at random.
     */
    public static int[][] colors = new int[][]{
            {244, 67, 54},
            {233, 30, 99},
            {156, 39, 176},
            {103, 58, 183},
            {63, 81, 181},
            {33, 150, 243},
            {3, 169, 244},
            {0, 188, 212},
            {0, 150, 136},
            {76, 175, 80},
            {139, 195, 74},
            {205, 220, 57},
            {255, 235, 59},
            {255, 193, 7},
            {255, 152, 0},
            {255, 87, 34},
            {121, 85, 72},
            {158, 158, 158},
            {96, 125, 139},
    };

    /**
     * A new Random on every call; each palette entry is equally likely and alpha is always fully
     * opaque.
     */
    public static int getColor() {
        Random r = new Random();
        int index = r.nextInt(colors.length);
        return Color.argb(255, colors[index][0], colors[index][1], colors[index][2]);
    }

    /**
     * 获取给定参数的默认端口个数
     * @param strDevType 设备类型
     * @return 端口个数，未知类型为-1
     */
    public static int getTotalPortCount( String strDevType) {
        // addPortData loops over exactly this many positions for each type.
        if ("FiberhomeDP461A(S)65534".equals(strDevType)) {
            return 13;
        } else if ("FiberhomeDP461D(G)65535".equals(strDevType)) {
            return 8;
        } else {
            return -1;
        }
    }
    /**
     * 获取给定参数的默认条码个数
     * @param strDevType 设备类型
     * @return 条码个数，未知类型为-1
     */
    public static int getBarCodeCount( String strDevType) {
        // The first type has 10 marks for 13 ports because three positions carry no mark (see
        // getPhyNo and addPortData).
        if ("FiberhomeDP461A(S)65534".equals(strDevType)) {
            return 10;
        } else if ("FiberhomeDP461D(G)65535".equals(strDevType)) {
            return 4;
        } else {
            return -1;
        }
    }

    /**
     * 获取行数信息
     * @param strDevType 设备类型
     * @param markNo 标识号
     * @return 行号，无对应为-1
     */
    public static  int getRow(String strDevType,int markNo){
        // First type: marks 1–5 lie on row 1 and 6–10 on row 2; any other mark falls through to
        // -1.
        if("FiberhomeDP461A(S)65534".equals(strDevType)){
            switch (markNo){
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    return 1;
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                    return 2;
            }
        }else if("FiberhomeDP461D(G)65535".equals(strDevType)){
            // Rows of four: mark 5 gives 4/4+1 = 2. The mark is not range-checked, so 9 gives row
            // 3.
            return (markNo - 1)/4 + 1;
        }
        return -1;
    }
    /**
     * 获取物理端口
     * @param strDevType 设备类型
     * @param markNo 标识号
     * @return 物理端口号，无对应为-1
     */
    public static int getPhyNo(String strDevType, int markNo) {
        // The first type skips physical port 2 on both rows and port 3 on row 2: marks 1–5 map to
        // 1,3,4,5,6 and marks 6–10 to 1,4,5,6,7, and any other mark stays -1. The second type
        // cycles 1–4, so mark 6 gives 2.
        int physicalNo = -1;
        if ("FiberhomeDP461A(S)65534".equals(strDevType)) {
            switch (markNo) {
                case 1:
                case 6:
                    physicalNo = 1;
                    break;
                case 2:
                    //第一行第二个标识跳过2口，对应物理端口3
                    physicalNo = 3;
                    break;
                case 3:
                case 7:
                    physicalNo = 4;
                    break;
                case 4:
                case 8:
                    physicalNo = 5;
                    break;
                case 5:
                case 9:
                    physicalNo = 6;
                    break;
                case 10:
                    physicalNo = 7;
                    break;
            }
        } else if ("FiberhomeDP461D(G)65535".equals(strDevType)) {
            //默认4个一行，第1/5/9个对应1，第2/6/10个对应2，第3/7/11个对应3，第4/8/12个对应4
            physicalNo = (markNo - 1) % 4 + 1;
        }
        return physicalNo;
    }

    /**
     * 获取物理端口显示
     * @param strDevType 设备类型
     * @param row 行号
     * @param physicalNo 物理端口号
     * @return 显示序号，未知类型为-1
     */
    public static int getMarkPhyNo(String strDevType, int row, int physicalNo){
        // Defined only for the first type. Port 1 shows as 0, and other ports drop the skipped
        // positions: row 1 port 3 gives 1, and row 2 port 4 also gives 1.
        if("FiberhomeDP461A(S)65534".equals(strDevType)){
            if (physicalNo== 1) {
                return 0;
            } else {
                return row == 1 ? physicalNo - 2 : physicalNo - 3;
            }
        }
        return -1;
    }


    /**
     * 根据行号和物理端口号获取标识号，无对应为-1
     * */
    public static int getMarkNo( String strDevType,int iRow,int iNo) {
        // Inverse of getRow and getPhyNo for the first type. Any row other than 1 is treated as
        // row 2, and a skipped port such as row 1 port 2 returns -1.
        if("FiberhomeDP461A(S)65534".equals(strDevType)){
            if (iRow == 1) {
                switch (iNo) {
                    case 1:
                        return 1;
                    case 3:
                        return 2;
                    case 4:
                        return 3;
                    case 5:
                        return 4;
                    case 6:
                        return 5;
                }
            } else {
                switch (iNo) {
                    case 1:
                        return 6;
                    case 4:
                        return 7;
                    case 5:
                        return 8;
                    case 6:
                        return 9;
                    case 7:
                        return 10;
                }
            }
        }else if("FiberhomeDP461D(G)65535".equals(strDevType)){
            // Rows of four: row 2, port 3 gives 4+3 = 7; the inputs are not range-checked.
            return (iRow - 1) * 4 + iNo;
        }
        return -1;
    }


    /**
     * Returns the logical number of the first template entry that matches both row and physical
     * port; a null array or no match gives -1.
     */
    public static int getLogicNo( PortInfoTemplate[] portArrayIn,int iRow, int iPhyNo ) {
        int iLogicNo = -1;
        if (portArrayIn != null) {
            for (PortInfoTemplate portInfo : portArrayIn) {
                if (portInfo.iRow == iRow && portInfo.iPhyNo == iPhyNo) {
                    iLogicNo = portInfo.iLogicNo;
                    return iLogicNo;
                }
            }
        }
        return iLogicNo;
    }

    /**
     * 按行号、物理端口号排序
     * @param portInfos 待排序数据
     */
    public static  void sortList(ArrayList<PortInfo> portInfos){
        // Sorts in place by row, then by physical port, and every element needs a non-null
        // portInfoTemplate. Collections.sort is stable, so equal pairs keep their relative order.
        Collections.sort(portInfos, new Comparator<PortInfo>() {
            @Override
            public int compare(PortInfo portInfo, PortInfo t1) {
                if (portInfo.portInfoTemplate.iRow < t1.portInfoTemplate.iRow) {
                    return -1;
                } else if (portInfo.portInfoTemplate.iRow > t1.portInfoTemplate.iRow) {
                    return 1;
                } else {
                    return Integer.compare(portInfo.portInfoTemplate.iPhyNo, t1.portInfoTemplate.iPhyNo);
                }
            }
        });
    }

    /**
     * 添加端口信息
     * @param strDevType 设备类型
     * @param portArrayIn 端口基础信息
     * @param portInfos 待补充数据
     */
    public static void addPortData(String strDevType, PortInfoTemplate[] portArrayIn, ArrayList<PortInfo> portInfos) {
        // Sorts first, then checks each expected row/port pair and appends a placeholder for every
        // pair missing from the list. It re-sorts after each append so the list stays ordered.
        // Existing entries, including duplicates, are left as they are, and an unknown device type
        // leaves the list only sorted.
        sortList(portInfos);
        if ("FiberhomeDP461A(S)65534".equals(strDevType)) {
            //容错
            for (int i = 0; i < getTotalPortCount(strDevType); i++) {
                int iRow;
                int iPhyNo;
                // Index 0–5 is row 1, ports 1–6, and index 6–12 is row 2, ports 1–7; for example,
                // i=8 gives row 2, port 3.
                iRow = i < 6 ? 1 : 2;
                iPhyNo = i < 6 ? i + 1 : i + 1 - 6;
                boolean isHave = false;
                for (PortInfo portInfo : portInfos) {
                    if (portInfo.portInfoTemplate.iRow == iRow && portInfo.portInfoTemplate.iPhyNo == iPhyNo) {
                        isHave = true;
                        break;
                    }
                }

                if (!isHave) {
                    PortInfo portInfo = new PortInfo();
                    //如果为空，value为-1,且为单独加上的默认值，状态为无包材
                    if ((iRow == 1 && iPhyNo == 2)
                            || (iRow == 2 && iPhyNo == 2)
                            || (iRow == 2 && iPhyNo == 3)) {
                        // The three unmarked positions (row 1 port 2, row 2 ports 2 and 3) are
                        // filled with state 3, and any other missing port gets -1.
                        portInfo.iState = 3;
                    } else {
                        portInfo.iState = -1;
                    }
                    portInfo.portInfoTemplate = new PortInfoTemplate();
                    portInfo.portInfoTemplate.iPanelFlag = 1;
                    portInfo.portInfoTemplate.iRow = iRow;
                    portInfo.portInfoTemplate.iPhyNo  = iPhyNo;
                    // The panel flag is fixed to 1, and the logical number stays -1 when no
                    // supplied template matches.
                    portInfo.portInfoTemplate.iLogicNo = getLogicNo( portArrayIn,iRow, iPhyNo);

                    portInfos.add(portInfo);
                    sortList(portInfos);
                }
            }
        } else if ("FiberhomeDP461D(G)65535".equals(strDevType)) {
            sortList(portInfos);
            //容错
            for (int i = 0; i < getTotalPortCount(strDevType); i++) {
                // Two rows of four: i=5 gives row 2, port 2.
                int iRow = i/4+1;
                int iPhyNo = i%4 + 1;

                boolean isHave = false;
                for (PortInfo portInfo : portInfos) {
                    if (portInfo.portInfoTemplate.iRow == iRow && portInfo.portInfoTemplate.iPhyNo == iPhyNo) {
                        isHave = true;
                        break;
                    }
                }

                if (!isHave) {
                    PortInfo portInfo = new PortInfo();
                    //如果为空，value为-1
                    portInfo.iState = -1;
                    portInfo.portInfoTemplate = new PortInfoTemplate();
                    portInfo.portInfoTemplate.iPanelFlag = 1;
                    portInfo.portInfoTemplate.iRow = iRow;
                    portInfo.portInfoTemplate.iPhyNo  = iPhyNo;
                    portInfo.portInfoTemplate.iLogicNo = getLogicNo( portArrayIn,iRow, iPhyNo);

                    portInfos.add(portInfo);
                    sortList(portInfos);
                }
            }
        }
    }

    /**
     * Compares pairwise distances between predicted boxes with a table of expected distances and
     * returns the summed absolute error. Each box in listA is paired with every box in listA,
     * itself included (giving a predicted distance of 0), and with every box in listB. For listB,
     * the second table index is its markPhyNo plus 5. An empty listA gives 0.
     */
    public static double getDiffSum(List<PositionBox> listA, List<PositionBox> listB, double[][] groundtruth) {

        // 平均框宽，用于距离归一化
        float size = 0;
        for(PositionBox l:listA){
            size+= l.x1-l.x0;
        }
        for(PositionBox l:listB){
            size+= l.x1-l.x0;
        }

        // Mean box width over both lists is the distance unit: widths 40 and 60 give size 50.
        size/=(listA.size() + listB.size());

        double diffSum = 0;

        for(int i=0; i<listA.size(); i++)
        {
            for(int j=0; j<listA.size(); j++)
            {
                double predict = Math.abs(listA.get(i).x0-listA.get(j).x0);
                double y= Math.abs(listA.get(i).y0-listA.get(j).y0);

                // Euclidean distance between top-left corners, divided by the mean width: dx=30
                // and dy=40 give 50, and with size 50 that becomes 1.0.
                predict = Math.sqrt(predict*predict + y*y)/size;

                // markPhyNo values must be valid indices into groundtruth, including the +5 offset
                // for B.
                double gt = groundtruth[listA.get(i).markPhyNo][listA.get(j).markPhyNo];

                // Each pair adds its absolute error, so a pair counted in both orders within listA
                // adds its error twice.
                diffSum += Math.abs(predict-gt);
            }

            for(int k=0; k<listB.size(); k++)
            {
                double predict = Math.abs(listA.get(i).x0-listB.get(k).x0);
                double y= Math.abs(listA.get(i).y0-listB.get(k).y0);

                predict = Math.sqrt(predict*predict + y*y)/size;

                double gt = groundtruth[listA.get(i).markPhyNo][listB.get(k).markPhyNo+5];

                diffSum += Math.abs(predict-gt);
            }
        }

        return diffSum;

    }
}
