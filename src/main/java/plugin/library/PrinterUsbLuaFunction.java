package plugin.library;

import android.content.Context;

import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Lua function "printUsb". Arguments are code, width as a decimal string, receipt, device name and
 * device id. It pushes no return values.
 */
public class PrinterUsbLuaFunction implements NamedJavaFunction {

    public PrinterUsbLuaFunction() {
    }

    @Override
    public int invoke(LuaState state) {
        String code = state.checkString(1);
        // A width that is not an integer throws NumberFormatException here; nothing in this method
        // catches it.
        int WIDTH = Integer.parseInt(new String(state.checkString(2)));
        String RECEIPT = state.checkString(3);
        String NAME = state.checkString(4); // device name
        String UUID = state.checkString(5); // device id

        Context context = CoronaEnvironment.getCoronaActivity().getApplicationContext();

        USBAdapter adapter = new USBAdapter();
        adapter.createConn(context, code, WIDTH, RECEIPT, NAME, UUID);

        return 0;
    }

    @Override
    public String getName() {
        return "printUsb";
    }
}
