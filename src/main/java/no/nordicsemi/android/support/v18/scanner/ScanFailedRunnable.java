/*
 * Carries a scan error code, so that running it calls onScanFailed on the given callback with that
 * code.
 */
package no.nordicsemi.android.support.v18.scanner;

class ScanFailedRunnable implements Runnable {
    final int errorCode;
    final ScanCallback callback;
    final BluetoothLeScannerCompat outer;

    ScanFailedRunnable(final BluetoothLeScannerCompat outer, final ScanCallback callback,
                       final int errorCode) {
        this.outer = outer;
        this.callback = callback;
        this.errorCode = errorCode;
    }

    @Override
    public void run() {
        callback.onScanFailed(errorCode);
    }
}
