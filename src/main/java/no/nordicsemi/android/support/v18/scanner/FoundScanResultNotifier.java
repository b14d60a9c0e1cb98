/*
 * Holds one scan result so that running it passes the result to the wrapped app callback. The
 * result is reported as a first match when onFound is true and as a match lost otherwise.
 */
package no.nordicsemi.android.support.v18.scanner;

class FoundScanResultNotifier implements Runnable {
    final BluetoothLeScannerCompat.ScanCallbackWrapper wrapper;
    final boolean onFound;
    final ScanResult scanResult;

    FoundScanResultNotifier(final BluetoothLeScannerCompat.ScanCallbackWrapper wrapper, boolean onFound, final ScanResult scanResult) {
        this.wrapper = wrapper;
        this.onFound = onFound;
        this.scanResult = scanResult;
    }

    @Override
    public void run() {
        if (onFound) {
            wrapper.scanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_FIRST_MATCH, scanResult);
        } else {
            wrapper.scanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_MATCH_LOST, scanResult);
        }
    }
}
