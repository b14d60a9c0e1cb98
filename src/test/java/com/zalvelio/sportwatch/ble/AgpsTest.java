/*
 * Runs the AGPS sync and the single AGPS requests of BluetoothLERequest against two scripted
 * watches. E2Watch joins protocol-buffer E2 frames by their length field. OlderWatch answers fixed
 * 20-byte commands and 516-byte data frames. Each test connects one of them, lets the request run,
 * then checks the exact frames received, the callback codes and the progress the listener saw.
 * waitWhileSyncing keeps the wait budget from running down while a sync worker thread is busy, so
 * slow steps are not mistaken for a stall.
 */
package com.zalvelio.sportwatch.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.InvalidProtocolBufferException;
import com.zalvelio.protocbuf.entity.Agps;
import com.zalvelio.protocbuf.entity.DeviceCommon;
import com.zalvelio.protocbuf.entity.DeviceInfo;
import com.zalvelio.sportwatch.ble.callback.OnBleRequestCallback;
import com.zalvelio.sportwatch.ble.entity.AgpsFileInfo;
import com.zalvelio.sportwatch.ble.entity.AgpsTimestampEntity;
import com.zalvelio.sportwatch.ble.entity.LocationData;
import com.zalvelio.sportwatch.ble.outercallback.OnBleProgressListener;
import com.zalvelio.sportwatch.ble.util.BleUtils;
import com.zalvelio.sportwatch.stub.WatchStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

public class AgpsTest extends WatchTest {

    /**
     * JUnit makes a fresh folder before each test and deletes it afterwards, so the file names
     * used below never clash.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * An E2 watch: joins the 20-byte writes into frames by their length field, records it (cmdId -1 when its CRC is wrong)
     * and answers with the body the handler gives (same packet number and cmdId), split into 20-byte notifications.
     */
    static final class E2Watch implements Function<byte[], List<byte[]>> {
        /**
         * Every decoded frame in arrival order, including frames that got no answer; tests clear
         * it and read it while the responder adds to it.
         */
        final List<E2Request> frames = Collections.synchronizedList(new ArrayList<>());
        final Function<E2Request, byte[]> handler;
        /**
         * Holds the bytes of an unfinished frame between calls to apply.
         */
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        E2Watch(Function<E2Request, byte[]> handler) {
            this.handler = handler;
        }

        @Override
        public synchronized List<byte[]> apply(byte[] packet) {
            // decodeE2 gives null until a whole frame has been gathered, so partial writes get no
            // answer.
            E2Request frame = decodeE2(pending, packet);
            if (frame == null) {
                return Collections.emptyList();
            }
            frames.add(frame);
            byte[] body = handler.apply(frame);
            // A null body from the handler leaves the frame unanswered, which is how tests make
            // the watch go silent.
            return body == null ? Collections.emptyList() : e2Reply(frame.pkgNo, frame.cmdId, body);
        }

        List<E2Request> frames(int cmdId) {
            List<E2Request> out = new ArrayList<>();
            // Iterating a synchronized list needs its lock held; otherwise a frame added meanwhile
            // can throw ConcurrentModificationException.
            synchronized (frames) {
                for (E2Request frame : frames) {
                    if (frame.cmdId == cmdId) {
                        out.add(frame);
                    }
                }
            }
            return out;
        }
    }

    /**
     * Reports a watch that supports AGPS and holds files with the given update times.
     */
    static byte[] deviceInfo(int agpsTime, int calTime) {
        return DeviceInfo.DeviceInfoPull.newBuilder().setType(DeviceInfo.DT.DT_Unknown).setIsSupportAgps(true)
                .setAgpsUpdateTime(agpsTime).setGpsCalUpdateTime(calTime).build().toByteArray();
    }

    /**
     * Body of the watch's answer to one AGPS chunk.
     */
    static byte[] agpsPull(boolean suc, Agps.AgpsErrorType error) {
        return Agps.SetAGPSPull.newBuilder().setIsSuc(suc).setErrorType(error).build().toByteArray();
    }

    /** Answers time (CommonBoolPull), device info (watch holds nothing yet) and, through agps, each chunk. */
    static Function<E2Request, byte[]> e2Answers(Function<Agps.SetAGPSPush, byte[]> agps) {
        return frame -> {
            try {
                switch (frame.cmdId) {
                    case 1:
                        // Both times 0, and with this answer the sync sends both files.
                        return deviceInfo(0, 0);
                    case 0x10:
                        return DeviceCommon.CommonBoolPull.newBuilder().setIsSuc(true).build().toByteArray();
                    case 20:
                        return agps.apply(Agps.SetAGPSPush.parseFrom(frame.body));
                    // Any other command gets no answer.
                    default:
                        return null;
                }
            } catch (InvalidProtocolBufferException e) {
                // A body that fails to parse as SetAGPSPush fails the test instead of being
                // answered.
                throw new AssertionError(e);
            }
        };
    }

    /** Progress as the listener sees it: "start", the values, "end true/false". */
    static final class Progress implements OnBleProgressListener {
        final List<String> seen = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onStart() {
            seen.add("start");
        }

        @Override
        public void onProgress(int progress) {
            seen.add(String.valueOf(progress));
        }

        @Override
        public void onEnd(boolean success) {
            seen.add("end " + success);
        }
    }

    /**
     * Kept by agpsFile and calFile so the assertions compare the sent chunks with the exact bytes
     * written to disk.
     */
    private byte[] agpsData;
    private byte[] calData;

    private AgpsFileInfo file(String name, byte[] data, long time) throws IOException {
        File file = folder.newFile(name);
        Files.write(file.toPath(), data);
        // 7 is the cache day; the E2 pushes carry it back as getCacheDay.
        return new AgpsFileInfo(time, file.getPath(), 7);
    }

    private AgpsFileInfo agpsFile() throws IOException {
        agpsData = new byte[1100];
        for (int i = 0; i < agpsData.length; i++) {
            // i * 7 alone repeats every 256 bytes. Adding i >> 8 makes each 256-byte block differ,
            // so a chunk read from the wrong offset fails the comparison.
            agpsData[i] = (byte) (i * 7 + (i >> 8) + 3);
        }
        return file("agps.dat", agpsData, 1_700_000_000L);
    }

    private AgpsFileInfo calFile() throws IOException {
        calData = new byte[600];
        for (int i = 0; i < calData.length; i++) {
            calData[i] = (byte) (i * 13 + (i >> 8) + 1);
        }
        return file("cal.dat", calData, 1_700_000_100L);
    }

    /**
     * 22.5 N, 113.25 E, UTC+8 in minutes, with a fix time; used by every sync that should pass its
     * checks.
     */
    private static final LocationData SHENZHEN = new LocationData(22.5, 113.25, 480, 1_700_000_200L);

    private WatchStandIn watch;

    private E2Watch connectE2(Function<E2Request, byte[]> answers) {
        watch = new WatchStandIn("00:11:22:33:44:66", "935_1234");
        watch.setBattery(80);
        watch.setFirmware("935,1,V1.60");
        E2Watch e2 = new E2Watch(answers);
        watch.setResponder(e2);
        connect(watch);
        // Frames sent while connecting are cleared, so each test counts only its own.
        e2.frames.clear();
        return e2;
    }

    /**
     * An older watch: answers 'C' frames as the type request, "TIME" and every "AGPS" frame with "OK" (the query with
     * the two stored times), and joins each 'P' data frame (4 + 512 bytes) before answering it.
     */
    static final class OlderWatch implements Function<byte[], List<byte[]>> {
        final List<byte[]> frames = Collections.synchronizedList(new ArrayList<>());
        final int agpsTime;
        final int calTime;
        /**
         * volatile so a change made by the test thread is seen by the thread that calls apply.
         */
        volatile boolean answersTimeQuery = true;
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        OlderWatch(int agpsTime, int calTime) {
            this.agpsTime = agpsTime;
            this.calTime = calTime;
        }

        @Override
        public synchronized List<byte[]> apply(byte[] packet) {
            // A 'P' starts a data frame, and every later write is joined to it until 516 bytes
            // have arrived: the 'P', the index, 512 data bytes and two CRC bytes.
            if (pending.size() > 0 || packet[0] == 'P') {
                pending.write(packet, 0, packet.length);
                if (pending.size() < 4 + 512) {
                    return Collections.emptyList();
                }
                // Anything past 516 bytes in the last write is dropped before the frame is
                // recorded.
                packet = Arrays.copyOf(pending.toByteArray(), 4 + 512);
                pending.reset();
            }
            frames.add(packet);
            String head = new String(packet, 0, 4, StandardCharsets.US_ASCII);
            if (packet[0] == 'C') {
                return Collections.singletonList(typeReply(1));
            } else if (packet[0] == 'P') {
                return Collections.singletonList(reply("P", packet[1], 'O', 'K'));
            } else if (head.equals("TIME")) {
                return Collections.singletonList(reply("TIME"));
            } else if (head.equals("AGPS") && packet[5] == 0) {
                // The answer holds the AGPS time and then the almanac time, each as four
                // big-endian bytes from byte 6.
                return !answersTimeQuery ? Collections.emptyList() : Collections.singletonList(reply("AGPS", 0, 0,
                        agpsTime >> 24, agpsTime >> 16, agpsTime >> 8, agpsTime, calTime >> 24, calTime >> 16, calTime >> 8, calTime));
            } else if (head.equals("AGPS")) {
                // Other sub-commands are acknowledged with their own sub-command and OK.
                return Collections.singletonList(reply("AGPS", packet[5], 0, 'O', 'K'));
            }
            return Collections.emptyList();
        }
    }

    private OlderWatch connectOlder(int agpsTime, int calTime) {
        WatchStandIn watch = new WatchStandIn("00:11:22:33:44:77", "R3_1234");
        watch.setBattery(80);
        watch.setFirmware("V1.2");
        OlderWatch older = new OlderWatch(agpsTime, calTime);
        watch.setResponder(older);
        connect(watch);
        older.frames.clear();
        return older;
    }

    /** A 20-byte "AGPS" frame: sub-command short, then the given bytes from byte 6. */
    static byte[] agpsFrame(int sub, int... bytes) {
        // Bytes 4 and 5 hold the sub-command, high byte first.
        byte[] out = reply("AGPS", 0, sub);
        for (int i = 0; i < bytes.length; i++) {
            out[6 + i] = (byte) bytes[i];
        }
        return out;
    }

    /** A 'P' data frame: index, the 512-byte buffer (data from offset, zero-padded), genCrc of the buffer reversed. */
    static byte[] dataFrame(int index, byte[] data, int offset) {
        // Arrays.copyOfRange pads with zeros past the end of data, so the last packet of a file is
        // still a full 512 bytes.
        byte[] buffer = Arrays.copyOfRange(data, offset, offset + 512);
        byte[] out = new byte[4 + 512];
        out[0] = 'P';
        out[1] = (byte) index;
        System.arraycopy(buffer, 0, out, 2, 512);
        // The CRC also covers the zero padding.
        short crc = BleUtils.genCrc(buffer);
        out[514] = (byte) crc;
        out[515] = (byte) (crc >> 8);
        return out;
    }

    /** Makes one request and waits for its callback, which must report success; returns the data. */
    private static <T> T call(Consumer<OnBleRequestCallback<T>> request) {
        List<Object> done = Collections.synchronizedList(new ArrayList<>());
        // The callback's code and data are stored in that order, so two entries mean the callback
        // has run.
        request.accept((code, data) -> {
            done.add(code);
            done.add(data);
        });
        assertTrue("answered", waitFor(() -> done.size() == 2, 5000));
        // 0 is the success code; anything else fails here before the data is cast.
        assertEquals(0, done.get(0));
        @SuppressWarnings("unchecked")
        T data = (T) done.get(1);
        return data;
    }

    /**
     * Like waitFor, but lets no time pass while the sync's worker thread is running: it sends a request and then waits
     * for the answer with a bare wait(), so, as on a phone, it must be waiting before the answer comes back.
     */
    private static boolean waitWhileSyncing(BooleanSupplier condition, long maxMillis) {
        // After 30 s of real time the budget advances anyway, so a thread stuck RUNNABLE in the
        // agps package cannot hold the wait open for good.
        long realLimit = System.currentTimeMillis() + 30000;
        for (long passed = 0; passed <= maxMillis; ) {
            if (condition.getAsBoolean()) {
                return true;
            }
            // The budget advances only while no sync thread is running, or once the real-time cap
            // has passed.
            if (!syncWorkerRunning() || System.currentTimeMillis() > realLimit) {
                idle(10);
                passed += 10;
            }
            nap();
        }
        return condition.getAsBoolean();
    }

    private static boolean syncWorkerRunning() {
        // Threads parked in wait() are WAITING and are not counted, so a worker waiting for a
        // reply lets the budget run.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            Thread.State state = thread.getKey().getState();
            if (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED) {
                for (StackTraceElement frame : thread.getValue()) {
                    if (frame.getClassName().startsWith("com.zalvelio.sportwatch.ble.agps.")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Starts the sync and waits for the callback; returns {code, resultCode}. */
    private int[] sync(LocationData location, AgpsFileInfo agps, AgpsFileInfo cal, OnBleProgressListener progress) {
        // 99 marks a field the callback never set.
        int[] result = {99, 99};
        List<Integer> done = Collections.synchronizedList(new ArrayList<>());
        BluetoothLERequest.startSyncAgps(location, agps, cal, (code, resultCode) -> {
            result[0] = code;
            result[1] = resultCode;
            // The synchronized list, not the array, signals completion.
            done.add(code);
        }, progress);
        assertTrue("sync ended", waitWhileSyncing(() -> !done.isEmpty(), 20000));
        return result;
    }

    @Test
    public void e2WatchGetsTheAgpsAndAlmanacFilesInChunks() throws IOException {
        E2Watch e2 = connectE2(e2Answers(push -> agpsPull(true, Agps.AgpsErrorType.Error_None)));
        Progress progress = new Progress();

        // The 1100-byte AGPS file goes as six 200-byte chunks, the last holding 100 bytes, and the
        // 600-byte almanac goes as three. Both the code and the result code must be 0.
        assertArrayEquals(new int[] {0, 0}, sync(SHENZHEN, agpsFile(), calFile(), progress));

        List<Integer> order = new ArrayList<>();
        for (E2Request frame : e2.frames) {
            order.add(frame.cmdId);
        }
        // Time first, then device info with isFast true, then the nine chunks, then device info
        // with isFast false.
        assertEquals(Arrays.asList(0x10, 1, 20, 20, 20, 20, 20, 20, 20, 20, 20, 1), order);
        List<E2Request> pushes = e2.frames(20);
        // The E2 location uses ten-thousandths of a minute: 0.5 degree is 30 minutes, so 300000,
        // and 0.25 degree is 15 minutes, so 150000.
        Agps.AGPSLocationInfo where = Agps.AGPSLocationInfo.newBuilder().setLatDegree(22).setLatMinute(300000)
                .setLonDegree(113).setLonMinute(150000).setTimezone(480).setCurrTime(1_700_000_200).build();
        for (int i = 0; i < 9; i++) {
            Agps.SetAGPSPush push = Agps.SetAGPSPush.parseFrom(pushes.get(i).body);
            // Pushes 0 to 5 belong to the AGPS file and pushes 6 to 8 to the almanac, whose index
            // restarts at 0.
            boolean agps = i < 6;
            byte[] data = agps ? agpsData : calData;
            int index = agps ? i : i - 6;
            assertEquals(index, push.getIndex());
            // The length is the file's chunk count, not a byte count.
            assertEquals(agps ? 6 : 3, push.getLength());
            assertEquals(7, push.getCacheDay());
            // The CRC of the whole file, the same in every chunk of it.
            assertEquals(BleUtils.genCrcInt(data), push.getFullFileCrc());
            assertEquals(agps ? 1_700_000_000 : 1_700_000_100, push.getAgpsUpdateTime());
            assertArrayEquals(Arrays.copyOfRange(data, index * 200, Math.min(data.length, index * 200 + 200)),
                    push.getBuffer().toByteArray());
            // Only AGPS chunks carry the location; almanac chunks carry the default message.
            assertEquals(agps ? where : Agps.AGPSLocationInfo.getDefaultInstance(), push.getLocationInfo());
            assertEquals(agps ? Agps.AgpsFileType.File_Type_AGPS : Agps.AgpsFileType.File_Type_Calender, push.getFileType());
        }
        assertTrue(DeviceInfo.DeviceInfoPush.parseFrom(e2.frames(1).get(0).body).getIsFast());
        assertEquals(false, DeviceInfo.DeviceInfoPush.parseFrom(e2.frames(1).get(1).body).getIsFast());
        // One value after each accepted chunk, six and then three, then 99 before the end.
        assertEquals(Arrays.asList("start", "6", "13", "20", "26", "33", "40", "63", "76", "90", "99", "end true"), progress.seen);
    }

    @Test
    public void olderWatchGetsTheAgpsAndAlmanacFilesInPackets() throws IOException {
        // Both stored times are 0, so both files are sent.
        OlderWatch older = connectOlder(0, 0);
        Progress progress = new Progress();

        assertArrayEquals(new int[] {0, 0}, sync(SHENZHEN, agpsFile(), calFile(), progress));

        List<byte[]> frames = older.frames;
        // TIME, a type request, the time query, location, AGPS file info, three data frames,
        // almanac info, two data frames and a closing 'C' frame.
        assertEquals(12, frames.size());
        assertEquals("TIME", new String(frames.get(0), 0, 4, StandardCharsets.US_ASCII));
        assertArrayEquals(reply("C", 0, 0, 0, 0, 0, 0, 1), frames.get(1));
        assertArrayEquals(agpsFrame(0), frames.get(2));
        // longitude 113 and 15000 thousandths of a minute, latitude 22 and 30000, UTC+8, altitude 0
        assertArrayEquals(agpsFrame(2, 0, 113, 0x3a, 0x98, 0, 22, 0x75, 0x30, 8, 0, 0), frames.get(3));
        int agpsCrc = BleUtils.genCrcInt(agpsData);
        // Sub-command 1: three packets (1100 bytes in 512-byte frames), the length 1100 as 00 00
        // 04 4C, the time 1_700_000_000 as 65 53 F1 00, then the CRC low byte first.
        assertArrayEquals(agpsFrame(1, 3, 0, 0, 0x04, 0x4c, 0x65, 0x53, 0xf1, 0x00, agpsCrc, agpsCrc >> 8), frames.get(4));
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(dataFrame(i, agpsData, i * 512), frames.get(5 + i));
        }
        short calCrc = BleUtils.genCrc(calData);
        // The almanac info puts its CRC high byte first, unlike the AGPS info above; 600 is 02 58,
        // and the time 1_700_000_100 ends in 0x64.
        assertArrayEquals(agpsFrame(3, 2, 0, 0, 0x02, 0x58, 0x65, 0x53, 0xf1, 0x64, calCrc >> 8, calCrc), frames.get(8));
        assertArrayEquals(dataFrame(0, calData, 0), frames.get(9));
        assertArrayEquals(dataFrame(1, calData, 512), frames.get(10));
        assertArrayEquals(reply("C"), frames.get(11));
        assertEquals(Arrays.asList("start", "3", "49", "89", "90", "99", "end true"), progress.seen);
    }

    @Test
    public void singleStepsReachTheOlderWatch() {
        // Distinct times, so each field of the reply can be told apart.
        OlderWatch older = connectOlder(1_234_567, 7_654_321);

        // getAGPSTimestamp returns only the first of the two times.
        assertEquals(Integer.valueOf(1_234_567), call(BluetoothLERequest::getAGPSTimestamp));
        AgpsTimestampEntity times = call(BluetoothLERequest::getAGPSTimestampEntity);
        assertEquals(1_234_567, times.getAgpsTime());
        assertEquals(7_654_321, times.getAgpsCalTime());
        // Each single write is answered OK and reported as true.
        assertEquals(true, AgpsTest.<Boolean>call(cb -> BluetoothLERequest.writeAGPSInfo(1_700_000_000, 2, 300, cb)));
        assertEquals(true, AgpsTest.<Boolean>call(cb -> BluetoothLERequest.writeAGPSCalInfo(1_700_000_100, 2, 600, 0x1234, cb)));
        assertEquals(true, AgpsTest.<Boolean>call(cb -> BluetoothLERequest.writeAGPSLocation(-33.5, 151.25, 12, 600, cb)));
        byte[] data = new byte[512];
        Arrays.fill(data, (byte) 0x5a);
        assertEquals(true, AgpsTest.<Boolean>call(cb -> BluetoothLERequest.writeAGPSData(5, data, cb)));

        List<byte[]> frames = older.frames;
        assertEquals(6, frames.size());
        // One time query for each timestamp call.
        assertArrayEquals(agpsFrame(0), frames.get(0));
        assertArrayEquals(agpsFrame(0), frames.get(1));
        // short layout: count, length 300 in two bytes, time
        assertArrayEquals(agpsFrame(1, 2, 0x01, 0x2c, 0x65, 0x53, 0xf1, 0x00), frames.get(2));
        // writeAGPSCalInfo uses the long layout: the length 600 in four bytes, then the given CRC
        // 0x1234 high byte first.
        assertArrayEquals(agpsFrame(3, 2, 0, 0, 0x02, 0x58, 0x65, 0x53, 0xf1, 0x64, 0x12, 0x34), frames.get(3));
        // longitude 151 and 15000, latitude -33 and -30000, 600 minutes = 10 hours, altitude 12
        assertArrayEquals(agpsFrame(2, 0, 151, 0x3a, 0x98, 0xff, 0xdf, 0x8a, 0xd0, 10, 0, 12), frames.get(4));
        // Index 5 goes into byte 1 unchanged.
        assertArrayEquals(dataFrame(5, data, 0), frames.get(5));
    }

    @Test
    public void locationOrFileInfoFailingTheChecksGivesItsCodeWithNothingSent() throws IOException {
        AgpsFileInfo agps = agpsFile();
        AgpsFileInfo cal = calFile();
        // A time zone of 800 minutes fails the location check, result -2.
        LocationData badZone = new LocationData(22.5, 113.25, 800, 1_700_000_200L);
        // Cache day 0 fails the AGPS file check, result -3.
        AgpsFileInfo noCacheDay = new AgpsFileInfo(1_700_000_000L, agps.srcFilePath, 0);
        // A path that does not exist fails the almanac check, result -4.
        AgpsFileInfo noFile = new AgpsFileInfo(1_700_000_100L, cal.srcFilePath + ".missing");
        Progress progress = new Progress();
        // Nothing connected: the older watch's syncer checks.
        assertArrayEquals(new int[] {-1, -2}, sync(badZone, agps, cal, progress));
        assertArrayEquals(new int[] {-1, -3}, sync(SHENZHEN, noCacheDay, cal, progress));
        assertArrayEquals(new int[] {-1, -4}, sync(SHENZHEN, agps, noFile, progress));

        E2Watch e2 = connectE2(e2Answers(push -> agpsPull(true, Agps.AgpsErrorType.Error_None)));
        assertArrayEquals(new int[] {-1, -2}, sync(badZone, agps, cal, progress));
        assertArrayEquals(new int[] {-1, -3}, sync(SHENZHEN, noCacheDay, cal, progress));
        assertArrayEquals(new int[] {-1, -4}, sync(SHENZHEN, agps, noFile, progress));
        // Lets time pass so that a frame sent late would still be recorded before the assertions.
        idle(500);
        assertTrue(e2.frames.isEmpty());
        // Failed checks end the sync before onStart, so the listener saw nothing.
        assertTrue(progress.seen.isEmpty());
    }

    @Test
    public void refusedChunkIsSentAgainAndAFileCrcErrorEndsWithMinusFive() throws IOException {
        AgpsFileInfo agps = agpsFile();
        AgpsFileInfo cal = calFile();
        List<Integer> refused = Collections.synchronizedList(new ArrayList<>());
        // Arrays let the handler lambda read flags that the test changes later.
        boolean[] crcError = {false};
        E2Watch e2 = connectE2(e2Answers(push -> {
            if (crcError[0] && push.getIndex() == 2) {
                return agpsPull(false, Agps.AgpsErrorType.Error_File_Crc);
            }
            // Refuses chunk 1 once only, with no error type.
            if (!crcError[0] && push.getIndex() == 1 && refused.isEmpty()) {
                refused.add(1);
                return agpsPull(false, Agps.AgpsErrorType.Error_None);
            }
            return agpsPull(true, Agps.AgpsErrorType.Error_None);
        }));

        assertArrayEquals(new int[] {0, 0}, sync(SHENZHEN, agps, cal, new Progress()));
        // The refused chunk 1 is sent again, and the sync then carries on to the end.
        assertEquals(Arrays.asList(0, 1, 1, 2, 3, 4, 5, 0, 1, 2), indices(e2.frames(20)));

        e2.frames.clear();
        crcError[0] = true;
        Progress progress = new Progress();
        // The chunk answered with Error_File_Crc is not sent again; the sync stops with -5 after
        // chunk 2.
        assertArrayEquals(new int[] {-1, -5}, sync(SHENZHEN, agps, cal, progress));
        assertEquals(Arrays.asList(0, 1, 2), indices(e2.frames(20)));
        List<E2Request> modes = e2.frames(1);
        // Even after the failure, the last device info push has isFast false.
        assertEquals(false, DeviceInfo.DeviceInfoPush.parseFrom(modes.get(modes.size() - 1).body).getIsFast());
        assertEquals(Arrays.asList("start", "6", "13", "end false"), progress.seen);
    }

    @Test
    public void olderWatchSilentOnTheTimeQueryFailsTheSyncAndTheQuery() throws IOException {
        OlderWatch older = connectOlder(0, 0);
        // The AGPS time query now gets no answer.
        older.answersTimeQuery = false;
        Progress progress = new Progress();
        // With no reply to the query, the sync fails with result code 0 before any data frame.
        assertArrayEquals(new int[] {-1, 0}, sync(SHENZHEN, agpsFile(), calFile(), progress));
        synchronized (older.frames) {
            assertTrue("no data sent", older.frames.stream().noneMatch(frame -> frame[0] == 'P'));
        }
        assertEquals(Arrays.asList("start", "end false"), progress.seen);

        List<Object> time = Collections.synchronizedList(new ArrayList<>());
        BluetoothLERequest.getAGPSTimestamp((code, data) -> {
            time.add(code);
            time.add(data);
        });
        // Without a reply, the single query reports -1 with null data within 15 s of waiting.
        assertTrue(waitFor(() -> time.size() == 2, 15000));
        assertEquals(Arrays.asList(-1, null), time);
    }

    @Test
    public void fileThatCannotBeReadEndsTheSyncWithItsCode() throws IOException {
        E2Watch e2 = connectE2(e2Answers(push -> agpsPull(true, Agps.AgpsErrorType.Error_None)));
        // Quiet: were the sync to loop for good, its log lines would fill the memory before the wait ends.
        manager.debugMode(false);
        // A folder path exists but cannot be read as a file.
        AgpsFileInfo folderAsFile = new AgpsFileInfo(1_700_000_050L, folder.getRoot().getPath(), 7);
        // Used as the AGPS file, it stops the sync with -3 before any chunk is sent.
        assertArrayEquals(new int[] {-1, -3}, sync(SHENZHEN, folderAsFile, calFile(), new Progress()));
        assertTrue(e2.frames(20).isEmpty());
        Progress progress = new Progress();
        assertArrayEquals(new int[] {-1, -4}, sync(SHENZHEN, agpsFile(), folderAsFile, progress));
        // Used as the almanac file, it still lets the six AGPS chunks go out first, and the sync
        // then ends with -4.
        assertEquals(6, e2.frames(20).size());
        assertEquals("end false", progress.seen.get(progress.seen.size() - 1));
    }

    @Test
    public void linkLostOnEnteringHighSpeedModeFailsTheSync() throws IOException {
        Function<E2Request, byte[]> answers = e2Answers(push -> agpsPull(true, Agps.AgpsErrorType.Error_None));
        boolean[] syncing = {false};
        E2Watch e2 = connectE2(frame -> {
            // syncing is false while connecting, so only the sync's own device info request drops
            // the link and gets no answer.
            if (syncing[0] && frame.cmdId == 1) {
                watch.dropLink();
                return null;
            }
            return answers.apply(frame);
        });
        syncing[0] = true;
        Progress progress = new Progress();
        // The dropped link gives -1 with result 0, and no chunk is sent.
        assertArrayEquals(new int[] {-1, 0}, sync(SHENZHEN, agpsFile(), calFile(), progress));
        assertTrue(e2.frames(20).isEmpty());
        assertEquals("end false", progress.seen.get(progress.seen.size() - 1));
    }

    @Test
    public void e2WatchWithoutAgpsSupportEndsTheSyncWithNothingSent() throws IOException {
        Function<E2Request, byte[]> answers = e2Answers(push -> agpsPull(true, Agps.AgpsErrorType.Error_None));
        // This watch answers device info with AGPS support off.
        E2Watch e2 = connectE2(frame -> frame.cmdId == 1
                ? DeviceInfo.DeviceInfoPull.newBuilder().setIsSupportAgps(false).build().toByteArray() : answers.apply(frame));
        // Quiet: were the sync to loop for good, its log lines would fill the memory before the wait ends.
        manager.debugMode(false);
        Progress progress = new Progress();
        // Missing support is not a failure: the sync reports 0, 0, and the listener goes straight
        // from start to end true.
        assertArrayEquals(new int[] {0, 0}, sync(SHENZHEN, agpsFile(), calFile(), progress));
        assertTrue(e2.frames(20).isEmpty());
        assertEquals(Arrays.asList("start", "end true"), progress.seen);
    }

    /**
     * Reads the chunk index of each pushed frame, in the order the frames were sent.
     */
    private static List<Integer> indices(List<E2Request> pushes) throws IOException {
        List<Integer> out = new ArrayList<>();
        for (E2Request push : pushes) {
            out.add(Agps.SetAGPSPush.parseFrom(push.body).getIndex());
        }
        return out;
    }
}
