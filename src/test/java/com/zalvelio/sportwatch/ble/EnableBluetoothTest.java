/*
 * Checks a search started while Bluetooth is off: the library starts AsistActivity, which asks
 * Android to enable Bluetooth, and the user's answer decides the outcome. answerEnableRequest
 * plays that activity under Robolectric and must follow each startSearch, because it takes the
 * activity the library started.
 */
package com.zalvelio.sportwatch.ble;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.zalvelio.sportwatch.ble.callback.OnBluetoothDeviceSearchListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EnableBluetoothTest extends WatchTest {

    @Test
    public void searchWithBluetoothOffAsksToEnableItAndScansOnlyWhenAllowed() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Off before searching, so startSearch has to go through the enable request instead of
        // scanning.
        shadowOf(adapter).setEnabled(false);
        List<String> reports = Collections.synchronizedList(new ArrayList<>());
        OnBluetoothDeviceSearchListener listener = (status, result) -> reports.add(status + ":" + result);
        manager.startSearch(listener);

        // Refused: the listener hears -2 with no result after the activity's delay, and no scan starts.
        answerEnableRequest(false);
        idle(2000);
        assertEquals(Collections.singletonList("-2:null"), reports);

        // Asked again (the app searches again) and allowed: the scan starts.
        reports.clear();
        manager.startSearch(listener);
        answerEnableRequest(true);
        idle(50);
        assertEquals(Collections.singletonList("0:null"), reports);
        // Exactly one LE scan is running once the user allowed Bluetooth.
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
    }

    /** Runs the activity the library started, checks its request to Android and gives the user's answer. */
    private static void answerEnableRequest(boolean allow) {
        // Lets the library's posted work run so the activity has been started.
        idle(10);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AsistActivity.class.getName(), started.getComponent().getClassName());
        // setup runs the activity's creation, which issues its request for a result.
        ShadowActivity activity = shadowOf(Robolectric.buildActivity(AsistActivity.class, started).setup().get());
        ShadowActivity.IntentForResult request = activity.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(999, request.requestCode);
        // Clears the application's record of started activities so the next call finds only what
        // the library starts afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The adapter's state is set before the result arrives, so the activity finds Bluetooth in
        // the state the user chose.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(allow);
        activity.receiveResult(request.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }
}
