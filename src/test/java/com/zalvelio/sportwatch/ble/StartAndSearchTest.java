/*
 * Covers the manager's lifecycle and scanning: start, debug logging, teardown and the
 * initialization check. It also covers the options that set request timing and the signal
 * threshold, stopping and restarting a scan, recovering from a failed one, removing listeners, and
 * probing watches that advertise under a generic name. Reports records every onSearch call. In
 * these tests status 0 is reported each time a scan starts and 1 for each watch found. The watches
 * are WatchStandIn instances that advertise at a chosen signal strength when told to.
 */
package com.zalvelio.sportwatch.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.os.SystemClock;

import com.zalvelio.sportwatch.ble.callback.BluetoothDeviceSearchResult;
import com.zalvelio.sportwatch.ble.callback.OnBluetoothDeviceSearchListener;
import com.zalvelio.sportwatch.ble.entity.BluetoothOptions;
import com.zalvelio.sportwatch.stub.WatchStandIn;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public class StartAndSearchTest extends WatchTest {

    /** Every search report: status and result. */
    private static class Reports implements OnBluetoothDeviceSearchListener {
        /**
         * Both lists grow together, one entry per call, so the same index pairs a status with its
         * result.
         */
        final List<Integer> statuses = Collections.synchronizedList(new ArrayList<>());
        final List<BluetoothDeviceSearchResult> results = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onSearch(int status, BluetoothDeviceSearchResult result) {
            statuses.add(status);
            results.add(result);
        }

        int count(int status) {
            // frequency iterates the list, and a synchronized list must be locked by hand while it
            // is iterated.
            synchronized (statuses) {
                return Collections.frequency(statuses, status);
            }
        }

        BluetoothDeviceSearchResult last() {
            // Throws if nothing has been reported yet.
            return results.get(results.size() - 1);
        }
    }

    /**
     * Debug output goes to the ezon log tag, which is how the tests tell whether debug mode is on.
     */
    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("ezon").stream().anyMatch(item -> item.msg.contains(text));
    }

    /**
     * Debug mode decides whether scan starts are logged, and destory replaces both singletons so
     * an old listener hears nothing more.
     */
    @Test
    public void startConfigureAndTearDown() {
        assertEquals("1.7.7", manager.getVersion());
        manager.debugMode(false);
        Reports reports = new Reports();
        manager.startSearch(reports);
        assertTrue(waitFor(() -> reports.count(0) == 1, 1000));
        // With debug mode off the scan start is not logged; after turning it on and searching
        // again it is.
        assertFalse(logged("BluetoothLESearcher performStartScan"));
        manager.debugMode(true);
        manager.reSearch();
        assertTrue(waitFor(() -> reports.count(0) == 2, 1000));
        assertTrue(logged("BluetoothLESearcher performStartScan"));

        // The inner manager is taken before destory so the test can check that a new instance of
        // each manager follows.
        BleManager inner = BleManager.getInstance();
        manager.destory();
        assertNotSame(manager, BLEManager.getInstance());
        assertNotSame(inner, BleManager.getInstance());
        new WatchStandIn("00:11:22:33:44:55", "S2_1234").advertise(-50);
        idle(1000);
        assertEquals("no report after destory", 0, reports.count(1));
        // The fresh instance is destroyed too, and a new one must still start searching normally.
        BLEManager.getInstance().destory();
        Reports fresh = new Reports();
        BLEManager.getInstance().startSearch(fresh);
        assertTrue(waitFor(() -> fresh.count(0) == 1, 1000));
    }

    /**
     * Clearing the private static application field by reflection puts the manager back in its
     * uninitialized state, so any search throws until initApplication runs again.
     */
    @Test
    public void managerBeforeInitApplicationThrows() throws Exception {
        Field application = BleManager.class.getDeclaredField("application");
        application.setAccessible(true);
        application.set(null, null);
        Reports reports = new Reports();
        RuntimeException error = assertThrows(RuntimeException.class, () -> BLEManager.getInstance().startSearch(reports));
        assertEquals("need call initApplication", error.getMessage());
        BLEManager.initApplication(RuntimeEnvironment.getApplication());
        BLEManager.getInstance().startSearch(reports);
        assertTrue(waitFor(() -> reports.count(0) == 1, 1000));
    }

    @Test
    public void optionsClampRequestTimingAndSetTheSearchThreshold() {
        // The two timing values are below what the library accepts and must be raised. The -60 is
        // the signal threshold: a watch at exactly -60 is ignored and one at -59 is reported.
        manager.setBluetoothOptions(new BluetoothOptions(100, 0, -60));
        WatchStandIn weak = new WatchStandIn("00:11:22:33:44:66", "S2_0001");
        Reports reports = new Reports();
        manager.startSearch(reports);
        assertTrue(waitFor(() -> reports.count(0) == 1, 1000));
        weak.advertise(-60);
        idle(1000);
        assertEquals("at the threshold", 0, reports.count(1));
        weak.advertise(-59);
        assertTrue(waitFor(() -> reports.count(1) == 1, 1000));
        manager.removeSearchLisenter(reports);

        WatchStandIn watch = olderWatch();
        connect(watch);
        watch.clearWritten();
        AtomicInteger code = new AtomicInteger(1);
        // getWatchTime gets no answer here and must end with -1 after waiting at least 500 ms but
        // under 1000 ms, having been sent only once.
        long sent = SystemClock.uptimeMillis();
        BluetoothLERequest.getWatchTime((c, time) -> code.set(c));
        assertTrue(waitFor(() -> code.get() == -1, 2000));
        long waited = SystemClock.uptimeMillis() - sent;
        assertTrue("timeout raised to 500 ms: " + waited, waited >= 500 && waited < 1000);
        assertEquals("retries raised to one send", 1, watch.written(WatchStandIn.DATA).size());
    }

    @Test
    public void searchReportsScanStartAndWatchesInRange() {
        WatchStandIn watch = new WatchStandIn("00:11:22:33:44:55", "S2_1234");
        Reports reports = new Reports();
        manager.startSearch(reports);
        assertTrue(waitFor(() -> reports.count(0) == 1, 1000));
        // isScaning is true once the start has been reported.
        assertTrue(manager.isScaning());
        watch.advertise(-50);
        assertTrue(waitFor(() -> reports.count(1) == 1, 1000));
        BluetoothDeviceSearchResult result = reports.last();
        assertEquals("S2_1234", result.getName());
        assertEquals(-50, result.getRssi());
        assertSame(watch.getDevice(), result.getDevice());
    }

    @Test
    public void stopSearchReSearchAndAFailedScanStartedAgain() {
        WatchStandIn watch = new WatchStandIn("00:11:22:33:44:55", "S2_1234");
        Reports reports = new Reports();
        manager.startSearch(reports);
        assertTrue(waitFor(() -> reports.count(0) == 1, 1000));
        manager.stopSearch();
        // Stopping is asynchronous, so the test waits for isScaning to drop before checking that
        // adverts go unheard.
        assertTrue(waitFor(() -> !manager.isScaning(), 1000));
        watch.advertise(-50);
        idle(1000);
        assertEquals(0, reports.count(1));
        manager.reSearch();
        assertTrue(waitFor(() -> reports.count(0) == 2 && manager.isScaning(), 1000));
        // The advert is repeated on every check, so one sent before the restarted scan is
        // listening does not decide the outcome.
        assertTrue(waitFor(() -> {
            watch.advertise(-50);
            return reports.count(1) > 0;
        }, 1000));

        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
            // As the stack does, the failed scan is dropped before the failure is reported.
            scanner.stopScan(scan.scanCallback());
            scan.scanCallback().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        }
        // The library answers the failure by starting a scan again, which shows as a third status
        // 0, and new adverts must be found again.
        assertTrue(waitFor(() -> reports.count(0) == 3, 1000));
        int found = reports.count(1);
        assertTrue(waitFor(() -> {
            watch.advertise(-50);
            return reports.count(1) > found;
        }, 1000));
    }

    @Test
    public void removedSearchListenerHearsNothing() {
        WatchStandIn watch = new WatchStandIn("00:11:22:33:44:55", "S2_1234");
        Reports kept = new Reports();
        Reports removed = new Reports();
        manager.startSearch(kept);
        manager.startSearch(removed);
        // Both listeners were added, so waiting on the removed one makes sure the scan start
        // reached it before it is removed.
        assertTrue(waitFor(() -> removed.count(0) == 1, 1000));
        manager.removeSearchLisenter(removed);
        watch.advertise(-50);
        assertTrue(waitFor(() -> kept.count(1) == 1, 1000));
        assertEquals(0, removed.count(1));
    }

    /** A watch under a generic advertised name: an S2 whose id is watchId. */
    private static WatchStandIn unnamedWatch(String address, String name, String watchId) {
        WatchStandIn watch = new WatchStandIn(address, name);
        watch.setResponder(data -> {
            if (data[0] == 'C') {
                return Collections.singletonList(typeReply(1));
            }
            if (data[0] == 'R' && data[1] == 'N') {
                return Collections.singletonList(reply("RN" + watchId));
            }
            return Collections.emptyList();
        });
        return watch;
    }

    @Test
    public void unnamedWatchIsProbedForTypeAndId() {
        WatchStandIn watch = unnamedWatch("00:11:22:33:44:77", "EZON SPORT", "9876");
        List<Integer> global = Collections.synchronizedList(new ArrayList<>());
        manager.registerGlobalListener((code, result) -> global.add(code));
        Reports reports = new Reports();
        manager.startSearch(reports);
        assertTrue(waitFor(() -> reports.count(0) == 1, 1000));
        watch.advertise(-50);
        assertTrue(waitFor(() -> reports.count(1) == 1, 10000));
        BluetoothDeviceSearchResult result = reports.last();
        assertEquals("S2_9876", result.getName());
        assertEquals("S2", result.getRealType());
        assertSame(watch.getDevice(), result.getDevice());
        assertTrue(waitFor(() -> !watch.isConnected(), 2000));
        List<byte[]> requests = watch.written(WatchStandIn.DATA);
        // There are three data writes, in this order: the connect's type request, the probe's type
        // request and the id request.
        assertEquals(3, requests.size());
        assertEquals("type requests of the connect and of the probe", 'C', requests.get(0)[0]);
        assertEquals('C', requests.get(1)[0]);
        assertEquals("RN", new String(requests.get(2), 0, 2));
        // The global listener receives only one code, -1, during the whole probe.
        assertEquals("globals not told", Collections.singletonList(-1), global);

        watch.advertise(-50);
        assertTrue(waitFor(() -> reports.count(1) == 2, 1000));
        assertSame(result, reports.last());
        // The same result object is reported again and no new request is written.
        assertEquals("no second probe", 3, watch.written(WatchStandIn.DATA).size());
    }

    @Test
    public void unnamedWatchWhoseTypeCannotBeReadIsLetGo() {
        // Only the first type request is answered, so the probe's own type request gets no reply.
        // The library must then disconnect and never report the watch, and the wait allows up to
        // 20 seconds for that.
        WatchStandIn watch = new WatchStandIn("00:11:22:33:44:77", "EZON SPORT");
        AtomicInteger typeRequests = new AtomicInteger();
        // Only the connect's own type request is answered.
        watch.setResponder(data -> data[0] == 'C' && typeRequests.incrementAndGet() == 1
                ? Collections.singletonList(typeReply(1)) : Collections.emptyList());
        Reports reports = new Reports();
        manager.startSearch(reports);
        assertTrue(waitFor(() -> reports.count(0) == 1, 1000));
        watch.advertise(-50);
        assertTrue(waitFor(() -> typeRequests.get() > 1 && !watch.isConnected(), 20000));
        assertEquals(0, reports.count(1));
    }

    @Test
    public void unnamedWatchesThatKeepAdvertisingAreEachProbedOnce() {
        List<WatchStandIn> watches = Arrays.asList(unnamedWatch("00:11:22:33:44:77", "EZON SPORT", "9876"),
                unnamedWatch("00:11:22:33:44:88", "CQE_BLEM04", "5432"));
        Reports reports = new Reports();
        manager.startSearch(reports);
        assertTrue(waitFor(() -> reports.count(0) == 1, 1000));
        // Adverts are resent every 200 ms of clock time, and only from watches that are not
        // connected at that moment.
        long[] nextAdvert = {0};
        assertTrue("both reported", waitFor(() -> {
            if (SystemClock.uptimeMillis() >= nextAdvert[0]) {
                nextAdvert[0] = SystemClock.uptimeMillis() + 200;
                watches.stream().filter(watch -> !watch.isConnected()).forEach(watch -> watch.advertise(-50));
            }
            // Results may include null entries, so they are filtered before names are read; the
            // lock is needed to stream the synchronized list.
            synchronized (reports.results) {
                return reports.results.stream().filter(result -> result != null).map(BluetoothDeviceSearchResult::getName)
                        .collect(Collectors.toSet()).containsAll(Arrays.asList("S2_9876", "S2_5432"));
            }
        }, 15000));
        // Despite the repeated adverts each watch sees one probe only: the connect's type request,
        // the probe's type request and its id request.
        for (WatchStandIn watch : watches) {
            assertEquals("probed once: connect's type request, probe's type and id", 3, watch.written(WatchStandIn.DATA).size());
        }
    }
}
