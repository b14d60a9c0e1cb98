/*
 * Sets up tests that drive the BLE library against a WatchStandIn peer on Robolectric's Bluetooth
 * shadows, and supplies helpers for scripting that peer. startLibrary and stopLibrary bracket each
 * test around the BLEManager singleton. waitFor and idle advance the main looper so that the
 * library's posted work and the watch's callbacks run. find and connect use these to go from
 * scanning to a live link, and connect calls find first. The reply, typeReply and e2 helpers build
 * and parse the byte frames that a responder set on the watch receives and returns.
 */
package com.zalvelio.sportwatch.ble;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.zalvelio.sportwatch.ble.callback.BluetoothDeviceSearchResult;
import com.zalvelio.sportwatch.ble.callback.OnBluetoothDeviceSearchListener;
import com.zalvelio.sportwatch.ble.util.BleUtils;
import com.zalvelio.sportwatch.stub.WatchStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Starts the library as an app does, with the watch stand-in as its peer. */
@RunWith(RobolectricTestRunner.class)
public abstract class WatchTest {

    /**
     * Set anew for each test in startLibrary from the BLEManager singleton.
     */
    protected BLEManager manager;

    @Before
    public void startLibrary() {
        // The adapter is switched on before the library is initialized, so that it finds Bluetooth
        // enabled from the start.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BLEManager.initApplication(RuntimeEnvironment.getApplication());
        manager = BLEManager.getInstance();
        manager.debugMode(true);
    }

    @After
    public void stopLibrary() {
        // The looper is then run for a further second, so that work posted during shutdown
        // finishes before the next test starts.
        BLEManager.getInstance().destory();
        idle(1000);
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets time pass in small steps, so that background threads get their turn, until the condition holds. */
    protected static boolean waitFor(BooleanSupplier condition, long maxMillis) {
        // Each pass moves looper time on by 10 ms. A limit of 5000 therefore allows 501 checks,
        // plus the final one after the loop.
        for (long passed = 0; passed <= maxMillis; passed += 10) {
            if (condition.getAsBoolean()) {
                return true;
            }
            idle(10);
            nap();
        }
        return condition.getAsBoolean();
    }

    /** Sleeps 1 ms of real time, so that background threads get their turn. */
    protected static void nap() {
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Searches until the watch is reported; returns its search result. */
    protected BluetoothDeviceSearchResult find(WatchStandIn watch) {
        AtomicReference<BluetoothDeviceSearchResult> found = new AtomicReference<>();
        OnBluetoothDeviceSearchListener search = (status, result) -> {
            // Only reports with status 1 that name this watch's address are kept. Reports for any
            // other device are ignored.
            if (status == 1 && result.getDevice().getAddress().equals(watch.getDevice().getAddress())) {
                found.set(result);
            }
        };
        manager.startSearch(search);
        assertTrue(waitFor(() -> {
            // The watch is advertised again on every poll, because advertise only reaches scans
            // that are already active, and the search may not have started scanning until the
            // looper has run.
            watch.advertise(-50);
            return found.get() != null;
        }, 5000));
        // The listener is removed once the watch is found, so that later searches do not feed this
        // reference.
        manager.removeSearchLisenter(search);
        return found.get();
    }

    /** Finds the watch, then connects it as an app does; returns the search result. */
    protected BluetoothDeviceSearchResult connect(WatchStandIn watch) {
        BluetoothDeviceSearchResult found = find(watch);
        // The list is synchronized because the connect callback and the polling loop may run on
        // different threads.
        List<Integer> codes = Collections.synchronizedList(new ArrayList<>());
        manager.connect(found, (code, result) -> codes.add(code), true);
        // Result code 0 is the one treated as connected. Any other codes are collected but
        // ignored.
        assertTrue("connected", waitFor(() -> codes.contains(0), 10000));
        return found;
    }

    /** An older watch (S2) that answers the type request and nothing else. */
    protected static WatchStandIn olderWatch() {
        WatchStandIn watch = new WatchStandIn("00:11:22:33:44:55", "S2_1234");
        // Only a write whose first byte is 'C' gets a reply, which is typeReply(1). Every other
        // write gets no notification.
        watch.setResponder(data -> data[0] == 'C' ? Collections.singletonList(typeReply(1)) : Collections.emptyList());
        return watch;
    }

    /** A watch reply: text, then bytes, zero-padded to 20 bytes. */
    protected static byte[] reply(String text, int... bytes) {
        // The text is assumed to be ASCII, so its length in characters equals its length in bytes.
        byte[] out = new byte[Math.max(20, text.length() + bytes.length)];
        byte[] head = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(head, 0, out, 0, head.length);
        for (int i = 0; i < bytes.length; i++) {
            out[head.length + i] = (byte) bytes[i];
        }
        return out;
    }

    /** The reply an older watch of the given code (EZON0001 is an S2) gives to the type request. */
    protected static byte[] typeReply(int code) {
        // Each shift is cut to its low byte when stored, so the code goes out big-endian. For
        // example, typeReply(1) gives "EZON", then 0, 0, 0, 1, then 12 zero bytes.
        return reply("EZON", code >> 24, code >> 16, code >> 8, code);
    }

    /** An E2 request as the watch received it: whole frame, packet number, cmdId (-1 when the CRC is wrong), body. */
    protected static final class E2Request {
        final byte[] raw;
        final int pkgNo;
        final int cmdId;
        final byte[] body;

        E2Request(byte[] raw, int pkgNo, int cmdId, byte[] body) {
            this.raw = raw;
            this.pkgNo = pkgNo;
            this.cmdId = cmdId;
            this.body = body;
        }
    }

    /** Adds one write to pending; returns the E2 request it completes (padding after the CRC dropped), else null. */
    protected static E2Request decodeE2(ByteArrayOutputStream pending, byte[] write) {
        // A write that does not start with 'A' while nothing is pending is dropped, so stray
        // writes cannot start a frame.
        if (pending.size() == 0 && write[0] != 'A') {
            return null;
        }
        pending.write(write, 0, write.length);
        byte[] bytes = pending.toByteArray();
        int dataLen = 0;
        // The length field starts at index 2, after 'A' and the packet number. Its groups of 7
        // bits come low group first, and a set top bit means another byte follows. For example,
        // bytes 0xCA then 0x01 give 74 + 128 = 202.
        int at = 2;
        for (int shift = 0; ; shift += 7) {
            if (at >= bytes.length) {
                return null;
            }
            int b = bytes[at++] & 0xff;
            dataLen |= (b & 0x7f) << shift;
            if ((b & 0x80) == 0) {
                break;
            }
        }
        int end = at + dataLen;
        // The frame is still incomplete, so the bytes stay pending and the next write is appended
        // to them.
        if (bytes.length < end + 2) {
            return null;
        }
        // Anything pending beyond the CRC, such as zero padding, is discarded together with the
        // frame.
        pending.reset();
        // The CRC covers everything before it: 'A', the packet number, the length, the cmdId and
        // the body. This is the same span that e2Frame hashes.
        boolean crcOk = BleUtils.genCrcInt(Arrays.copyOf(bytes, end)) == (((bytes[end] & 0xff) << 8) | (bytes[end + 1] & 0xff));
        return new E2Request(Arrays.copyOf(bytes, end + 2), bytes[1] & 0xff,
                crcOk ? ((bytes[at] & 0xff) << 8) | (bytes[at + 1] & 0xff) : -1, Arrays.copyOfRange(bytes, at + 2, end));
    }

    /** An E2 frame: 'A', packet number, base-128 length of cmdId and body, cmdId, body, CRC (both big-endian). */
    protected static byte[] e2Frame(int pkgNo, int cmdId, byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('A');
        out.write(pkgNo);
        int len = 2 + body.length;
        // For example, a 200-byte body gives a length of 202, which is written as 0xCA then 0x01.
        for (; len > 0x7f; len >>>= 7) {
            out.write(len & 0x7f | 0x80);
        }
        out.write(len);
        out.write(cmdId >> 8);
        out.write(cmdId);
        out.write(body, 0, body.length);
        int crc = BleUtils.genCrcInt(out.toByteArray());
        out.write(crc >> 8);
        out.write(crc);
        return out.toByteArray();
    }

    /** The watch's E2 reply: the frame (packet number as in the request), split into 20-byte notifications. */
    protected static List<byte[]> e2Reply(int pkgNo, int cmdId, byte[] body) {
        byte[] frame = e2Frame(pkgNo, cmdId, body);
        List<byte[]> out = new ArrayList<>();
        // A 45-byte frame becomes packets of 20, 20 and 5 bytes. The last packet is not padded.
        for (int i = 0; i < frame.length; i += 20) {
            out.add(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20)));
        }
        return out;
    }
}
