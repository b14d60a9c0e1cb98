package com.zalvelio.sportwatch.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalvelio.sportwatch.ble.callback.OnBleRequestCallback;
import com.zalvelio.sportwatch.ble.protocol.action.bpm.entity.FileBPMDataHolder;
import com.zalvelio.sportwatch.ble.protocol.action.bpm.entity.FileBPMNameHolder;
import com.zalvelio.sportwatch.ble.protocol.action.bpm.entity.TimeRange;
import com.zalvelio.sportwatch.ble.util.BleUtils;
import com.zalvelio.sportwatch.ble.util.ByteUtil;
import com.zalvelio.sportwatch.stub.WatchStandIn;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BpmFileTest extends FileSyncTest {

    /** A day of heart rates, three values a minute. */
    private static final byte[] DAY = new byte[1440 * 3];

    static {
        // Values cycle through 60..179, so those above 127 are stored as negative bytes; expected
        // masks them back with 0xFF.
        for (int i = 0; i < DAY.length; i++) {
            DAY[i] = (byte) (60 + i % 120);
        }
    }

    /**
     * Shared by every range answer in one test: only the first answer, at count zero, gets a wrong
     * CRC, so a later window or a second range read passes its check.
     */
    private int rangeAnswers = 0;

    private List<byte[]> bpmWatch(byte[] request) {
        switch (request[1]) {
            case 0x21:
                // The first frame names two files by five bytes each, 26,3,8,0,32 and then
                // 26,3,7,0,32, and four "FILE",1 frames follow it.
                List<byte[]> lists = new ArrayList<>(Collections.nCopies(4, reply("FILE", 1)));
                lists.add(0, reply("FILE", 0, 26, 3, 8, 0, 32, 26, 3, 7, 0, 32));
                return lists;
            case 0x22:
                return packets(DAY, 1, n -> true);
            case 0x25:
                // Bytes 7..10 of the request are start hour, start minute, end hour and end
                // minute; for example 8,0,9,24 gives minutes 480..564.
                return range(request[7] * 60 + request[8], request[9] * 60 + request[10]);
            default:
                return Collections.emptyList();
        }
    }

    /** The values of minutes first..last, after a length byte and before their CRC; the first answer's CRC is wrong. */
    private List<byte[]> range(int first, int last) {
        // The end index is exclusive, so the last minute is included: minutes 480..564 give bytes
        // 1440..1694, which is 255 values.
        byte[] values = Arrays.copyOfRange(DAY, first * 3, (last + 1) * 3);
        // Three header bytes and two CRC bytes, rounded up to whole 20-byte chunks: 255 values
        // give 260 bytes, which is thirteen chunks, and the tail after the CRC stays zero.
        byte[] stream = new byte[(values.length + 5 + 19) / 20 * 20];
        stream[0] = 'C';
        stream[1] = 0x25;
        // One byte holds the length, so a window can carry at most 255 values, which is 85
        // minutes.
        stream[2] = (byte) values.length;
        System.arraycopy(values, 0, stream, 3, values.length);
        // The CRC goes right after the values; adding 1 on the very first answer makes the library
        // reject that window and ask for it again.
        ByteUtil.putShort(stream, (short) (BleUtils.genCrc(values) + (rangeAnswers++ == 0 ? 1 : 0)), values.length + 3);
        List<byte[]> chunks = new ArrayList<>();
        for (int i = 0; i < stream.length; i += 20) {
            chunks.add(Arrays.copyOfRange(stream, i, i + 20));
        }
        return chunks;
    }

    private FileBPMNameHolder connectAndList() {
        connectWatch("S5_1234", 8, this::bpmWatch);
        Answer<List<FileBPMNameHolder>> list = new Answer<>();
        assertTrue(BluetoothLERequest.getBPMSummaryList(list));
        List<FileBPMNameHolder> files = list.await(0, 3000);
        assertSent(bytes('C', 0x21));
        assertEquals(2, files.size());
        // The later file is listed first in the answer but comes back at index 1; the test goes on
        // with the earlier file, 260307.
        assertEquals("260308", files.get(1).getFileDate());
        assertEquals("260307", files.get(0).getFileDate());
        return files.get(0);
    }

    @Test
    public void aDayOfHeartRatesIsRead() {
        FileBPMNameHolder day = connectAndList();
        Answer<FileBPMDataHolder> data = new Answer<>();
        Progress progress = new Progress();
        assertTrue(BluetoothLERequest.getBPMFileData(day, data, progress));
        FileBPMDataHolder rates = data.await(0, 5000);
        // The file request carries the chosen file's five name bytes after the command.
        assertSent(bytes('C', 0x22, 26, 3, 7, 0, 32));
        // 240 entries of 18 bytes, which is six minutes at three values each, cover all 4320 day
        // bytes, so entry "239" holds the last 18.
        assertEquals(240, rates.getReviceMap().size());
        assertEquals(expected(239 * 18, 240 * 18), rates.getReviceMap().get("239"));
        assertSame(day, rates.getFileNameHolder());
        assertEquals(100, (int) progress.values.get(progress.values.size() - 1));
    }

    @Test
    public void aTimeRangeIsReadInWindowsWithItsCrcChecked() {
        FileBPMNameHolder day = connectAndList();
        Answer<FileBPMDataHolder> data = new Answer<>();
        Progress progress = new Progress();
        assertTrue(BluetoothLERequest.getBPMFileRangeData(day, new TimeRange(8, 0), new TimeRange(9, 29), data, progress));
        FileBPMDataHolder rates = data.await(0, 10000);
        // 8:00 to 9:29 is minutes 480..569, ninety minutes in all, and every value lands under key
        // "0".
        assertEquals(expected(480 * 3, 570 * 3), rates.getReviceMap().get("0"));
        // 85 minutes a window: the first answer fails its CRC and the window is asked for again.
        byte[] firstWindow = bytes('C', 0x25, 26, 3, 7, 0, 32, 8, 0, 9, 24);
        // Only the first 11 bytes of each frame are compared, because they hold the command, the
        // file name and the window.
        assertEquals(2, watch.written(WatchStandIn.DATA).stream()
                .filter(frame -> Arrays.equals(Arrays.copyOf(frame, 11), firstWindow)).count());
        // The second window holds the remaining five minutes, 9:25..9:29.
        assertSent(bytes('C', 0x25, 26, 3, 7, 0, 32, 9, 25, 9, 29));
        assertEquals(Collections.singletonList(true), progress.ends);

        // Exactly 85 minutes past the start: a window of 85 minutes, then the last minute.
        Answer<FileBPMDataHolder> edge = new Answer<>();
        assertTrue(BluetoothLERequest.getBPMFileRangeData(day, new TimeRange(8, 0), new TimeRange(9, 25), edge, null));
        // 8:00 to 9:25 is 86 minutes, which ends at byte 566*3; rangeAnswers is no longer zero, so
        // no window fails here.
        assertEquals(expected(480 * 3, 566 * 3), edge.await(0, 10000).getReviceMap().get("0"));
        assertSent(bytes('C', 0x25, 26, 3, 7, 0, 32, 9, 25, 9, 25));
    }

    @Test
    public void aMissingNameOrAnInvalidRangeGivesMinusTwo() {
        FileBPMNameHolder day = connectAndList();
        // Clears earlier writes, so the last assertion sees only what the rejected calls wrote.
        watch.clearWritten();
        List<Answer<?>> answers = new ArrayList<>();
        // An end time before the start time.
        assertFalse(BluetoothLERequest.getBPMFileRangeData(day, new TimeRange(9, 0), new TimeRange(8, 59), add(answers), null));
        // An end hour of 24 is out of range.
        assertFalse(BluetoothLERequest.getBPMFileRangeData(day, new TimeRange(8, 0), new TimeRange(24, 0), add(answers), null));
        assertFalse(BluetoothLERequest.getBPMFileRangeData(null, new TimeRange(8, 0), new TimeRange(9, 0), add(answers), null));
        assertFalse(BluetoothLERequest.getBPMFileData(null, add(answers), null));
        assertFalse(BluetoothLERequest.getGpsCountData(null, add(answers)));
        assertFalse(BluetoothLERequest.getStepData(null, true, add(answers), null));
        for (Answer<?> answer : answers) {
            // Each rejected call still answers its callback, with code -2 and a null result.
            assertNull(answer.await(-2, 1000));
        }
        // Every call is refused before anything reaches the data characteristic.
        assertTrue(watch.written(WatchStandIn.DATA).isEmpty());
    }

    /**
     * Registers a fresh Answer in the list and hands it to the library as its callback, so each
     * one can be awaited afterwards.
     */
    private static <T> OnBleRequestCallback<T> add(List<Answer<?>> answers) {
        Answer<T> answer = new Answer<>();
        answers.add(answer);
        return answer;
    }

    private static List<Integer> expected(int from, int to) {
        List<Integer> values = new ArrayList<>();
        for (int i = from; i < to; i++) {
            values.add(DAY[i] & 0xFF);
        }
        return values;
    }
}
