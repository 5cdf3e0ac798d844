/*
 * Registers the printBTDirect Lua function, taking a device and a text. invoke reads both
 * arguments, starts a thread and returns "done" at once. The thread connects through
 * ScaleFunction.connectBT, writes the bytes of PrintDirectLuaFunction.receipt, flushes and closes
 * the socket. Each outcome goes only to Logger, so the Lua caller never learns whether printing
 * worked.
 */
package plugin.library;

import android.bluetooth.BluetoothSocket;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.io.OutputStream;

/**
 * Lua function "printBTDirect". Arguments are the Bluetooth printer's name or address and the
 * text. The receipt of printDirect goes over ScaleFunction's Bluetooth SPP connect on a worker
 * thread.
 */
public class PrintBTDirectLuaFunction implements NamedJavaFunction {

    public PrintBTDirectLuaFunction() {
    }

    @Override
    public int invoke(LuaState state) {
        try {
            // A missing or non-string argument throws here; the outer catch prints it, no thread
            // starts, and "done" is still returned.
            final String device = state.checkString(1);
            final String value = state.checkString(2);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    ScaleFunction bt = new ScaleFunction();
                    try {
                        BluetoothSocket socket = bt.connectBT(device, 0, 0);
                        // connectBT returns null when it finds no device matching the given name
                        // or address, and nothing is printed.
                        if (socket == null) {
                            Logger.addRecordToLog("printBTDirect no bonded device " + device);
                            return;
                        }
                        OutputStream out = socket.getOutputStream();
                        // These are the same bytes that printDirect sends over the LAN.
                        out.write(PrintDirectLuaFunction.receipt(value));
                        out.flush();
                        bt.closeBluetoothSocket(socket);
                        Logger.addRecordToLog("printBTDirect sent to " + device);
                    } catch (Exception e) {
                        Logger.addRecordToLog("printBTDirect error " + e.getMessage());
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        state.pushString("done");
        return 1;
    }

    @Override
    public String getName() {
        return "printBTDirect";
    }
}
