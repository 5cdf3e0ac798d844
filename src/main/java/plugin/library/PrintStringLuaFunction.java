/*
 * Lua function that prints one line of text on a printer reached by Bluetooth, USB or LAN. invoke
 * reads the arguments, posts a Runnable to the UI thread and returns at once. The Runnable creates
 * the printer object with a Handler, then starts a search or a direct connection according to the
 * printer type. From then on the Handler callback drives the job as printer messages arrive: a
 * found device is connected, a connection prints the text, and message 8 first cuts the paper and,
 * when it comes again, disconnects. The callback and the Runnable share the printer object, the
 * state marker and the paper-cut flag.
 */
package plugin.library;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Message;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.bixolon.printer.BixolonPrinter;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.Iterator;
import java.util.Set;

public class PrintStringLuaFunction implements NamedJavaFunction {

    public PrintStringLuaFunction() {
    }

    /**
     * Returns one value, "done", as soon as the work is posted, before any connection or printing.
     * A failed argument check throws, is caught and printed below, and "done" is still returned
     * with nothing posted.
     */
    @Override
    public int invoke(LuaState state) {
        try {
            // Argument 3 is the text, with a newline appended before printing; "Total 5" is sent
            // as "Total 5\n".
            final String value = state.checkString(3) + "\n";
            // Argument 1 selects the link and stays a double, so it must equal 0, 1 or 2 exactly.
            final double printerType = state.checkNumber(1);
            // Argument 2, the LAN address, is required by the check even when the type is not LAN.
            final String printerLanIP = state.checkString(2);

            // The Handler is built inside run, on the UI thread, so its callbacks also run on the
            // UI thread, one message at a time.
            CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {

                // Set in run and read by the Handler callback; each call of invoke makes a new
                // Runnable, so each print job has its own printer object and Handler.
                private BixolonPrinter mBixolonPrinter;
                private Handler mHandler;

                // Progress marker: 1 after the printer object is made, 11 once connected, -1 if
                // printing threw, 100 after the final disconnect.
                private int[] printerState = {0};

                @Override
                public void run() {
                    CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

                    System.out.println("PRINTER :: init");

                    // One-element array so the callback can change it; false means the paper has
                    // not yet been cut for this job.
                    boolean[] papercut_done = {false};

                    // prepare a Handler for getting information from the printer
                    mHandler = new Handler(new Handler.Callback() {@Override
                    public boolean handleMessage(Message msg) {
                        // check message using msg.what
                        System.out.println("PRINTER SENT STRING :: " + value);
                        // Message kinds not listed here, and state changes other than a
                        // connection, are ignored but still reported as handled.
                        switch(msg.what) {
                            case 1: // printer state changed
                                switch (msg.arg1) {
                                    case 2: // connected to printer

                                        printerState[0] = 11;
                                        // The font is set before the text is sent.
                                        mBixolonPrinter.setSingleByteFont(28);
                                        try {
                                            // Cleared on each connection so the next message 8
                                            // cuts the paper before any disconnect.
                                            papercut_done[0] = false;
                                            print(mBixolonPrinter, value);
                                        } catch(Exception e) {
                                            e.printStackTrace();
                                            printerState[0] = -1;
                                        }

                                        break;
                                }
                                break;
                            case 7: //Find Bluetooth printers.
                                System.out.println("PRINTER :: msg.what");
                                // The payload is the set of found Bluetooth devices; only the
                                // first one the iterator returns is connected and has its name
                                // logged.
                                Set<BluetoothDevice> setP = (Set<BluetoothDevice>) msg.obj;
                                for(BluetoothDevice device : setP) {
                                    mBixolonPrinter.connect(device.getAddress());
                                    System.out.println(device.getName());
                                    break;
                                }
                                break;
                            case 8:
                                // The first message 8 cuts the paper and sets the flag. A later
                                // one, with the flag set, only disconnects and sets printerState to
                                // 100.
                                if(papercut_done[0]) {
                                    if(mBixolonPrinter != null){
                                        mBixolonPrinter.disconnect();
                                        printerState[0] = 100;
                                    }
                                    break;
                                }
                                papercut_done[0] = true;
                                mBixolonPrinter.cutPaper(3, true);
                                break;
                            case 10: // Find USB printers
                                // A null payload is skipped; otherwise only the first device from
                                // the set is connected.
                                if(msg.obj != null) {
                                    Set<UsbDevice> set = (Set<UsbDevice>) msg.obj;
                                    for(UsbDevice device : set) {
                                        mBixolonPrinter.connect(device);
                                        break;
                                    }
                                }
                                break;
                            case 12: // Find LAN printers
                                if(msg.obj != null) {
                                    Set<String> setW = (Set<String>) msg.obj;
                                    for(String str : setW) {
                                        // Only a found address equal to argument 2 is connected,
                                        // with the same port and timeout values as the direct LAN
                                        // path; a set holds each address once, so at most one
                                        // connect is made.
                                        if(str.equals(printerLanIP)) mBixolonPrinter.connect(printerLanIP, 9100, 5000);
                                    }
                                }
                                break;
                        }
                        return true;
                    }});

                    papercut_done[0] = false;
                    long start_time = System.currentTimeMillis() / 1000;
                    while(printerState[0] > 0 && printerState[0] < 12) {
                        if(System.currentTimeMillis()/1000 - start_time > 8) {
                            printerState[0] = 0;
                            break;
                        }
                    }

                    // Messages go through the UI thread's queue and cannot be handled until run
                    // returns, so mBixolonPrinter is always assigned before the callback uses it.
                    mBixolonPrinter = new BixolonPrinter(activity, mHandler, null);
                    printerState[0] = 1;
                    System.out.println("PRINTER :: " + mBixolonPrinter);

                    // Type values other than 0, 1 and 2, such as 1.5, create the printer but start
                    // no search or connection, so nothing prints.
                    if(printerType == 0) {
                        mBixolonPrinter.findBluetoothPrinters();
                    } else if(printerType == 1) {
                        mBixolonPrinter.findUsbPrinters();
                    } else if(printerType == 2) {
                        // Type 2 connects straight to the given address without a LAN search.
                        mBixolonPrinter.connect(printerLanIP, 9100, 5000);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        state.pushString("done");
        return 1;
    }

    /**
     * Prints the value once connected: the text, asking for message 8 when it is done.
     */
    protected void print(BixolonPrinter printer, String value) {
        printer.printText(value, 0, 0, 0, true);
    }

    public void connectPrinter() {

    }

    /**
     * Name under which Lua calls this function.
     */
    @Override
    public String getName() {
        return "printString";
    }
}
