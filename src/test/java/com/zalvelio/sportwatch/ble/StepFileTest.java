package com.zalvelio.sportwatch.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalvelio.sportwatch.ble.protocol.action.step.entity.FileStepCheckinHolder;
import com.zalvelio.sportwatch.ble.protocol.action.step.entity.FileStepCountDataHolder;
import com.zalvelio.sportwatch.ble.protocol.action.step.entity.FileStepDataHolder;
import com.zalvelio.sportwatch.ble.protocol.action.step.entity.FileStepSummaryHolder;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class StepFileTest extends FileSyncTest {

    /** A day of steps, one value a minute. */
    private static final byte[] DAY = new byte[1440];

    static {
        // Values run from 0 to 199, so minutes whose value is 128 or more are stored as negative
        // bytes. The expected list uses plain ints, so the reader must treat these bytes as
        // unsigned.
        for (int minute = 0; minute < DAY.length; minute++) {
            DAY[minute] = (byte) (minute % 200);
        }
    }

    private List<byte[]> stepWatch(byte[] request) {
        switch (request[1]) {
            case 0x04:
                return Collections.singletonList(reply("C", 0x04, 'Y'));
            case 0x18:
                return Collections.singletonList(reply("C", 0x18, 0, 0, 0x30, 0x39));
            case 0x11:
                // The first FILE reply names two files of five bytes each, and three more FILE
                // replies follow without names.
                List<byte[]> lists = new ArrayList<>(Collections.nCopies(3, reply("FILE", 2)));
                lists.add(0, reply("FILE", 2, 26, 3, 8, 0, 32, 26, 3, 7, 0, 32));
                return lists;
            case 0x12:
                return packets(DAY, 1, n -> true);
            case 0x05:
                List<byte[]> checkins = new ArrayList<>(Collections.singletonList(
                        reply("P", 0, 8, 5, 30, 8, 35, 0, 0, 0, 0x05, 0xDC)));
                for (int n = 1; n < 30; n++) {
                    checkins.add(reply("P", n, 0xFF));
                }
                return checkins;
            case 0x07:
            case 0x17:
                // Commands 0x07 and 0x17 get the same reply, so both forms of the count request
                // must parse to the same sums.
                return Collections.singletonList(reply("C", request[1], 0, 25, 0, 0, 0, 90));
            default:
                return Collections.emptyList();
        }
    }

    @Test
    public void aDayOfStepsIsRead() {
        connectWatch("S2_1234", 1, this::stepWatch);
        Answer<List<FileStepSummaryHolder>> list = new Answer<>();
        assertTrue(BluetoothLERequest.getStepSummaryList(false, list));
        List<FileStepSummaryHolder> files = list.await(0, 3000);
        assertSent(bytes('C', 0x11));
        assertEquals(2, files.size());
        // The file named first in the reply, dated 260308, ends up second in the list.
        assertEquals("260308", files.get(1).getFileDate());
        FileStepSummaryHolder day = files.get(0);
        assertEquals("260307", day.getFileDate());

        Answer<FileStepDataHolder> data = new Answer<>();
        Progress progress = new Progress();
        assertTrue(BluetoothLERequest.getStepData(day, false, data, progress));
        FileStepDataHolder steps = data.await(0, 5000);
        assertSent(bytes('C', 0x12, 26, 3, 7, 0, 32));
        // 1440 minutes in groups of 18 give 80 entries keyed "0" to "79", so key "79" holds
        // minutes 1422 to 1439.
        assertEquals(80, steps.getReviceMap().size());
        List<Integer> expected = new ArrayList<>();
        for (int minute = 79 * 18; minute < 80 * 18; minute++) {
            expected.add(minute % 200);
        }
        assertEquals(expected, steps.getReviceMap().get("79"));
        assertSame(day, steps.getFileStepSummaryHolder());
        // Progress must end at 100 and must finish exactly once, with true.
        assertEquals(100, (int) progress.values.get(progress.values.size() - 1));
        assertEquals(Collections.singletonList(true), progress.ends);

        Answer<Map<String, FileStepCheckinHolder>> checkins = new Answer<>();
        assertTrue(BluetoothLERequest.getStepCheckinData(day, checkins, null));
        Map<String, FileStepCheckinHolder> marks = checkins.await(0, 5000);
        assertSent(bytes('C', 0x05, 26, 3, 7, 0, 32));
        assertEquals(30, marks.size());
        assertEquals("080530", marks.get("0").getStartTime());
        assertEquals("083500", marks.get("0").getEndTime());
        assertEquals(1500, marks.get("0").getStep());
        assertFalse(marks.get("1").isHasData());
    }

    @Test
    public void stepFlagTotalAndDayCountsAreRead() {
        connectWatch("S2_1234", 1, this::stepWatch);
        Answer<Boolean> flag = new Answer<>();
        assertTrue(BluetoothLERequest.checkStepNewData(flag));
        assertTrue(flag.await(0, 3000));
        assertSent(bytes('C', 0x04));
        Answer<Integer> total = new Answer<>();
        assertTrue(BluetoothLERequest.getC1CurrTotalStep(total));
        // The reply bytes 0x30,0x39 form 0x3039, which is 12345.
        assertEquals(12345, (int) total.await(0, 3000));
        assertSent(bytes('C', 0x18));

        FileStepSummaryHolder day = new FileStepSummaryHolder();
        day.setFileNameCode(bytes(26, 3, 7, 0, 32));
        // The three-argument form with true sends command 0x07, and the two-argument form sends
        // 0x17.
        for (boolean split : Arrays.asList(false, true)) {
            Answer<FileStepCountDataHolder> count = new Answer<>();
            assertTrue(split ? BluetoothLERequest.getStepCountData(day, true, count)
                    : BluetoothLERequest.getStepCountData(day, count));
            FileStepCountDataHolder sums = count.await(0, 3000);
            assertSent(bytes('C', split ? 0x07 : 0x17, 26, 3, 7, 0, 32));
            assertEquals(2500, sums.getDistance());
            assertEquals(90, sums.getKcal());
            assertTrue(sums.isSuccess());
            assertSame(day, sums.getFileStepSummaryHolder());
        }
    }
}
