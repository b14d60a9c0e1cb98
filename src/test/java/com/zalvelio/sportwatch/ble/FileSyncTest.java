/*
 * Base for tests of the older watches' file transfers. connectWatch installs a responder that
 * answers only the type request itself and hands every other write to the test's files function,
 * which usually returns frames built by packets. Answer and Progress collect what the library
 * reports, so a test can wait for it and assert afterwards.
 */
package com.zalvelio.sportwatch.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvelio.sportwatch.ble.callback.OnBleRequestCallback;
import com.zalvelio.sportwatch.ble.outercallback.OnBleProgressListener;
import com.zalvelio.sportwatch.stub.WatchStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/** Helpers for the older watches' file transfers: a watch serving made-up files, and calls awaited. */
public abstract class FileSyncTest extends WatchTest {

    protected WatchStandIn watch;
    /**
     * Read in connectWatch, so a test changes it before connecting to report another firmware
     * version.
     */
    protected String firmware = "V1.2";

    /** Connects an older watch answering the type request with typeCode; other requests go to files. */
    protected void connectWatch(String name, int typeCode, Function<byte[], List<byte[]>> files) {
        watch = new WatchStandIn("00:11:22:33:44:55", name);
        watch.setBattery(80);
        watch.setFirmware(firmware);
        // Only 'C' followed by nineteen zero bytes counts as the type request; any other 'C' frame
        // goes to files.
        watch.setResponder(data -> data[0] == 'C' && Arrays.equals(Arrays.copyOfRange(data, 1, 20), new byte[19])
                ? Collections.singletonList(typeReply(typeCode)) : files.apply(data));
        connect(watch);
    }

    /** Cuts a file into 20-byte 'P' packets: the packet number in numberBytes bytes, then the data. */
    protected static List<byte[]> packets(byte[] file, int numberBytes, Predicate<Integer> served) {
        // Twenty bytes minus the 'P' and the number bytes: with one number byte each packet
        // carries 18 data bytes, so a 40-byte file gives packets 0, 1 and 2, the last holding 4
        // bytes then zero padding.
        int size = 19 - numberBytes;
        List<byte[]> out = new ArrayList<>();
        for (int n = 0; n * size < file.length; n++) {
            // A number left out leaves a gap in the numbering, which lets a test withhold packets.
            if (served.test(n)) {
                byte[] packet = new byte[20];
                packet[0] = 'P';
                // The number goes only into the last of its bytes, as its low eight bits; with two
                // number bytes packet[1] stays 0.
                packet[numberBytes] = (byte) n;
                System.arraycopy(file, n * size, packet, 1 + numberBytes, Math.min(size, file.length - n * size));
                out.add(packet);
            }
        }
        return out;
    }

    protected static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Keeps the low eight bits, so 0xff becomes -1.
            out[i] = (byte) values[i];
        }
        return out;
    }

    /** Asserts that a frame starting with these bytes reached the watch's data characteristic. */
    protected void assertSent(byte[] start) {
        // Only the first start.length bytes of each written frame are compared; anything after
        // them is ignored.
        assertTrue("sent " + Arrays.toString(start), watch.written(WatchStandIn.DATA).stream()
                .anyMatch(frame -> Arrays.equals(Arrays.copyOf(frame, start.length), start)));
    }

    /** What a request's callback got. */
    protected static class Answer<T> implements OnBleRequestCallback<T> {
        Integer status;
        T data;

        @Override
        public void onCallback(int status, T data) {
            this.status = status;
            this.data = data;
        }

        /**
         * Waits up to maxMillis for any callback, then requires its status to equal expected.
         */
        T await(int expected, long maxMillis) {
            assertTrue("answered", waitFor(() -> status != null, maxMillis));
            assertEquals(expected, (int) status);
            return data;
        }
    }

    /** What a transfer reported as it went. */
    protected static class Progress implements OnBleProgressListener {
        final List<Integer> values = new ArrayList<>();
        final List<Boolean> ends = new ArrayList<>();

        @Override
        public void onStart() {
        }

        @Override
        public void onProgress(int progress) {
            values.add(progress);
        }

        @Override
        public void onEnd(boolean success) {
            ends.add(success);
        }
    }
}
