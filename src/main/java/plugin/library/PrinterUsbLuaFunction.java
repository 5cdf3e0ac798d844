package plugin.library;

import android.content.Context;

import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Lua function "printUsb". Arguments are the text, the code page mode as a decimal string, and the
 * extra, cutter and drawer commands as hex codes. It pushes no return values.
 */
public class PrinterUsbLuaFunction implements NamedJavaFunction {

    public PrinterUsbLuaFunction() {
    }

    @Override
    public int invoke(LuaState state) {
        String message = state.checkString(1);
        // A mode that is not an integer throws NumberFormatException here; nothing in this method
        // catches it.
        int printerCyrInit = Integer.parseInt(state.checkString(2));
        String addCodes = state.checkString(3);
        String cutterCodes = state.checkString(4);
        String drawerCodes = state.checkString(5);

        Context context = CoronaEnvironment.getCoronaActivity().getApplicationContext();

        USBAdapter adapter = new USBAdapter();
        adapter.createConn(context, message, printerCyrInit, addCodes, cutterCodes, drawerCodes);

        return 0;
    }

    @Override
    public String getName() {
        return "printUsb";
    }
}
