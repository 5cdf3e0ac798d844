/*
 * Searches the network for a printer at one IP address and hands its device info to a listener.
 * startDiscoverPrinters stores the address and starts discovery with a printers-only filter. Each
 * result reaches the internal discovery listener, which compares its address and, on a match,
 * notifies the outside listener and then stops discovery.
 */
package plugin.library;

import android.content.Context;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.discovery.DeviceInfo;
import com.epson.epos2.discovery.Discovery;
import com.epson.epos2.discovery.DiscoveryListener;
import com.epson.epos2.discovery.FilterOption;

public class PrinterDiscoverer {
    private FilterOption filterOption = null;

    PrinterDiscoverListener listener;

    private DiscoveryListener discoveryListener = new DiscoveryListener() {
        @Override
        public void onDiscovery(final DeviceInfo deviceInfo) {

            // Results are dropped while no listener is set, a match included, and discovery keeps
            // running.
            if (listener == null) return;

            if (deviceInfo.getIpAddress().equals(printerIp)) {
                listener.onPrinterFound(deviceInfo);
                try {
                    PrinterDiscoverer.this.stopDiscoverPrinters();
                } catch (Epos2Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private String printerIp;

    public PrinterDiscoverer() {
        filterOption = new FilterOption();
        filterOption.setDeviceType(1); // printers only
    }

    public PrinterDiscoverer(PrinterDiscoverListener listener) {
        this();
        setListener(listener);
    }

    public PrinterDiscoverListener getListener() {
        return listener;
    }

    public void setListener(PrinterDiscoverListener listener) {
        this.listener = listener;
    }

    public void startDiscoverPrinters(Context context, String printerIp) throws Epos2Exception {
        // Stored before discovery starts, since every result is compared against it.
        this.printerIp = printerIp;
        Discovery.start(context, filterOption, discoveryListener);
    }

    public void stopDiscoverPrinters() throws Epos2Exception {
        Discovery.stop();
    }
}
