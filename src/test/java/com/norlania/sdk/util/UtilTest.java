/*
 * Plain JUnit checks of Util's device tables: how mark numbers map to rows and physical ports and
 * back for eq3 and eq4, and how addPortData fills a port list with every port of the device in
 * row-major order, keeping seen entries and taking logic numbers from a matching template.
 */
package com.norlania.sdk.util;

import static org.junit.Assert.*;

import com.norlania.sdk.bean.PortInfo;
import com.norlania.sdk.bean.PortInfoTemplate;

import org.junit.Test;

import java.util.ArrayList;

public class UtilTest {
    private static final String EQ3 = "FiberhomeDP461A(S)65534";
    private static final String EQ4 = "FiberhomeDP461D(G)65535";

    @Test
    public void marksRowsAndPortsMapBothWays() {
        // eq3: marks 1-5 are row 1 ports 1,3,4,5,6; marks 6-10 row 2 ports 1,4,5,6,7
        int[] eq3Ports = {1, 3, 4, 5, 6, 1, 4, 5, 6, 7};
        // eq3 marks 1-5 are row 1 and 6-10 row 2; each mark's port maps back to the same mark.
        for (int markNo = 1; markNo <= 10; markNo++) {
            int row = markNo <= 5 ? 1 : 2;
            assertEquals(row, Util.getRow(EQ3, markNo));
            assertEquals(eq3Ports[markNo - 1], Util.getPhyNo(EQ3, markNo));
            assertEquals(markNo, Util.getMarkNo(EQ3, row, eq3Ports[markNo - 1]));
            // the label order within its row that the gap search and groundtruth.csv use
            assertEquals((markNo - 1) % 5, Util.getMarkPhyNo(EQ3, row, eq3Ports[markNo - 1]));
        }
        // eq4 marks every port: mark 6 is row 2 port (6 - 1) % 4 + 1 = 2.
        for (int markNo = 1; markNo <= 8; markNo++) {
            int row = markNo <= 4 ? 1 : 2;
            assertEquals(row, Util.getRow(EQ4, markNo));
            assertEquals((markNo - 1) % 4 + 1, Util.getPhyNo(EQ4, markNo));
            assertEquals(markNo, Util.getMarkNo(EQ4, row, (markNo - 1) % 4 + 1));
        }
        // Unknown device types give -1, as does eq3 row-1 port 2, which has no mark.
        assertEquals(-1, Util.getRow("other", 1));
        assertEquals(-1, Util.getPhyNo("other", 1));
        assertEquals(-1, Util.getMarkNo(EQ3, 1, 2));
    }

    @Test
    public void addPortDataFillsEveryUnseenPortInOrder() {
        PortInfoTemplate[] portArray = new PortInfoTemplate[1];
        portArray[0] = new PortInfoTemplate();
        portArray[0].iRow = 2;
        portArray[0].iPhyNo = 7;
        portArray[0].iLogicNo = 42;
        ArrayList<PortInfo> portInfos = new ArrayList<>();
        PortInfo seen = new PortInfo();
        seen.iState = 0;
        seen.portInfoTemplate = new PortInfoTemplate();
        seen.portInfoTemplate.iRow = 2;
        seen.portInfoTemplate.iPhyNo = 4;
        portInfos.add(seen);

        // Fills 13 eq3 ports: -1 for unseen, 3 for unmarked; the seen entry row 2 port 4 keeps its
        // place at 6 + 3 = 9; port 2-7 takes logic number 42 from the template, others -1.
        Util.addPortData(EQ3, portArray, portInfos);
        StringBuilder ports = new StringBuilder();
        for (PortInfo portInfo : portInfos) {
            ports.append(portInfo.portInfoTemplate.iRow).append(portInfo.portInfoTemplate.iPhyNo)
                    .append(':').append(portInfo.iState).append(' ');
        }
        assertEquals("11:-1 12:3 13:-1 14:-1 15:-1 16:-1 21:-1 22:3 23:3 24:0 25:-1 26:-1 27:-1 ", ports.toString());
        assertSame(seen, portInfos.get(9));
        assertEquals(42, portInfos.get(12).portInfoTemplate.iLogicNo);
        assertEquals(-1, portInfos.get(0).portInfoTemplate.iLogicNo);

        ArrayList<PortInfo> eq4 = new ArrayList<>();
        // A null template array is accepted; eq4 gives 8 ports, index 6 being row 2 port 3.
        Util.addPortData(EQ4, null, eq4);
        assertEquals(8, eq4.size());
        assertEquals(2, eq4.get(6).portInfoTemplate.iRow);
        assertEquals(3, eq4.get(6).portInfoTemplate.iPhyNo);
        assertEquals(-1, eq4.get(6).iState);
    }
}
