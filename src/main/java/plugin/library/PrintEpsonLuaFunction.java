/*
 * Registers the printEpson Lua function, taking an IP and a text. invoke builds a
 * PrinterDiscoverer for that IP and returns "done" before discovery finishes. When the discoverer
 * reports the printer, onPrinterFound creates a printer object, queues the text and a cut,
 * connects to the found target, sends, and always disconnects. Results and errors go only to
 * Logger.
 */
package plugin.library;

import android.content.Context;

import com.ansca.corona.CoronaEnvironment;
import com.epson.epos2.Epos2Exception;
import com.epson.epos2.discovery.DeviceInfo;
import com.epson.epos2.printer.Printer;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Lua function "printEpson". Arguments are the Epson printer's IP and the text. PrinterDiscoverer
 * looks for the printer at that IP; once found, the text is printed and the paper cut on the
 * discovery's thread. A printer that is not found prints nothing.
 */
public class PrintEpsonLuaFunction implements NamedJavaFunction {

    public PrintEpsonLuaFunction() {
    }

    @Override
    public int invoke(LuaState state) {
        try {
            final String printerIp = state.checkString(1);
            final String value = state.checkString(2);
            // The application context is handed both to discovery and to every Printer, so neither
            // holds the activity.
            final Context context = CoronaEnvironment.getCoronaActivity().getApplicationContext();

            new PrinterDiscoverer(new PrinterDiscoverListener() {
                @Override
                public void onPrinterFound(DeviceInfo deviceInfo) {
                    // A new Printer is made for each printer that is found, with a fixed model and
                    // language.
                    Printer printer = new Printer(Printer.TM_T20, Printer.MODEL_ANK, context);
                    try {
                        // The text and the cut are queued in the printer object before connecting,
                        // and sendData then sends them together.
                        printer.addText(value + "\n");
                        printer.addCut(Printer.CUT_FEED);
                        printer.connect(deviceInfo.getTarget(), Printer.PARAM_DEFAULT);
                        printer.sendData(Printer.PARAM_DEFAULT);
                        Logger.addRecordToLog("printEpson sent to " + deviceInfo.getTarget());
                    } catch (Epos2Exception e) {
                        Logger.addRecordToLog("printEpson error " + e.getErrorStatus());
                    } finally {
                        try {
                            printer.disconnect();
                        } catch (Epos2Exception e) {
                            Logger.addRecordToLog("printEpson disconnect error " + e.getErrorStatus());
                        }
                    }
                }
            }).startDiscoverPrinters(context, printerIp);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returned at once; whether anything was printed shows only in the log.
        state.pushString("done");
        return 1;
    }

    @Override
    public String getName() {
        return "printEpson";
    }
}
