package com.zalvelio.sportwatch.ble;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.zalvelio.sportwatch.ble.callback.BluetoothDeviceSearchResult;
import com.zalvelio.sportwatch.ble.callback.OnBluetoothDeviceSearchListener;
import com.zalvelio.sportwatch.stub.WatchStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Starts the library as an app does, with the watch stand-in as its peer. */
@RunWith(RobolectricTestRunner.class)
public abstract class WatchTest {

    protected BLEManager manager;

    @Before
    public void startLibrary() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BLEManager.initApplication(RuntimeEnvironment.getApplication());
        manager = BLEManager.getInstance();
    }

    @After
    public void stopLibrary() {
        BLEManager.getInstance().destory();
        idle(1000);
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets time pass in small steps, so that background threads get their turn, until the condition holds. */
    protected static boolean waitFor(BooleanSupplier condition, long maxMillis) {
        for (long passed = 0; passed <= maxMillis; passed += 10) {
            if (condition.getAsBoolean()) {
                return true;
            }
            idle(10);
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return condition.getAsBoolean();
    }

    /** Searches until the watch is reported, then connects it as an app does; returns the result. */
    protected BluetoothDeviceSearchResult connect(WatchStandIn watch) {
        AtomicReference<BluetoothDeviceSearchResult> found = new AtomicReference<>();
        OnBluetoothDeviceSearchListener search = (status, result) -> {
            if (status == 1 && result.getDevice().getAddress().equals(watch.getDevice().getAddress())) {
                found.set(result);
            }
        };
        manager.startSearch(search);
        assertTrue(waitFor(() -> {
            watch.advertise(-50);
            return found.get() != null;
        }, 5000));
        manager.removeSearchLisenter(search);
        List<Integer> codes = Collections.synchronizedList(new ArrayList<>());
        manager.connect(found.get(), (code, result) -> codes.add(code), true);
        assertTrue("connected", waitFor(() -> codes.contains(0), 10000));
        return found.get();
    }

    /** A watch reply: text, then bytes, zero-padded to 20 bytes. */
    protected static byte[] reply(String text, int... bytes) {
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
        return reply("EZON", code >> 24, code >> 16, code >> 8, code);
    }
}
