/*
 * Runs a whole session with a WatchStandIn named as an S2 and prints each step: initialisation and
 * options, a scan until the watch is found, connect, a time query, then disconnect and teardown.
 * Robolectric's main looper moves only when told, so until advances fake time in 10 ms steps while
 * polling each condition, and each step waits for the one before it.
 */
package com.zalvelio.sportwatch.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.zalvelio.sportwatch.ble.callback.BluetoothDeviceSearchResult;
import com.zalvelio.sportwatch.ble.entity.BluetoothOptions;
import com.zalvelio.sportwatch.stub.WatchStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Plays an app against the watch stand-in and prints each step. Run it alone:
 * mvn -q -B test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /** Lets the phone's time pass until the condition holds. */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        // At most 2000 rounds of 10 ms, about 20 s of phone time; when the rounds run out it
        // returns without error even if the condition never held.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The real 1 ms sleep gives the library's own threads a chance to run between looper
            // steps.
            Thread.sleep(1);
        }
    }

    @Test
    public void app() throws InterruptedException {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        WatchStandIn watch = new WatchStandIn("00:11:22:33:44:55", "S2_1234");
        // The watch's replies: its type (S2) to the type request, its clock to the time request.
        watch.setResponder(data -> Collections.singletonList(data[0] == 'C'
                ? WatchTest.typeReply(1) : WatchTest.reply("RT", 0, 26, 12, 15, 13, 45, 30, 0, 8)));

        BLEManager.initApplication(RuntimeEnvironment.getApplication());
        BLEManager manager = BLEManager.getInstance();
        System.out.println("initApplication: library " + manager.getVersion());
        manager.setBluetoothOptions(new BluetoothOptions(3000, 3, -90));
        System.out.println("options: write timeout 3000 ms, 3 tries, RSSI above -90");

        AtomicReference<BluetoothDeviceSearchResult> found = new AtomicReference<>();
        manager.startSearch((status, result) -> {
            System.out.println("search status " + status + (result == null ? "" : ": " + result.getName() + " " + result.getRssi() + " dBm"));
            // Status 1 carries a found device; other statuses are only printed.
            if (status == 1) {
                found.set(result);
            }
        });
        until(() -> {
            // Advertises again on every round at -55 dBm, above the -90 RSSI floor set in the
            // options.
            watch.advertise(-55);
            return found.get() != null;
        });
        manager.stopSearch();

        AtomicReference<Integer> connected = new AtomicReference<>();
        manager.connect(found.get(), (code, result) -> connected.set(code), true);
        until(() -> connected.get() != null);
        // Prints the connect code together with the type the library worked out for the search
        // result.
        System.out.println("connect: " + connected.get() + ", type " + found.get().getRealType());

        AtomicReference<String> time = new AtomicReference<>();
        BluetoothLERequest.getWatchTime((code, holder) -> time.set(code + ": " + holder.getTime() + " zone " + holder.getTimeZone()));
        until(() -> time.get() != null);
        System.out.println("getWatchTime " + time.get());

        AtomicReference<Integer> state = new AtomicReference<>();
        // Registered before disconnecting so the -1 state change is seen; until waits for exactly
        // that value.
        manager.registerGlobalListener((code, result) -> state.set(code));
        manager.disconnect();
        until(() -> Integer.valueOf(-1).equals(state.get()));
        System.out.println("disconnect: " + state.get());
        manager.destory();
        System.out.println("destory: done");
    }
}
