package plugin.library;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Lua function "printDirect". Arguments are the LAN printer's IP and the text. The receipt goes
 * straight to port 9100 on a worker thread, without a printer SDK.
 */
public class PrintDirectLuaFunction implements NamedJavaFunction {

    public PrintDirectLuaFunction() {
    }

    /**
     * The receipt as USBAdapter sends it: ESC @, the text in CP1251 ending in CRLF, the paper cut.
     */
    static byte[] receipt(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(0x1B);
        bytes.write('@');
        byte[] printText = USBAdapter.getBytes1251(text + "\r\n");
        bytes.write(printText, 0, printText.length);
        byte[] cut = USBAdapter.getBytes("\u001dVB@");
        bytes.write(cut, 0, cut.length);
        return bytes.toByteArray();
    }

    @Override
    public int invoke(LuaState state) {
        try {
            final String printerLanIP = state.checkString(1);
            final String value = state.checkString(2);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try (Socket socket = new Socket()) {
                        socket.connect(new InetSocketAddress(printerLanIP, 9100), 5000);
                        OutputStream out = socket.getOutputStream();
                        out.write(receipt(value));
                        out.flush();
                        Logger.addRecordToLog("printDirect sent to " + printerLanIP);
                    } catch (Exception e) {
                        Logger.addRecordToLog("printDirect error " + e.getMessage());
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
        return "printDirect";
    }
}
