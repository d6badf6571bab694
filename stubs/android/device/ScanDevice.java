/*
 * Stand-in for the barcode scanner's vendor SDK class, which no registry serves: its calls do
 * nothing here. On the device a read reaches the app as the broadcast "scan.rcv.message" with the
 * extras "barocode" (byte[]), "length" (int) and "barcodeType" (byte); under the host a test
 * sends that broadcast.
 */
package android.device;

public class ScanDevice {

    public void openScan() {
    }

    public void stopScan() {
    }

    public void setOutScanMode(int mode) {
    }
}
