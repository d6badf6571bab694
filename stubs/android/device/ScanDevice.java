/*
 * Stand-in for the barcode scanner's vendor SDK class, which no registry serves. It only keeps
 * the state that the app sets. On the device a read reaches the app as the broadcast
 * "scan.rcv.message" with the extras "barocode" (byte[]), "length" (int) and "barcodeType" (byte);
 * under the host a test sends that broadcast.
 */
package android.device;

public class ScanDevice {
    private boolean scanning;
    private int outScanMode;

    public void openScan() {
        scanning = true;
    }

    public void stopScan() {
        scanning = false;
    }

    public void setOutScanMode(int mode) {
        outScanMode = mode;
    }
}
