/*
 * Singleton SDK entry point that recognises the fibre ports on two supported panel types in
 * photos, and then reads the barcodes on plugged ports. init loads the detector models, the
 * per-view template boxes and a ground-truth table from the app's assets. A session opens with
 * start and closes with end. Between them, each portPatternRecognition call reuses the same
 * RetData, so repeated calls form a state machine. The first one or two calls find ports by
 * matching detected masks to template boxes by overlap. Later calls detect barcode boxes and pair
 * them with plugged ports, returning an annotated bitmap each time.
 */
package com.norlania.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.norlania.sdk.bean.CsvData;
import com.norlania.sdk.bean.PortInfo;
import com.norlania.sdk.bean.PortInfoTemplate;
import com.norlania.sdk.bean.RetData;
import com.norlania.sdk.qrcode.QRCodeDecoder;
import com.norlania.sdk.util.BarCodeUtil;
import com.norlania.sdk.util.BitmapUtils;
import com.norlania.sdk.util.LogUtil;
import com.norlania.sdk.util.Util;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * description: core class
 */
@SuppressWarnings("WeakerAccess")
public class BdapPRV3 {
    /**
     * Application context kept from init; asset loading and saving to the gallery need it, so init
     * must run before any recognition call.
     */
    private Context mContext;
    /**
     * Lazily created shared instance; all callers share its session state and template lists.
     */
    private static BdapPRV3 instance = null;

    private BdapPRV3() {
    }

    /**
     * Synchronized, so concurrent first calls create only one instance. The recognition methods
     * themselves are not synchronized and share retData.
     */
    public static synchronized BdapPRV3 getInstance() {
        if (instance == null) {
            instance = new BdapPRV3();
        }
        return instance;
    }

    // DecimalFormat
    private DecimalFormat format = new DecimalFormat("0.0000000");

    // Data Structure
    private RetData retData;
    /**
     * Masks from the most recent port-detection pass, overwritten on each call that runs the port
     * phase.
     */
    private DeviceMask[] deviceMasks;
    /**
     * Barcode boxes from the most recent barcode pass; set to an empty array when detection finds
     * nothing, so later code can iterate it without a null check.
     */
    private PositionBox[] positionBoxes;

    // detection thresholds
    private double threshold = 0.4f;
    /**
     * Passed to CodePosition.detect together with threshold in the barcode phase.
     */
    private double nms_threshold = 0.45f;

    /**
     * Loads both detectors, all twelve template lists and the ground-truth table; every asset is
     * read again if init is called a second time.
     */
    public void init(Context context) {
        mContext = context;
        Devices.init(mContext.getAssets(), false);
        CodePosition.init(mContext.getAssets(), false);

        // Template lists are keyed by panel type (eq3 for the A(S) device, eq4 for the other), by
        // view (view1 for the first port pass, view2 for later ones) and by port appearance (plug,
        // hat, hole).
        eq3view1allPlug = readCsv("eq3_port_view1_allplug.csv");
        eq3view1allHat = readCsv("eq3_port_view1_allhat.csv");
        eq3view1allHole = readCsv("eq3_port_view1_allhole.csv");

        eq3view2allPlug = readCsv("eq3_port_view2_allplug.csv");
        eq3view2allHat = readCsv("eq3_port_view2_allhat.csv");
        eq3view2allHole = readCsv("eq3_port_view2_allhole.csv");

        eq4view1allPlug = readCsv("eq4_port_view1_allplug.csv");
        eq4view1allHat = readCsv("eq4_port_view1_allhat.csv");
        eq4view1allHole = readCsv("eq4_port_view1_allhole.csv");

        eq4view2allPlug = readCsv("eq4_port_view2_allplug.csv");
        eq4view2allHat = readCsv("eq4_port_view2_allhat.csv");
        eq4view2allHole = readCsv("eq4_port_view2_allhole.csv");

        // Fills the shared groundtruth array used later by Util.getDiffSum when guessing which
        // row-2 barcodes are missing.
        readGroundTruth("groundtruth.csv");
    }

    // port template boxes read from csv
    private ArrayList<CsvData> eq3view1allPlug;
    /**
     * Each list holds template boxes in file row order; a port's mark number is its 1-based
     * position in the list.
     */
    private ArrayList<CsvData> eq3view1allHat;
    private ArrayList<CsvData> eq3view1allHole;

    private ArrayList<CsvData> eq3view2allPlug;
    private ArrayList<CsvData> eq3view2allHat;
    private ArrayList<CsvData> eq3view2allHole;

    private ArrayList<CsvData> eq4view1allPlug;
    private ArrayList<CsvData> eq4view1allHat;
    private ArrayList<CsvData> eq4view1allHole;

    private ArrayList<CsvData> eq4view2allPlug;
    private ArrayList<CsvData> eq4view2allHat;
    private ArrayList<CsvData> eq4view2allHole;

    /**
     * Parses one asset CSV into boxes. If the asset cannot be opened or read, the IO error is only
     * logged and the method returns whatever was collected, usually an empty list.
     */
    private ArrayList<CsvData> readCsv(String fileName) {
        ArrayList<CsvData> csvDataList = new ArrayList<>();
        try {
            InputStreamReader inputReader = new InputStreamReader(mContext
                    .getResources().getAssets().open(fileName));
            BufferedReader reader = new BufferedReader(inputReader);
            // The first record is taken as the header and skipped; header case is ignored and
            // cells are trimmed.
            CSVParser csvParser = new CSVParser(reader, CSVFormat.DEFAULT
                    .withFirstRecordAsHeader().withIgnoreHeaderCase().withTrim());
            List<CSVRecord> csvRecords = csvParser.getRecords();
            csvParser.close();
            // Column 0 is not read; columns 1 to 4 give left, top, right and bottom as integers.
            for (int i = 0; i < csvRecords.size(); i++) {
                CsvData csvData = new CsvData();
                // Integer.parseInt throws NumberFormatException on a non-integer cell. Only IO
                // exceptions are caught here, so such an exception leaves init.
                csvData.left = Integer.parseInt(csvRecords.get(i).get(1));
                csvData.top = Integer.parseInt(csvRecords.get(i).get(2));
                csvData.right = Integer.parseInt(csvRecords.get(i).get(3));
                csvData.bottom = Integer.parseInt(csvRecords.get(i).get(4));
                csvDataList.add(csvData);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            LogUtil.error(e.toString());
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.error(e.toString());
        }
        LogUtil.debug(fileName + " size = " + csvDataList.size());
        // The list is never null, so the matching loop can always call size on it.
        return csvDataList;
    }

    // groundtruth
    private double[][] groundtruth = new double[5][10];

    /**
     * Copies columns 1 to 10 of each data row into the matching row of groundtruth. The array is
     * fixed at 5 by 10, so the file can hold at most five data rows.
     */
    private void readGroundTruth(String fileName) {
        try {
            InputStreamReader inputReader = new InputStreamReader(mContext
                    .getResources().getAssets().open(fileName));
            BufferedReader reader = new BufferedReader(inputReader);
            CSVParser csvParser = new CSVParser(reader, CSVFormat.DEFAULT
                    .withFirstRecordAsHeader().withIgnoreHeaderCase().withTrim());
            List<CSVRecord> csvRecords = csvParser.getRecords();
            csvParser.close();
            // Rows the file does not supply keep their initial zero values.
            for (int i = 0; i < csvRecords.size(); i++) {
                groundtruth[i][0] = Double.parseDouble(csvRecords.get(i).get(1));
                groundtruth[i][1] = Double.parseDouble(csvRecords.get(i).get(2));
                groundtruth[i][2] = Double.parseDouble(csvRecords.get(i).get(3));
                groundtruth[i][3] = Double.parseDouble(csvRecords.get(i).get(4));
                groundtruth[i][4] = Double.parseDouble(csvRecords.get(i).get(5));
                groundtruth[i][5] = Double.parseDouble(csvRecords.get(i).get(6));
                groundtruth[i][6] = Double.parseDouble(csvRecords.get(i).get(7));
                groundtruth[i][7] = Double.parseDouble(csvRecords.get(i).get(8));
                groundtruth[i][8] = Double.parseDouble(csvRecords.get(i).get(9));
                groundtruth[i][9] = Double.parseDouble(csvRecords.get(i).get(10));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            LogUtil.error(e.toString());
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.error(e.toString());
        }
    }

    // public method
    public void start() {
        // A fresh RetData is the session state that portPatternRecognition reads and advances; a
        // second start call discards any progress made so far.
        retData = new RetData();
    }

    /**
     * After end, portPatternRecognition answers with error 3 until start is called again.
     */
    public void end() {
        retData = null;
    }

    /**
     * Runs one step of the session and returns the shared RetData. Error codes: 0 for a completed
     * step, 1 for a null bitmap, 2 when no device mask is found, 3 when there is no open session
     * or it has already finished, 4 for an unsupported device, and 5 when barcode boxes cannot be
     * paired with ports. The port phase runs until bPortFinish is set; after that the barcode
     * phase runs until bBarFinish is set.
     */
    public RetData portPatternRecognition(String strDevType, PortInfoTemplate[] portArray, Bitmap bitmapIn, boolean bSaveToAlbum) {
        // Both flags set means the session is done. Any call after that, or any call without
        // start, falls to the final else.
        if (retData != null
                && (!retData.bPortFinish || !retData.bBarFinish)) {
            // Only these two exact device strings are accepted; the first selects the eq3
            // templates and the second selects eq4 throughout.
            if (!"FiberhomeDP461A(S)65534".equals(strDevType)
                    && !"FiberhomeDP461D(G)65535".equals(strDevType)) {
                // illegal device
                LogUtil.error("illegal device");
                // An unsupported device returns early without changing any progress flag.
                retData.iErrCode = 4;
                return retData;
            } else {
                retData.strDevType = strDevType;
            }

            // The original size is kept so that every returned bitmapOut can be scaled back to the
            // caller's resolution.
            if (bitmapIn == null) {
                LogUtil.error("bitmapIn is null");
                retData.iErrCode = 1;
                return retData;
            }

            int width = bitmapIn.getWidth();
            int height = bitmapIn.getHeight();

            // The port phase takes priority; barcode reading starts only after port recognition
            // has finished in an earlier call.
            if (!retData.bPortFinish) {
                // port recognition, bPortFinish = false
                bitmapIn = BitmapUtils.setImgSize(bitmapIn, 1156, 868);

                // Masks are produced on the 1156 by 868 resized image, so template boxes and port
                // rectangles are all in that coordinate space.
                long timeStart = System.currentTimeMillis();
                deviceMasks = Devices.detectdevices(bitmapIn);
                LogUtil.debug("get DeviceMask array use time = "
                        + (System.currentTimeMillis() - timeStart) + "ms");
                // An empty detection returns error 2 without counting the pass, so the caller can
                // retry the same view.
                if (deviceMasks == null || deviceMasks.length == 0) {
                    LogUtil.error("deviceMasks is null or length is 0");
                    retData.iErrCode = 2;
                    return retData;
                } else {
                    LogUtil.debug("deviceMasks.length = " + deviceMasks.length);
                    LogUtil.debug("deviceMasks = " + Arrays.toString(deviceMasks));

                    //find nearest to label and portno
                    ArrayList<CsvData> csvDataList = null;
                    // Each mask is matched against the template list for its label. The first pass
                    // (portCount 0) uses view1 templates and the second pass uses view2.
                    for (DeviceMask deviceMask : deviceMasks) {
                        LogUtil.debug("deviceMask.label = " + deviceMask.label + ", retData.portCount = " + retData.portCount);
                        // Label 0 masks are skipped; labels 1, 2 and 3 select the plug, hole and
                        // hat templates.
                        if (deviceMask.label == 0) {
                            continue;
                        } else if (deviceMask.label == 1) {
                            // portCount is still 0 during the first pass, because it is only
                            // incremented after this loop.
                            if (retData.portCount == 0) {
                                csvDataList = "FiberhomeDP461A(S)65534".equals(strDevType) ? eq3view1allPlug : eq4view1allPlug;
                            } else {
                                csvDataList = "FiberhomeDP461A(S)65534".equals(strDevType) ? eq3view2allPlug : eq4view2allPlug;
                            }
                        } else if (deviceMask.label == 2) {
                            if (retData.portCount == 0) {
                                csvDataList = "FiberhomeDP461A(S)65534".equals(strDevType) ? eq3view1allHole : eq4view1allHole;
                            } else {
                                csvDataList = "FiberhomeDP461A(S)65534".equals(strDevType) ? eq3view2allHole : eq4view2allHole;
                            }
                        } else if (deviceMask.label == 3) {
                            if (retData.portCount == 0) {
                                csvDataList = "FiberhomeDP461A(S)65534".equals(strDevType) ? eq3view1allHat : eq4view1allHat;
                            } else {
                                csvDataList = "FiberhomeDP461A(S)65534".equals(strDevType) ? eq3view2allHat : eq4view2allHat;
                            }
                        }

                        // Box areas and ratios are rounded to seven decimals through format and
                        // parsed back, so the overlap score is compared at that precision.
                        float maskArea = Float.parseFloat(format.format((deviceMask.right - deviceMask.left) * (deviceMask.bottom - deviceMask.top)));
                        float curMaxMatch = 0;
                        // markNo stays -1 when no template overlaps the mask; such a mask is
                        // dropped.
                        int markNo = -1;
                        // This finds the template with the highest intersection over union.
                        // Example: mask (0,0,10,10) and template (5,5,15,15) give an intersection
                        // of 25 and a union of 100+100-25=175, so the score is 0.1428571.
                        for (int i = 0; i < csvDataList.size(); i++) {
                            float rightBottomMinX = Math.min(deviceMask.right, csvDataList.get(i).right);
                            float rightBottomMinY = Math.min(deviceMask.bottom, csvDataList.get(i).bottom);
                            float leftTopMaxX = Math.max(deviceMask.left, csvDataList.get(i).left);
                            float leftTopMaxY = Math.max(deviceMask.top, csvDataList.get(i).top);

                            // Templates that only touch the mask or lie apart from it are skipped,
                            // so the division below never sees a zero intersection.
                            if (rightBottomMinX <= leftTopMaxX || rightBottomMinY <= leftTopMaxY) {
                                continue;
                            }
                            float intersectArea = Float.parseFloat(
                                    format.format((rightBottomMinX - leftTopMaxX) * (rightBottomMinY - leftTopMaxY)));
                            float csvArea = Float.parseFloat(
                                    format.format((csvDataList.get(i).right - csvDataList.get(i).left)
                                            * (csvDataList.get(i).bottom - csvDataList.get(i).top)));

                            // Intersection over union lies in (0,1]; 1 means the mask and the
                            // template coincide exactly.
                            float curMatch = Float.parseFloat(format.format(intersectArea / (maskArea + csvArea - intersectArea)));
                            LogUtil.debug("curMatch = " + curMatch + ", state = " + deviceMask.getState() + ", i = " + i);
                            // The comparison is strict, so on a tie the earlier template wins;
                            // markNo is stored as the 1-based index.
                            if (curMaxMatch < curMatch) {
                                curMaxMatch = curMatch;
                                markNo = i + 1;
                            }
                        }

                        LogUtil.debug("markNo = " + markNo + "------------------------------------------------------");
                        if (markNo != -1) {
                            PortInfoTemplate portInfoTemplate = new PortInfoTemplate();
                            portInfoTemplate.iPanelFlag = 1;
                            portInfoTemplate.iRow = Util.getRow(strDevType, markNo);
                            portInfoTemplate.iPhyNo = Util.getPhyNo(strDevType, markNo);
                            // The logical number is looked up from the caller's portArray using
                            // the row and physical number derived from the mark number.
                            portInfoTemplate.iLogicNo = Util.getLogicNo(portArray, portInfoTemplate.iRow, portInfoTemplate.iPhyNo);
                            portInfoTemplate.curMatch = curMaxMatch;

                            PortInfo portInfo = new PortInfo();
                            portInfo.portInfoTemplate = portInfoTemplate;
                            portInfo.iState = deviceMask.getState();
                            portInfo.iPortRectTopX = (int) deviceMask.left;
                            portInfo.iPortRectTopY = (int) deviceMask.top;
                            portInfo.iPortRectBottomX = (int) deviceMask.right;
                            portInfo.iPortRectBottomY = (int) deviceMask.bottom;

                            // Merging by row and physical number keeps one entry per port across
                            // both passes; see addInPortInfo.
                            addInPortInfo(portInfo);
                        }
                    }

                    LogUtil.debug("size = " + retData.portInfos.size());
                    // Counting the pass here, after merging, is what lets addInPortInfo tell the
                    // first pass (0) from the second (1).
                    retData.portCount++;
                    // The port phase ends after two passes, or earlier when the port count equals
                    // the size of the last template list used. bBarFinish starts true and is
                    // cleared if any port has state 0, because only those ports get barcodes.
                    if (retData.portCount >= 2
                            || (csvDataList != null && retData.portInfos.size() == csvDataList.size())) {
                        retData.bPortFinish = true;
                        retData.bBarFinish = true;
                        for (PortInfo portInfo : retData.portInfos) {
                            if (portInfo.iState == 0) {
                                retData.bBarFinish = false;
                                break;
                            }
                        }
                        LogUtil.debug("bPortFinish, " + (retData.bBarFinish ? "no plug" : "has plug"));
                    }

                    // Called on every port pass, including one that does not finish the phase.
                    Util.addPortData(strDevType, portArray, retData.portInfos);

                    //重新校正
                    if (retData.portCount >= 2) {
                        // Runs only after the second pass. Ports the second pass did not update
                        // (portChanged false) have their rectangle replaced by the view2 template
                        // box for their state, so every rectangle is in view2 coordinates.
                        ArrayList<CsvData> csvList = null;
                        for (PortInfo portInfo : retData.portInfos) {
                            // Ports refreshed by the second pass keep their detected rectangle.
                            if (portInfo.portChanged) {
                                continue;
                            }

                            // State 0 maps to the plug templates, 1 to hole and 2 to hat; ports in
                            // any other state keep their rectangle.
                            if (portInfo.iState == 0) {
                                csvList = "FiberhomeDP461A(S)65534".equals(strDevType) ? eq3view2allPlug : eq4view2allPlug;
                                // getMarkNo returns a 1-based template position, which is why one
                                // is subtracted before indexing.
                                int markNo = Util.getMarkNo(strDevType, portInfo.portInfoTemplate.iRow, portInfo.portInfoTemplate.iPhyNo);
                                portInfo.iPortRectTopX = (int) csvList.get(markNo - 1).left;
                                portInfo.iPortRectTopY = (int) csvList.get(markNo - 1).top;
                                portInfo.iPortRectBottomX = (int) csvList.get(markNo - 1).right;
                                portInfo.iPortRectBottomY = (int) csvList.get(markNo - 1).bottom;
                            } else if (portInfo.iState == 1) {
                                csvList = "FiberhomeDP461A(S)65534".equals(strDevType) ? eq3view2allHole : eq4view2allHole;
                                int markNo = Util.getMarkNo(strDevType, portInfo.portInfoTemplate.iRow, portInfo.portInfoTemplate.iPhyNo);
                                portInfo.iPortRectTopX = (int) csvList.get(markNo - 1).left;
                                portInfo.iPortRectTopY = (int) csvList.get(markNo - 1).top;
                                portInfo.iPortRectBottomX = (int) csvList.get(markNo - 1).right;
                                portInfo.iPortRectBottomY = (int) csvList.get(markNo - 1).bottom;
                            } else if (portInfo.iState == 2) {
                                csvList = "FiberhomeDP461A(S)65534".equals(strDevType) ? eq3view2allHat : eq4view2allHat;
                                int markNo = Util.getMarkNo(strDevType, portInfo.portInfoTemplate.iRow, portInfo.portInfoTemplate.iPhyNo);
                                portInfo.iPortRectTopX = (int) csvList.get(markNo - 1).left;
                                portInfo.iPortRectTopY = (int) csvList.get(markNo - 1).top;
                                portInfo.iPortRectBottomX = (int) csvList.get(markNo - 1).right;
                                portInfo.iPortRectBottomY = (int) csvList.get(markNo - 1).bottom;
                            }
                        }
                    }
                    // Annotations are drawn on the resized image, and the result is scaled back to
                    // the caller's width and height.
                    retData.bitmapOut = BitmapUtils.setImgSize(drawMask(true, bitmapIn, retData), width, height);
                    if (bSaveToAlbum) {
                        // The current time in milliseconds serves as the saved image's name.
                        BitmapUtils.saveBitmap2Gallery(mContext, String.valueOf(System.currentTimeMillis()), retData.bitmapOut);
                    }
                    retData.iErrCode = 0;
                    // The port list is sorted after drawing; the barcode phase later walks it in
                    // this sorted order.
                    Util.sortList(retData.portInfos);
                }
            } else {
                // barcode recognition, bPortFinish = true
                bitmapIn = BitmapUtils.setImgSize(bitmapIn, 2016, 1512);

                // The barcode phase uses a larger 2016 by 1512 image, so its boxes are in a
                // different coordinate space from the port rectangles.
                long timeStart = System.currentTimeMillis();
                // If the detector finds nothing, the empty array lets the phase continue: with no
                // plugged ports the counts match, and otherwise a count error follows.
                positionBoxes = CodePosition.detect(bitmapIn, threshold, nms_threshold);//锁定检测框
                LogUtil.debug("get positionBoxes array use time = " + (System.currentTimeMillis() - timeStart) + "ms");
                if (positionBoxes == null || positionBoxes.length == 0) {
                    LogUtil.error("positionBoxes is null or length is 0");
                    positionBoxes = new PositionBox[0];
                } else {
                    LogUtil.debug("positionBoxes.length = " + positionBoxes.length);
                    LogUtil.debug("positionBoxes = " + Arrays.toString(positionBoxes));
                }

                // sizeTotal counts the plugged (state 0) ports that need a barcode, and sizeRow1
                // counts those in row 1. listRow1 and listRow2 hold their mark physical numbers in
                // port list order.
                int sizeTotal = 0;
                int sizeRow1 = 0;
                ArrayList<Integer> listRow1 = new ArrayList<>();
                ArrayList<Integer> listRow2 = new ArrayList<>();
                for (int i = 0; i < retData.portInfos.size(); i++) {
                    if (retData.portInfos.get(i).iState == 0) {
                        sizeTotal++;

                        if (retData.portInfos.get(i).portInfoTemplate.iRow == 1) {
                            sizeRow1++;
                            listRow1.add(Util.getMarkPhyNo(strDevType, 1, retData.portInfos.get(i).portInfoTemplate.iPhyNo));
                        } else {
                            listRow2.add(Util.getMarkPhyNo(strDevType, 2, retData.portInfos.get(i).portInfoTemplate.iPhyNo));
                        }
                    }
                }

                LogUtil.debug("sizeTotal = " + sizeTotal + ", sizeRow1 = " + sizeRow1);
                // Decodes barcodes inside the detected boxes; each box's code field is read later
                // when the boxes are paired with ports.
                BarCodeUtil.getInstance().getCodes(bitmapIn, positionBoxes);  //条形码识别

                // This copy is sorted top to bottom, so the first sizeRow1 boxes are taken as row
                // 1.
                List<PositionBox> list = new ArrayList<>(Arrays.asList(positionBoxes));
                //按照检测框左上角的y坐标由小到大排序
                Collections.sort(list, new Comparator<PositionBox>() {
                    @Override
                    public int compare(PositionBox p1, PositionBox p2) {
                        return p1.y0 <= p2.y0 ? -1 : 1;
                    }
                });

                LogUtil.debug("list.size() = " + list.size());
                //sizeRow1排前面，一般前面的要大，如果识别的检测框小于前排的数量则初次排序出错
                if (list.size() >= sizeRow1) {
                    // list1 and list2 are subList views of list, so sorting them reorders those
                    // slices of list in place.
                    List<PositionBox> list1 = list.subList(0, sizeRow1);
                    LogUtil.debug("list1.size() = " + list1.size());
                    List<PositionBox> list2 = list.subList(sizeRow1, list.size());
                    LogUtil.debug("list2.size() = " + list2.size());

                    //按照左上角的x坐标从左到有开始排序
                    Collections.sort(list1, new Comparator<PositionBox>() {
                        @Override
                        public int compare(PositionBox p1, PositionBox p2) {
                            return p1.x0 <= p2.x0 ? -1 : 1;
                        }
                    });
                    // Both rows are ordered left to right so that the nth box can pair with the
                    // nth plugged port of that row.
                    Collections.sort(list2, new Comparator<PositionBox>() {
                        @Override
                        public int compare(PositionBox p1, PositionBox p2) {
                            return p1.x0 <= p2.x0 ? -1 : 1;
                        }
                    });

                    // For eq4, only row-1 ports are paired with barcodes. Boxes are re-sorted by
                    // the top edge divided by box height, which favours large boxes high in the
                    // frame; the top sizeRow1 of them are then ordered left to right.
                    if (!"FiberhomeDP461A(S)65534".equals(strDevType)) {
                        //second sort for eq4
                        Collections.sort(list, new Comparator<PositionBox>() {
                            @Override
                            public int compare(PositionBox p1, PositionBox p2) {
                                return (p1.y0 / (p1.y1 - p1.y0)) < (p2.y0 / (p2.y1 - p2.y0)) ? -1 : 1;
                            }
                        });

                        // After the re-sort the earlier list1 view is stale, so it is taken again
                        // from list.
                        list1 = list.subList(0, sizeRow1);
                        LogUtil.debug("list1.size() = " + list1.size());

                        Collections.sort(list1, new Comparator<PositionBox>() {
                            @Override
                            public int compare(PositionBox p1, PositionBox p2) {
                                return p1.x0 <= p2.x0 ? -1 : 1;
                            }
                        });

                        //match
                        int index = 0;
                        // Plugged row-1 ports take boxes in port list order; index runs up to
                        // sizeRow1, which the check list.size() >= sizeRow1 keeps within list1.
                        for (int i = 0; i < retData.portInfos.size(); i++) {
                            if (retData.portInfos.get(i).iState == 0 && retData.portInfos.get(i).portInfoTemplate.iRow == 1) {
                                retData.portInfos.get(i).iBarCodeRectTopX = (int) (list1.get(index).x0);
                                retData.portInfos.get(i).iBarCodeRectTopY = (int) (list1.get(index).y0);
                                retData.portInfos.get(i).iBarCodeRectBottomX = (int) (list1.get(index).x1);
                                retData.portInfos.get(i).iBarCodeRectBottomY = (int) (list1.get(index).y1);
                                // A barcode read in an earlier pass is never overwritten, but the
                                // box rectangle is always refreshed.
                                if (retData.portInfos.get(i).strBarCode == null) {
                                    retData.portInfos.get(i).strBarCode = list1.get(index).code;
                                    LogUtil.debug("code = " + list1.get(index).code);
                                }
                                index++;
                            }
                        }
                        LogUtil.debug("index = " + index);
                        // The phase is done once every plugged row-1 port has a barcode. The
                        // second barcode pass ends it regardless, so a caller loops at most twice.
                        retData.bBarFinish = true;
                        for (int i = 0; i < retData.portInfos.size(); i++) {
                            if (retData.portInfos.get(i).iState == 0 && retData.portInfos.get(i).portInfoTemplate.iRow == 1) {
                                if (retData.portInfos.get(i).strBarCode == null) {
                                    retData.bBarFinish = false;
                                    break;
                                }
                            }
                        }

                        retData.barCount++;
                        if (retData.barCount >= 2) {
                            retData.bBarFinish = true;
                        }
                        retData.iErrCode = 0;
                    } else if (list.size() == sizeTotal) {
                        // For eq3 with one box per plugged port, list becomes the row-1 boxes
                        // followed by the row-2 boxes, each row left to right. Plugged ports then
                        // take boxes in port list order.
                        list1.addAll(list2);
                        list = list1;

                        //match
                        int index = 0;
                        for (int i = 0; i < retData.portInfos.size(); i++) {
                            if (retData.portInfos.get(i).iState == 0) {
                                retData.portInfos.get(i).iBarCodeRectTopX = (int) (list.get(index).x0);
                                retData.portInfos.get(i).iBarCodeRectTopY = (int) (list.get(index).y0);
                                retData.portInfos.get(i).iBarCodeRectBottomX = (int) (list.get(index).x1);
                                retData.portInfos.get(i).iBarCodeRectBottomY = (int) (list.get(index).y1);
                                if (retData.portInfos.get(i).strBarCode == null) {
                                    retData.portInfos.get(i).strBarCode = list.get(index).code;
                                    LogUtil.debug("code = " + list.get(index).code);
                                }
                                index++;
                            }
                        }
                        LogUtil.debug("index = " + index);
                        retData.bBarFinish = true;
                        for (int i = 0; i < retData.portInfos.size(); i++) {
                            if (retData.portInfos.get(i).iState == 0) {
                                if (retData.portInfos.get(i).strBarCode == null) {
                                    retData.bBarFinish = false;
                                    break;
                                }
                            }
                        }

                        retData.barCount++;
                        if (retData.barCount >= 2) {
                            retData.bBarFinish = true;
                        }
                        retData.iErrCode = 0;
                    } else if (list.size() > sizeTotal) {
                        // More boxes than plugged ports cannot be paired; error 5 is returned and
                        // no progress flag changes.
                        LogUtil.error("list.size() > sizeTotal");
                        retData.iErrCode = 5;
                    } else if (list.size() < sizeTotal - 2) {
                        // Up to two missing boxes can be recovered; with more missing the pass
                        // fails with error 5.
                        LogUtil.error("list.size() < sizeTotal - 2");
                        retData.iErrCode = 5;
                    } else {
                        // Recovery assumes that every missing box is in row 2 and that row 1 is
                        // complete, so it needs at least one row-1 port to anchor the comparison.
                        if (sizeRow1 == 0) {
                            LogUtil.error("sizeRow1 == 0");
                            retData.iErrCode = 5;
                        } else {
                            // list1 holds exactly sizeRow1 boxes, which is the length of listRow1,
                            // so each row-1 box gets the mark of the same position.
                            for (int i = 0; i < list1.size(); i++) {
                                list1.get(i).markRow = 0;
                                list1.get(i).markPhyNo = listRow1.get(i);
                                LogUtil.debug("markPhyNo1 = " + listRow1.get(i));
                            }

                            // In this branch sizeTotal minus list.size() is 1 or 2, since the
                            // equal, larger and shortfall-over-two cases were handled above.
                            if (sizeTotal - list.size() == 1) {
                                // one barcode missing in the second row
                                int leak = -1;
                                double diffSum = -1;
                                // Tries leaving out each row-2 mark in turn. Example: with
                                // listRow2 [a,b,c] and two row-2 boxes, the boxes are labelled
                                // [b,c], then [a,c], then [a,b], and each labelling is scored.
                                for (int i = 0; i < listRow2.size(); i++) {
                                    ArrayList<Integer> listRowTmp = new ArrayList<>();
                                    for (int j = 0; j < listRow2.size(); j++) {
                                        if (j != i) {
                                            listRowTmp.add(listRow2.get(j));
                                        }
                                    }
                                    // listRowTmp has exactly list2.size() entries because exactly
                                    // one mark is omitted.
                                    for (int j = 0; j < list2.size(); j++) {
                                        list2.get(j).markRow = 1;
                                        list2.get(j).markPhyNo = listRowTmp.get(j);
                                        LogUtil.debug("markPhyNo2 = " + listRowTmp.get(j));
                                    }
                                    LogUtil.debug("------------------");
                                    // Scores the labelled boxes against the ground-truth table.
                                    // The omission with the lowest score is taken as the port
                                    // whose barcode is missing.
                                    double diffSumTmp = Util.getDiffSum(list2, list1, groundtruth);
                                    LogUtil.debug("i = " + i + ", diffSum = " + diffSumTmp);
                                    // -1 marks that nothing has been scored yet; later candidates
                                    // replace the best only on a strictly lower score, so ties
                                    // keep the earlier one.
                                    if (diffSum == -1 || diffSumTmp < diffSum) {
                                        diffSum = diffSumTmp;
                                        leak = i;
                                    }
                                }
                                LogUtil.debug("leak = " + leak);
                                // Joins the rows so that the boxes are consumed in row-then-x
                                // order, as in the exact-count case.
                                list1.addAll(list2);
                                list = list1;

                                //match
                                int index = 0;
                                for (int i = 0; i < retData.portInfos.size(); i++) {
                                    // The row-2 port whose physical number matches the omitted
                                    // mark is skipped, so it gets no box and every later port
                                    // takes the next box.
                                    if (retData.portInfos.get(i).portInfoTemplate.iRow != 2 ||
                                            retData.portInfos.get(i).portInfoTemplate.iPhyNo != Util.getPhyNo("FiberhomeDP461A(S)65534", listRow2.get(leak) + 6)) {
                                        if (retData.portInfos.get(i).iState == 0) {
                                            retData.portInfos.get(i).iBarCodeRectTopX = (int) (list.get(index).x0);
                                            retData.portInfos.get(i).iBarCodeRectTopY = (int) (list.get(index).y0);
                                            retData.portInfos.get(i).iBarCodeRectBottomX = (int) (list.get(index).x1);
                                            retData.portInfos.get(i).iBarCodeRectBottomY = (int) (list.get(index).y1);
                                            if (retData.portInfos.get(i).strBarCode == null) {
                                                retData.portInfos.get(i).strBarCode = list.get(index).code;
                                                LogUtil.debug("code = " + list.get(index).code);
                                            }
                                            index++;
                                        }
                                    }
                                }
                            } else if (sizeTotal - list.size() == 2) {
                                // two barcodes missing in the second row
                                int leak1 = -1;
                                int leak2 = -1;
                                double diffSum = -1;
                                // Same search with two marks omitted, trying every pair i<j. A
                                // row-2 list of n marks gives n(n-1)/2 candidates; for n=4 that is
                                // 6.
                                for (int i = 0; i < listRow2.size(); i++) {
                                    for (int j = i + 1; j < listRow2.size(); j++) {
                                        ArrayList<Integer> listRowTmp = new ArrayList<>();
                                        for (int k = 0; k < listRow2.size(); k++) {
                                            if (k != i && k != j) {
                                                listRowTmp.add(listRow2.get(k));
                                            }
                                        }
                                        for (int k = 0; k < list2.size(); k++) {
                                            list2.get(k).markRow = 1;
                                            list2.get(k).markPhyNo = listRowTmp.get(k);
                                            LogUtil.debug("markPhyNo2 = " + listRowTmp.get(k));
                                        }
                                        LogUtil.debug("------------------");
                                        double diffSumTmp = Util.getDiffSum(list2, list1, groundtruth);
                                        LogUtil.debug("i = " + i + ", j = " + j + ", diffSum = " + diffSumTmp);
                                        // A strictly lower score replaces the best, so among ties
                                        // the earliest pair in loop order is kept.
                                        if (diffSum == -1 || diffSumTmp < diffSum) {
                                            diffSum = diffSumTmp;
                                            leak1 = i;
                                            leak2 = j;
                                        }
                                    }
                                }

                                LogUtil.debug("leak1 = " + leak1 + ", leak2 = " + leak2);
                                list1.addAll(list2);
                                list = list1;

                                int index = 0;
                                // Both row-2 ports chosen as missing are skipped, and all other
                                // plugged ports take boxes in order.
                                for (int i = 0; i < retData.portInfos.size(); i++) {
                                    if (retData.portInfos.get(i).portInfoTemplate.iRow != 2 ||
                                            (retData.portInfos.get(i).portInfoTemplate.iPhyNo != Util.getPhyNo("FiberhomeDP461A(S)65534", listRow2.get(leak1) + 6) &&
                                                    retData.portInfos.get(i).portInfoTemplate.iPhyNo != Util.getPhyNo("FiberhomeDP461A(S)65534", listRow2.get(leak2) + 6))) {
                                        if (retData.portInfos.get(i).iState == 0) {
                                            retData.portInfos.get(i).iBarCodeRectTopX = (int) (list.get(index).x0);
                                            retData.portInfos.get(i).iBarCodeRectTopY = (int) (list.get(index).y0);
                                            retData.portInfos.get(i).iBarCodeRectBottomX = (int) (list.get(index).x1);
                                            retData.portInfos.get(i).iBarCodeRectBottomY = (int) (list.get(index).y1);
                                            if (retData.portInfos.get(i).strBarCode == null) {
                                                retData.portInfos.get(i).strBarCode = list.get(index).code;
                                                LogUtil.debug("code = " + list.get(index).code);
                                            }
                                            index++;
                                        }
                                    }
                                }
                            }

                            // The phase is not finished while any plugged port still has no
                            // barcode, unless this is the second barcode pass.
                            retData.bBarFinish = true;
                            for (int i = 0; i < retData.portInfos.size(); i++) {
                                if (retData.portInfos.get(i).iState == 0) {
                                    if (retData.portInfos.get(i).strBarCode == null) {
                                        retData.bBarFinish = false;
                                        break;
                                    }
                                }
                            }

                            retData.barCount++;
                            if (retData.barCount >= 2) {
                                retData.bBarFinish = true;
                            }
                            retData.iErrCode = 0;
                        }
                    }
                } else {
                    LogUtil.error("list.size() < sizeRow1");
                    retData.iErrCode = 5;
                }

                // Drawing is done by BarCodeUtil on the large image, which is then scaled back to
                // the caller's size; this also runs after error 5.
                retData.bitmapOut = BitmapUtils.setImgSize(BarCodeUtil.getInstance().drawBoxRects(bitmapIn, retData), width, height);
                if (bSaveToAlbum) {
                    BitmapUtils.saveBitmap2Gallery(mContext, String.valueOf(System.currentTimeMillis()), retData.bitmapOut);
                }
            }

            LogUtil.debug(retData.toString());
            return retData;
        } else {
            // A new RetData replaces the session state, so an out-of-order call also discards any
            // finished results.
            retData = new RetData();
            retData.iErrCode = 3;
            LogUtil.error("please call start method");
            return retData;
        }
    }

    /**
     * Keeps at most one entry per row and physical number. During the first pass a second mask for
     * the same port is ignored. During the second pass (portCount 1), a matching entry is
     * refreshed and marked portChanged, which exempts it from template snapping.
     */
    private void addInPortInfo(PortInfo portInfo) {
        boolean has = false;
        // Linear search; comparing row and physical number together is what counts as the same
        // port.
        for (int i = 0; i < retData.portInfos.size(); i++) {
            if (retData.portInfos.get(i).portInfoTemplate.iRow == portInfo.portInfoTemplate.iRow
                    && retData.portInfos.get(i).portInfoTemplate.iPhyNo == portInfo.portInfoTemplate.iPhyNo) {
                has = true;
                // An entry with state -1 is replaced outright by the new detection.
                if (retData.portInfos.get(i).iState == -1) {
                    retData.portInfos.set(i, portInfo);
                    if (retData.portCount == 1) {
                        portInfo.portChanged = true;
                    }
                } else if (retData.portCount == 1) {
                    // Only the rectangle is updated; the state and template from the earlier pass
                    // are kept.
                    retData.portInfos.get(i).iPortRectTopX = portInfo.iPortRectTopX;
                    retData.portInfos.get(i).iPortRectTopY = portInfo.iPortRectTopY;
                    retData.portInfos.get(i).iPortRectBottomX = portInfo.iPortRectBottomX;
                    retData.portInfos.get(i).iPortRectBottomY = portInfo.iPortRectBottomY;
                    retData.portInfos.get(i).portChanged = true;
                }

                break;
            }
        }
        // Ports first seen in the second pass are added with portChanged false, so they are
        // snapped to a view2 template afterwards.
        if (!has) {
            retData.portInfos.add(portInfo);
        }
    }


    /**
     * With no ports, the input bitmap is returned unchanged and uncopied. Otherwise a mutable
     * ARGB_8888 copy is drawn on, so the caller's bitmap is left untouched.
     */
    private Bitmap drawMask(boolean isPortMask, Bitmap mutableBitmap, RetData retData) {
        if (retData.portInfos != null && retData.portInfos.size() > 0) {
            mutableBitmap = mutableBitmap.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(mutableBitmap);

            Paint maskPaint = new Paint();
            maskPaint.setStyle(Paint.Style.FILL);
            maskPaint.setStrokeWidth(5);
            // Text size scales with width. Example: at the 1156-pixel port image it is 30 × 1156 /
            // 800 = 43.35.
            maskPaint.setTextSize(30 * mutableBitmap.getWidth() / 800f);
            maskPaint.setColor(Color.RED);

            // The header shows the match code, 3 or 4 for the panel type, and the port pass count
            // with the finish flag.
            canvas.drawText("match=" + retData.matchCode
                    + ",DEV=" + ((retData.strDevType.equals("FiberhomeDP461A(S)65534")) ? 3 : 4)
                    + ",port=" + retData.portCount + "-" + retData.bPortFinish, 0, 50, maskPaint);

            LogUtil.debug("retData.portInfos.size() = " + retData.portInfos.size());
            for (PortInfo mask : retData.portInfos) {
                maskPaint.setColor(Util.getColor());
                maskPaint.setStyle(Paint.Style.FILL);

                if (isPortMask) {
                    LogUtil.debug("mask.iState = " + mask.iState);
                    // Only states 0, 1 and 2 are drawn; entries in any other state are skipped.
                    if (mask.iState != 0 && mask.iState != 1 && mask.iState != 2) {
                        continue;
                    }
                    // Each label is row digit, physical number, a dash and the state, drawn above
                    // the box. Example: at width 1156 it sits 15 × 1156 / 1000 = 17.34 pixels
                    // above the top edge.
                    canvas.drawText(mask.portInfoTemplate.iRow + "" + mask.portInfoTemplate.iPhyNo + "-" + mask.iState,
                            mask.iPortRectTopX, mask.iPortRectTopY - 15 * mutableBitmap.getWidth() / 1000f, maskPaint);
                    maskPaint.setStyle(Paint.Style.STROKE);
                    canvas.drawRect(new RectF(mask.iPortRectTopX, mask.iPortRectTopY, mask.iPortRectBottomX, mask.iPortRectBottomY), maskPaint);
                } else {
                    // This branch draws barcode rectangles; the only call in this class passes
                    // true, so it is not used here.
                    maskPaint.setStyle(Paint.Style.STROKE);
                    canvas.drawRect(new RectF(mask.iBarCodeRectTopX, mask.iBarCodeRectTopY, mask.iBarCodeRectBottomX, mask.iBarCodeRectBottomY), maskPaint);
                }
            }
        }

        return mutableBitmap;
    }

    /**
     * Decodes QR codes in the given image through QRCodeDecoder, independently of the session
     * state.
     */
    public String[] getCode(Bitmap image) {
        return QRCodeDecoder.syncDecodeQRCode(image);
    }
}
