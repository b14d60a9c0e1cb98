package com.zalvelio.sportwatch.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvelio.sportwatch.ble.callback.OnBleRequestCallback;
import com.zalvelio.sportwatch.stub.WatchStandIn;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** An older (non-E2) watch stand-in that answers each request by its first bytes, and helpers to call requests. */
public abstract class OlderWatchTest extends WatchTest {

    /** Request head (bytes as ISO-8859-1 text) to the reply the watch gives; the longest matching head wins. */
    final Map<String, byte[]> answers = new ConcurrentHashMap<>();
    WatchStandIn watch;

    void connectWatch(String name, int typeCode) {
        watch = new WatchStandIn("00:11:22:33:44:55", name);
        // Every type request starts with C, so this reply also catches any C request that no
        // longer key matches.
        answer("C", typeReply(typeCode));
        watch.setResponder(data -> {
            String head = new String(data, StandardCharsets.ISO_8859_1);
            String best = null;
            for (String key : answers.keySet()) {
                // Keeping the longest match lets a specific key such as CALTIME win over the
                // single-letter C.
                if (head.startsWith(key) && (best == null || key.length() > best.length())) {
                    best = key;
                }
            }
            // With no match the watch sends nothing back, which lets a test run a request into its
            // timeout.
            return best == null ? Collections.emptyList() : Collections.singletonList(answers.get(best));
        });
        connect(watch);
    }

    void answer(String requestHead, byte[] reply) {
        answers.put(requestHead, reply);
    }

    /**
     * Waits for the condition, letting the clock pass no faster than real time (at most 5 s), so that the
     * library's 2 s reply timers do not run out while its threads are still busy on a loaded machine.
     */
    static boolean settle(BooleanSupplier condition) {
        return settle(condition, 5000);
    }

    static boolean settle(BooleanSupplier condition, int maxMillis) {
        // Each round moves the clock on by 1 ms, so maxMillis rounds cover at most that much clock
        // time; the condition is checked once more at the end.
        for (int i = 0; i < maxMillis && !condition.getAsBoolean(); i++) {
            idle(1);
            nap();
        }
        return condition.getAsBoolean();
    }

    /** What a request's callback got, and the first frame the watch received for it. */
    static final class Got<T> {
        int status;
        T data;
        byte[] frame;
    }

    <T> Got<T> call(Consumer<OnBleRequestCallback<T>> request) {
        // Clearing first makes frame the first data write of this request only.
        watch.clearWritten();
        AtomicReference<Got<T>> got = new AtomicReference<>();
        request.accept((status, data) -> {
            Got<T> g = new Got<>();
            g.status = status;
            g.data = data;
            got.set(g);
        });
        assertTrue("callback", settle(() -> got.get() != null, 10000));
        List<byte[]> frames = watch.written(WatchStandIn.DATA);
        // frame is null when the request wrote nothing on the data characteristic.
        got.get().frame = frames.isEmpty() ? null : frames.get(0);
        return got.get();
    }

    <T> T ok(byte[] expectedFrame, Consumer<OnBleRequestCallback<T>> request) {
        Got<T> got = call(request);
        assertEquals(0, got.status);
        assertArrayEquals(expectedFrame, got.frame);
        return got.data;
    }

    static byte[] frame(String text, int... bytes) {
        return reply(text, bytes);
    }

    /** Every value the watch received on the characteristic, joined. */
    byte[] joined(UUID characteristic) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] value : watch.written(characteristic)) {
            out.writeBytes(value);
        }
        return out.toByteArray();
    }

}
