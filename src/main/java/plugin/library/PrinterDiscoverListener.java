/*
 * Callback that receives the device info of a printer found by discovery.
 */
package plugin.library;

import com.epson.epos2.discovery.DeviceInfo;

public interface PrinterDiscoverListener {
    void onPrinterFound(DeviceInfo deviceInfo);
}
