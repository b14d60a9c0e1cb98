package com.zalvelio.sportwatch.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalvelio.sportwatch.ble.entity.BluetoothOptions;
import com.zalvelio.sportwatch.ble.protocol.action.gps.entity.FileGpsCheckinHolder;
import com.zalvelio.sportwatch.ble.protocol.action.gps.entity.FileGpsCountDataHolder;
import com.zalvelio.sportwatch.ble.protocol.action.gps.entity.FileGpsLocusHolder;
import com.zalvelio.sportwatch.ble.protocol.action.gps.entity.FileGpsSummaryHolder;
import com.zalvelio.sportwatch.ble.protocol.action.gps.entity.GpsDataEntity;
import com.zalvelio.sportwatch.ble.protocol.action.gps.entity.GpsStepPaceInfo;
import com.zalvelio.sportwatch.ble.protocol.action.gps.entity.GpsTypeInfo;
import com.zalvelio.sportwatch.stub.WatchStandIn;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

public class GpsFileTest extends FileSyncTest {

    /**
     * A file name as the watch lists it and as requests repeat it: 26, 3, 7, 9, 5 read back as the
     * date "2603070905" and the last value as the timezone 32.
     */
    private static final int[] OLDER = {26, 3, 7, 9, 5, 0, 32};
    private static final int[] NEWER = {26, 3, 8, 10, 0, 0, 32};
    /** Three track points: 22°30.0507'N 113°57.1234'E 45 m, a step on at -3 m, then a jump south-west. */
    private static final byte[] TRACK = bytes(
            22, 30, 5, 7, 'N', 113, 57, 12, 34, 'E', 0, 45,
            22, 30, 6, 7, 'N', 113, 57, 13, 34, 'E', 0xFF, 0xFD,
            22, 30, 6, 7, 'S', 113, 57, 13, 34, 'W', 0, 50);

    /** 50 check-in records of 22 bytes; two are set: position, duration h m s, distance, kcal. */
    private static final byte[] CHECKINS = Arrays.copyOf(bytes(
            22, 30, 5, 7, 'N', 113, 57, 12, 34, 'E', 0, 45, 0, 0, 10, 0, 0, 12, 0, 0, 0, 35,
            0x80 | 22, 30, 6, 7, 'N', 113, 57, 13, 34, 'E', 0, 46, 0, 0, 5, 30, 0, 20, 0, 0, 0, 60), 1100);

    /**
     * Check-in payload served for 0x05; a test may put in records of another length before
     * connecting.
     */
    private byte[] checkins = CHECKINS;
    /**
     * Reply for the next 0x07 count request; it must be set before each getGpsCountData call.
     */
    private byte[] countReply;
    /**
     * Chooses which track packet numbers a 0x02 request receives; n -> n != 1 leaves packet 1 out,
     * so the client has to ask for it.
     */
    private Predicate<Integer> served = n -> true;
    /**
     * Whether a 0x03 request for one packet is answered; false leaves it unanswered.
     */
    private boolean resent = true;
    /** The next track request gets packet 0 and then a frame that is no packet. */
    private boolean cutShort = false;

    private List<byte[]> gpsWatch(byte[] request) {
        switch (request[1]) {
            case 0x01:
                // The file names come in one frame ahead of three more, yet the parsed list still
                // has the older file at index 0 although NEWER comes first in the frame.
                List<byte[]> lists = new ArrayList<>(Collections.nCopies(3, reply("FILE", 1)));
                lists.add(0, reply("FILE", concat(0, NEWER, OLDER)));
                return lists;
            case 0x07:
                return Collections.singletonList(countReply);
            case 0x02:
                if (cutShort) {
                    // Reset before returning so only the first track request after cutShort is set
                    // is cut short; the retry gets the whole track.
                    cutShort = false;
                    List<byte[]> first = packets(TRACK, 2, n -> n == 0);
                    first.add(reply("C", 0x02));
                    return first;
                }
            case 0x03:
                return packets(TRACK, 2, request[1] == 0x02 ? served : n -> request[3] == n && resent);
            case 0x04:
                return Collections.singletonList(reply("C", 0x04, 'Y'));
            case 0x05:
                return packets(checkins, 1, n -> true);
            case 0x08:
                // 0x13, 0x88 is read as 5000 steps, the bytes 0, 12 as speed 1200, and the ASCII
                // digits "0532" as a pace of 5 min 32 s, 332 s.
                return Collections.singletonList(reply("C", 0x08, 0, 0, 0x13, 0x88, 0, 12, '0', '5', '3', '2'));
            case 0x09:
                // The last byte, 2, is read as GpsTypeInfo.TYPE_RIDE.
                return Collections.singletonList(reply("C", 0x09, 0, 0, 0, 0, 0, 0, 0, 2));
            case 0x00:
                // The 0x00 frames that open and close the GPS file session are answered with a
                // type reply.
                return Collections.singletonList(typeReply(1));
            default:
                return Collections.emptyList();
        }
    }

    /**
     * Builds first, then a, then b; concat(0, NEWER, OLDER) gives the 15 values of the file list
     * frame.
     */
    private static int[] concat(int first, int[] a, int[] b) {
        int[] out = new int[1 + a.length + b.length];
        out[0] = first;
        System.arraycopy(a, 0, out, 1, a.length);
        System.arraycopy(b, 0, out, 1 + a.length, b.length);
        return out;
    }

    /**
     * Requests the file list, checks that it holds both names with OLDER first, and returns the
     * older file so later requests carry OLDER as their name.
     */
    private FileGpsSummaryHolder olderFile() {
        Answer<List<FileGpsSummaryHolder>> list = new Answer<>();
        assertTrue(BluetoothLERequest.getGpsSummaryList(list));
        List<FileGpsSummaryHolder> files = list.await(0, 3000);
        assertSent(bytes('C', 0x01));
        assertEquals(2, files.size());
        assertEquals("2603081000", files.get(1).getFileDate());
        assertEquals(32, files.get(0).getTimezone());
        return files.get(0);
    }

    @Test
    public void aTrackComesBackWithThePointsThePacketsCarried() {
        connectWatch("S2_1234", 1, this::gpsWatch);
        FileGpsSummaryHolder file = olderFile();
        assertEquals("2603070905", file.getFileDate());
        byte[] nameRequest = bytes('C', 0x07, 26, 3, 7, 9, 5, 0, 32);

        // The older layout, chosen by the watch type: distance ×100, kcal /10, 10 s per point.
        countReply = reply("C", 0x07, 0, 12, 0, 0, 0x09, 0xC9, 0, 3);
        Answer<FileGpsCountDataHolder> count = new Answer<>();
        assertTrue(BluetoothLERequest.getGpsCountData(file, count));
        FileGpsCountDataHolder older = count.await(0, 3000);
        assertSent(nameRequest);
        // 0, 12 is 12 ×100 = 1200; 0x09C9 = 2505 kcal /10 = 250; 3 points at 10 s each give 30 s.
        assertEquals(1200, older.getDistance());
        assertEquals(250, older.getKcal());
        assertEquals(3, older.getDataLen());
        assertEquals(30, older.getTotalSec());
        assertFalse(older.isNewWatch());

        // The newer layout, asked for by the true argument: 0x04D2 = 1234 comes back as a distance
        // of 12340, 3723 s is 1 h 2 min 3 s, and 150 and 120 are the heart rates.
        countReply = reply("C", 0x07, 0, 0, 0x04, 0xD2, 0, 0, 0x09, 0xC9, 3, 2, 1, 0, 3, 150, 120, 7, 8);
        count = new Answer<>();
        assertTrue(BluetoothLERequest.getGpsCountData(file, true, count));
        FileGpsCountDataHolder newer = count.await(0, 3000);
        assertEquals(12340, newer.getDistance());
        assertEquals(3723, newer.getTotalSec());
        assertEquals(150, newer.getMaxBpm());
        assertEquals(120, newer.getAvgBpm());
        // The count holder keeps the file it was read for, and the track request takes its name
        // from there.
        assertEquals(file, newer.getFileNameHolder());

        Answer<FileGpsLocusHolder> locus = new Answer<>();
        Progress progress = new Progress();
        assertTrue(BluetoothLERequest.getGpsLocusData(newer, locus, progress));
        List<GpsDataEntity> points = points(locus.await(0, 5000));
        // Latitude 22, 30, 5, 7 is 22° plus 30 + 5/100 + 7/10000 minutes. Altitude 0xFF, 0xFD is a
        // signed big-endian -3, and 'S' and 'W' negate the third point.
        assertSent(bytes('C', 0x02, 26, 3, 7, 9, 5, 0, 32));
        assertPoint(points.get(0), 22 + 30.0507 / 60, 113 + 57.1234 / 60, 45);
        assertPoint(points.get(1), 22 + 30.0607 / 60, 113 + 57.1334 / 60, -3);
        assertPoint(points.get(2), -(22 + 30.0607 / 60), -(113 + 57.1334 / 60), 50);
        assertTrue(points.get(2).isNorData());
        // One progress value per packet as a rounded-down share of three, 33, 66, 100, then a
        // single end.
        assertEquals(Arrays.asList(33, 66, 100), progress.values);
        assertEquals(Collections.singletonList(true), progress.ends);

        // The jump of some 5000 km in 10 s is marked invalid by the filter.
        locus = new Answer<>();
        // No progress listener is passed here; null is accepted.
        assertTrue(BluetoothLERequest.getGpsLocusDataFilteInvalidData(newer, locus, null));
        points = points(locus.await(0, 5000));
        // Compared with the unfiltered run only point 2 changes: valid before, marked invalid
        // after.
        assertTrue(points.get(0).isNorData());
        assertTrue(points.get(1).isNorData());
        assertFalse(points.get(2).isNorData());
    }

    @Test
    public void aWorkoutsCheckinsPaceAndTypeAreRead() {
        connectWatch("S2_1234", 1, this::gpsWatch);
        Answer<Boolean> flag = new Answer<>();
        // 0x04 is answered with 'Y', which is read as true.
        assertTrue(BluetoothLERequest.checkGpsNewData(flag));
        assertTrue(flag.await(0, 3000));
        assertSent(bytes('C', 0x04));
        flag = new Answer<>();
        assertTrue(BluetoothLERequest.getGpsFileStart(flag));
        assertTrue(flag.await(0, 3000));
        // Opening the session sends 'C', five zeros and 1; closing at the end sends the same with
        // 0.
        assertSent(bytes('C', 0, 0, 0, 0, 0, 0, 1));
        FileGpsSummaryHolder file = olderFile();

        Answer<List<FileGpsCheckinHolder>> checkins = new Answer<>();
        Progress progress = new Progress();
        assertTrue(BluetoothLERequest.getGpsCheckinData(file, checkins, progress));
        List<FileGpsCheckinHolder> records = checkins.await(0, 5000);
        assertSent(bytes('C', 0x05, 26, 3, 7, 9, 5, 0, 32));
        // Of the 50 records only the two with non-zero bytes come back; the zero-filled rest of
        // the 1100 bytes is not listed.
        assertEquals(2, records.size());
        assertPoint(records.get(1).getGpsEntity(), 22 + 30.0607 / 60, 113 + 57.1334 / 60, 46);
        // The 0x80 bit on the record's first byte marks a manual check-in and is not part of the
        // degrees, which still read 22.
        assertTrue(records.get(1).getGpsEntity().isManualCheck());
        // Duration bytes 0, 0, 5, 30 are 5 min 30 s = 330. Distance 0, 20 comes back as 2000. The
        // time "07092030" equals the file start 09:05:00 plus the first record's 600 s and this
        // one's 330 s.
        assertEquals(330, records.get(1).getDuration());
        assertEquals(2000, records.get(1).getInstance());
        assertEquals(60, records.get(1).getKal(), 0);
        assertEquals("07092030", records.get(1).getDateTime());
        assertEquals(100, (int) progress.values.get(progress.values.size() - 1));

        Answer<GpsStepPaceInfo> pace = new Answer<>();
        assertTrue(BluetoothLERequest.getGpsStepPaceData(file, pace));
        GpsStepPaceInfo info = pace.await(0, 3000);
        assertSent(bytes('C', 0x08, 26, 3, 7, 9, 5, 0, 32));
        assertEquals(5000, info.getStep());
        assertEquals(1200, info.getSpeed());
        assertEquals(5 * 60 + 32, info.getPace());

        Answer<GpsTypeInfo> type = new Answer<>();
        assertTrue(BluetoothLERequest.getGpsTypeData(file, type));
        assertEquals(GpsTypeInfo.TYPE_RIDE, type.await(0, 3000).getType());
        assertSent(bytes('C', 0x09, 26, 3, 7, 9, 5, 0, 32));

        // Cleared so only the frames sent for the closing call remain to check.
        watch.clearWritten();
        flag = new Answer<>();
        assertTrue(BluetoothLERequest.getGpsFileEnd(flag));
        assertTrue(flag.await(0, 3000));
        assertSent(bytes('C', 0, 0, 0, 0, 0, 0, 0));
    }

    @Test
    public void anE1iFrom64OnSendsCheckinsWithPauses() {
        // Here there are 50 records of 26 bytes in 1300: the 22-byte layout plus four bytes, of
        // which 1, 5 is read as a pause of 65 s.
        checkins = Arrays.copyOf(bytes(22, 30, 5, 7, 'N', 113, 57, 12, 34, 'E', 0, 45,
                0, 0, 10, 0, 0, 12, 0, 0, 0, 35, 0, 0, 1, 5), 1300);
        // Set before connectWatch so the connected watch reports this firmware.
        firmware = "V64";
        connectWatch("E1I_1234", 0x30001, this::gpsWatch);
        Answer<List<FileGpsCheckinHolder>> answer = new Answer<>();
        assertTrue(BluetoothLERequest.getGpsCheckinData(olderFile(), answer, null));
        List<FileGpsCheckinHolder> records = answer.await(0, 5000);
        assertEquals(1, records.size());
        assertEquals(600, records.get(0).getDuration());
        assertEquals(65, records.get(0).getPauseDuration());
    }

    @Test
    public void aLeftOutPacketIsAskedForAgain() {
        connectWatch("S2_1234", 1, this::gpsWatch);
        FileGpsCountDataHolder count = new FileGpsCountDataHolder();
        count.setFileNameHolder(olderFile());
        count.setDataLen(3);
        // Packet 1 is left out of the first reply. The client must notice the gap and send 0x03
        // naming packet 1, which the resend branch then serves.
        served = n -> n != 1;
        Answer<FileGpsLocusHolder> locus = new Answer<>();
        assertTrue(BluetoothLERequest.getGpsLocusData(count, locus, null));
        assertPoint(points(locus.await(0, 5000)).get(1), 22 + 30.0607 / 60, 113 + 57.1334 / 60, -3);
        assertSent(bytes('C', 0x03, 0, 1, 0, 0));

        // With resends unanswered the gap never fills, and the request ends with a null result
        // within 15 s.
        resent = false;
        locus = new Answer<>();
        assertTrue(BluetoothLERequest.getGpsLocusData(count, locus, null));
        assertNull(locus.await(-1, 15000));

        // Sent again after part of the track came: the packets of the first try don't block the second's.
        manager.setBluetoothOptions(new BluetoothOptions(1000, 3));
        served = n -> true;
        // The first 0x02 reply stops after packet 0 with a frame that is no packet. The count
        // below shows the client sent 0x02 a second time, and the full track of that retry is what
        // came back.
        cutShort = true;
        watch.clearWritten();
        locus = new Answer<>();
        assertTrue(BluetoothLERequest.getGpsLocusData(count, locus, null));
        assertPoint(points(locus.await(0, 5000)).get(0), 22 + 30.0507 / 60, 113 + 57.1234 / 60, 45);
        // Only track requests are counted: the first try and exactly one retry.
        assertEquals(2, watch.written(WatchStandIn.DATA).stream().filter(frame -> frame[1] == 0x02).count());
    }

    /**
     * Collects the points in packet order by looking the map up under the keys "0", "1" and so on;
     * every test track has three.
     */
    private static List<GpsDataEntity> points(FileGpsLocusHolder locus) {
        List<GpsDataEntity> points = new ArrayList<>();
        for (int i = 0; i < locus.getRevicePackage().size(); i++) {
            points.add(locus.getReviceMap().get(String.valueOf(i)));
        }
        assertEquals(3, points.size());
        return points;
    }

    private static void assertPoint(GpsDataEntity point, double latitude, double longitude, int altitude) {
        // A tolerance of 1e-7 degree absorbs the rounding of the divisions by 60 in the expected
        // values.
        assertEquals(latitude, point.getLatitude(), 1e-7);
        assertEquals(longitude, point.getLongitude(), 1e-7);
        assertEquals(altitude, point.getAltitude());
    }
}
