/*
 * Holds one scan result, so that running it delivers the result to the wrapped app callback as an
 * all-matches report.
 */
package no.nordicsemi.android.support.v18.scanner;

class ScanResultNotifier implements Runnable {
    final BluetoothLeScannerCompat.ScanCallbackWrapper wrapper;
    final ScanResult scanResult;

    ScanResultNotifier(final BluetoothLeScannerCompat.ScanCallbackWrapper wrapper, final ScanResult result) {
        this.wrapper = wrapper;
        this.scanResult = result;
    }

    @Override
    public void run() {
        wrapper.scanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, scanResult);
    }
}
